/*
 * Runs as a foreground service that shows a full-screen, non-touchable image overlay above other
 * apps while the on-screen setting is on. A STARTFOREGROUND_ACTION intent removes any current
 * overlay and posts an ongoing notification whose tap sends STOPFOREGROUND_ACTION back to this
 * service. It then has showMessagePop add the overlay after 500 ms. The stop action turns the
 * setting off, asks FlashOnScreenFragment to stop, leaves the foreground state and removes the
 * overlay. mView and manager hold the single overlay and its window manager across these calls and
 * onDestroy.
 */
package com.ma.flashsdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.GifProvider.fragments.FlashOnScreenFragment;
import com.ma.flashsdk.R;
import com.ma.flashsdk.Utilities.Flash_Utility;
import com.ma.flashsdk.objects.Flash_Constants;

public class ImageOnScreenService extends Service {
    private static final String LOG_TAG = "ImageOnScreenService";
    private View mView = null;
    private WindowManager manager = null;


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as the system delivers when it restarts a sticky service, is ignored;
        // START_STICKY asks for the service to be recreated after it is killed.
        if (intent == null) {
            return START_STICKY;
        }

        // Only the start and stop actions are handled; an intent with any other action changes
        // nothing.
        if (intent.getAction().equals(Flash_Constants.ACTION.STARTFOREGROUND_ACTION)) {

            try {
                if (manager != null && mView != null) {
                    manager.removeView(mView);
                }
            } catch (Exception ignore) {

            }
            showNotification();
        } else if (intent.getAction().equals(Flash_Constants.ACTION.STOPFOREGROUND_ACTION)) {
            // The setting is cleared first, so a timer still pending in showMessagePop finds it
            // off and removes rather than adds an overlay.
            Flash_Utility.setOnScreenEnable(this, false);
            try {

                FlashOnScreenFragment flashOnScreenFragment = FlashOnScreenFragment.getInstance();
                if (flashOnScreenFragment != null) {
                    flashOnScreenFragment.stopFlashScreen();
                }
            }catch (Exception e){
                Log.e("ImageOnScreenService","Exception: "+e.toString());
            }
            try {
                // stopForeground(true) also removes the ongoing notification.
                stopForeground (true) ;
                stopSelf();
            } catch (Exception ignore) {

            }
            Log.e(LOG_TAG, "Received Stop Foreground Intent");
            // stopSelf does not destroy the service at once, so the overlay is removed here too;
            // the later removal attempt in onDestroy then throws inside its try and is ignored.
            try {
                if (manager != null && mView != null) {
                    manager.removeView(mView);
                }
            } catch (Exception ignored) {

            }

        }

        return START_STICKY;
    }

    /**
     * Builds the ongoing notification whose content intent sends the stop action to this service,
     * enters the foreground with it, and only then schedules the overlay.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, ImageOnScreenService.class);
        notificationIntent.setAction(Flash_Constants.ACTION.STOPFOREGROUND_ACTION);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, notificationIntent, 0);

        BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // From O a notification must name a channel, so the channel is created before building
        // with its id; creating an existing channel id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MyChannelId", "myChannel", NotificationManager.IMPORTANCE_DEFAULT);
// Configure the notification channel.
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "MyChannelId")
                    .setContentText(getString(R.string.tap_here_to_stop_screen))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();

            startForeground(Flash_Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    notification);

        } else {

            Notification notification = new NotificationCompat.Builder(this, null)
                    .setContentText(getString(R.string.tap_here_to_stop_screen))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();

            startForeground(Flash_Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    notification);
        }
        showMessagePop(this);

    }

    /**
     * Removes the overlay if one exists; manager stays null until a timer has run with the setting
     * on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (manager != null && mView != null) {
                manager.removeView(mView);
            }
        } catch (Exception ignored) {

        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }


    /**
     * Posts to the main looper a 500 ms CountDownTimer. When the timer finishes with the on-screen
     * setting on, it inflates foreground_screen, loads the stored image into it with Glide and
     * adds it as a full-screen overlay. With the setting off it removes any current overlay
     * instead. Any exception in onFinish is only logged.
     */
    public void showMessagePop(final Context context) {

        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // onTick is empty, so only onFinish acts, 500 ms after the timer starts.
                    new CountDownTimer(500, 500) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            try {
                                if (Flash_Utility.isOnScreenEnable(context)) {
                                    manager = (WindowManager) context
                                            .getSystemService(Context.WINDOW_SERVICE);
                                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                    layoutParams.gravity = Gravity.CENTER;

                                    // TYPE_APPLICATION_OVERLAY from O and TYPE_SYSTEM_ALERT before
                                    // it; both need the draw-over-other-apps permission, and
                                    // without it addView throws into the outer catch, which only
                                    // logs.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                                    } else {
                                        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                                    }



                                    layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
                                    layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
                                    // Not touchable, not focusable and not touch-modal, so touches
                                    // pass through to the apps beneath and the overlay only shows
                                    // the image.
                                    layoutParams.flags =
                                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                    layoutParams.format = PixelFormat.TRANSPARENT;

                                    // An overlay that an earlier start's timer added is removed
                                    // before mView is replaced, so only the newest one stays.
                                    try {
                                        if (mView != null) {
                                            manager.removeView(mView);
                                        }
                                    } catch (Exception ignore) {
                                    }
                                    mView = View.inflate(context, R.layout.foreground_screen, null);
                                    ImageView mImageView = mView.findViewById(R.id.imageview_url);
                                    Glide.with(context).load(Flash_Utility.getOnScreenImage(context)).into(mImageView);

                                    if (Flash_Utility.isOnScreenEnable(context)) {
                                        manager.addView(mView, layoutParams);
                                    }
                                } else {
                                    try {
                                        if (manager != null && mView != null) {
                                            manager.removeView(mView);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "showMessagePop Exception " + e.toString());
                            }


                        }
                    }.start();

                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "showMessagePop runOnUiThread Exception " + e.toString());

        }



    }

}
