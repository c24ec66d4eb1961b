package com.ma.flashsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import catalog.CatalogServer;

import java.util.function.BooleanSupplier;

/** Starts the catalogue stand-in and waits for background work (AsyncTask, Glide). */
final class TestSupport {

    static CatalogServer startCatalog() throws Exception {
        return CatalogServer.start(System.getProperty("tls.dir") + "/server.p12", "changeit", 443);
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
