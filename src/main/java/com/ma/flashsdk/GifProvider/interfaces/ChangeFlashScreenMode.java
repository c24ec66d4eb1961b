package com.ma.flashsdk.GifProvider.interfaces;

/**
 * Implemented by the screen whose flash switch must follow the on-screen setting when the
 * overlay is stopped from elsewhere, such as the service's notification.
 */
public interface ChangeFlashScreenMode {
    public void stopFlashScreen();
}
