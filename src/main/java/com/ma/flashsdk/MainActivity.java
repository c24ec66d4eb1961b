/*
 * Shows FlashOnScreenFragment as the whole content and starts CallMonitorService each time the
 * activity is created.
 */
package com.ma.flashsdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ma.flashsdk.GifProvider.fragments.FlashOnScreenFragment;
import com.ma.flashsdk.services.CallMonitorService;

/**
 * The start: shows the on-screen flash settings and starts watching calls.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment itself;
        // replacing it here would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FlashOnScreenFragment())
                    .commit();
        }
        startService(new Intent(this, CallMonitorService.class));
    }
}
