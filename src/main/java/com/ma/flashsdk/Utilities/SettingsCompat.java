package com.ma.flashsdk.Utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Finds the screen where the user lets this package draw over other apps.
 */
public class SettingsCompat {

    public static Intent getDrawOverlaysIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean checkIntentAvailability(Context context, Intent intent) {
        return intent != null && !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens the first overlay-permission screen of a ROM's own security app found on the device.
     * False when the device has none.
     */
    public static boolean manageDrawOverlaysForRom(Context context) {
        String packageName = context.getPackageName();
        Intent[] intents = {
                new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName),
                new Intent("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", packageName),
                new Intent().setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"),
        };
        for (Intent intent : intents) {
            if (checkIntentAvailability(context, intent)) {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        }
        return false;
    }
}
