package com.ma.flashsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import catalog.CatalogServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the catalogue stand-in, waits for background work (AsyncTask, Glide), finds windows and taps list items. */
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

    /** The window added to the window manager that holds the view with this id, or null. */
    static View window(int viewId) {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(viewId) != null) return view;
        }
        return null;
    }

    /** Lays the view out at 480 x 800, as a screen would. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    static void tap(RecyclerView recyclerView, int position) {
        layout(recyclerView);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
