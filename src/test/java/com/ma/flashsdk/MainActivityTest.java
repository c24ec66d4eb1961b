/*
 * Builds MainActivity with Robolectric, checks that the on-screen image view and the flash switch
 * exist, and checks that the first service the activity started is CallMonitorService.
 */
package com.ma.flashsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ma.flashsdk.services.CallMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsOnScreenSettingsAndStartsCallMonitor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.imageview_on_screen));
        assertNotNull(activity.findViewById(R.id.switch_flash_screen));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(CallMonitorService.class.getName(), started.getComponent().getClassName());
    }
}
