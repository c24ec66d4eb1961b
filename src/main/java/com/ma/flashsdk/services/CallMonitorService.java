/*
 * Watches the phone's call state and, when a call rings and the call screen setting is on, draws a
 * full-screen overlay window with the caller's name, photo and a chosen background image, plus
 * accept and reject buttons. A PhoneStateListener registered in onCreate drives the flow: ringing
 * builds the overlay through showCallScreen, while idle and off-hook schedule its removal 1500 ms
 * later. Reject ends the call through a telephony object reached by reflection. Accept sends a
 * headset-hook key through the telecom media session found by initMediaController, or uses
 * acceptCall_4_1 below Lollipop. The fields mView and windowManager are shared by the listener,
 * the button handlers and onDestroy.
 */
package com.ma.flashsdk.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ma.flashsdk.R;
import com.ma.flashsdk.Utilities.Flash_Utility;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CallMonitorService extends Service {


    private final String TAG = "CallMonitorService";
    ImageView imageviewCaller;
    TextView textViewCallerId;
    RelativeLayout buttonAccept;
    RelativeLayout buttonReject;

    ImageView imageViewBackGround;

    WindowManager windowManager;
    View mView;
    /**
     * Overwritten by every call-state callback, so it holds the number reported with the latest
     * state change; showCallScreen reads it to look up the contact name and photo.
     */
    private String mPhoneNumber = "";


    /**
     * Controller of the session whose package is the platform telecom server, kept by the sessions
     * listener; while it is null, sendHeadsetHookLollipop sends nothing.
     */
    MediaController mCallMediaController;
    MediaSessionManager mediaSessionManager;
    MediaSessionManager.OnActiveSessionsChangedListener mSessionsListener;
    /**
     * Set true after a ringing overlay is shown, and set false only for a state outside the idle,
     * off-hook and ringing cases.
     */
    boolean mRinging;
    private static final String MANUFACTURER_HTC = "HTC";
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * From Lollipop on, registers a listener for changes in the active media sessions, passing
     * NotificationReceiverService as the notification-listener component that the session query is
     * tied to. Any failure, such as a missing permission, is only logged, and mCallMediaController
     * then stays null.
     */
    public void initMediaController(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

                mediaSessionManager.addOnActiveSessionsChangedListener(mSessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                    @Override
                    public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
                        // Each telecom controller in the list overwrites the one before it;
                        // controllers from other packages are skipped, and a list with no telecom
                        // controller leaves the previous value in place.
                        for (MediaController m : controllers) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && "com.android.server.telecom".equals(m.getPackageName())) {
                                mCallMediaController = m;
                            }
                        }
                    }
                }, new ComponentName(getApplicationContext(), NotificationReceiverService.class));
            }
        }catch (Exception e){
            Log.e(TAG,"initMediaController - Exception: "+e.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            initMediaController();
        }catch (Exception e){
            Log.e(TAG,"onCreate - Exception: "+e.toString());
        }
    }


    /**
     * Handlers created inside these callbacks use the current thread's looper, so each delayed
     * removal runs on the same thread as the callback that posted it.
     */
    PhoneStateListener mCallStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // The number is stored before the switch, so showCallScreen sees the number reported
            // with the ringing state.
            mPhoneNumber = incomingNumber;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    try {

                        // Removal runs 1500 ms later, of the overlay shown now, so that a call
                        // ringing meanwhile keeps its own. Any exception is swallowed, including a
                        // null view when no overlay was ever shown.
                        Handler pollHandler = new Handler();
                        final View view = mView;
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("CALL_STATE_IDLE", " handler");
                                    view.setVisibility(View.GONE);
                                    windowManager.removeView(view);
                                }catch (Exception e){
                                }
                            }
                        }, 1500);

                    }catch (Exception e){
                        Log.e("onDestroy","Exception: "+e.toString());

                    }
                    break;
                // Answering also removes the overlay, after the same 1500 ms delay and with the
                // same capture of the current mView as the idle case.
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    try {

                        Handler pollHandler = new Handler();
                        final View view = mView;
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("CALL_STATE_OFFHOOK", " handler");
                                    view.setVisibility(View.GONE);
                                    windowManager.removeView(view);
                                }catch (Exception e){

                                }
                            }
                        }, 1500);

                    }catch (Exception e){
                        Log.e("onDestroy","Exception: "+e.toString());
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e("CALL_STATE_RINGING", " handler");
                    // The overlay is shown only while the call screen setting is on; otherwise
                    // nothing is drawn and mRinging keeps its previous value.
                    if(Flash_Utility.isCallScreenEnable(getApplicationContext())) {
                        showCallScreen();
                        mRinging = true;
                    }

                    break;
                default:
                    mRinging = false;
                    break;
            }
        }
    };

    /**
     * Builds and attaches the call overlay. mView holds only the latest overlay; each delayed
     * removal takes the overlay that mView held when it was posted.
     */
    public void showCallScreen(){

        // From O the home screen is brought to the front first; if starting it fails, the error is
        // ignored and the overlay is still built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignore) {

            }

        }
        // A fresh view is inflated on every ring, and the button, text and image fields are
        // rebound to it.
        mView = View.inflate(CallMonitorService.this, R.layout.layout_call_screen, null);
        buttonReject = mView.findViewById(R.id.reject_layout);
        buttonAccept = mView.findViewById(R.id.layout_accept);
        textViewCallerId = mView.findViewById(R.id.textview_caller_name);
        imageviewCaller = mView.findViewById(R.id.imageview_caller);
        imageViewBackGround=mView.findViewById(R.id.gifview);



        try {
            // Name and bitmap are set first; the photo URI then decides visibility. A non-null,
            // non-empty URI shows the image and loads it through Glide, cropped to a circle with
            // the launcher icon as placeholder and error image. A null or empty URI, or any
            // exception, hides it. The URI lookup runs again for each use here, so up to four
            // queries per ring.
            textViewCallerId.setText(Flash_Utility.getContactName(mPhoneNumber, CallMonitorService.this));
            imageviewCaller.setImageBitmap(Flash_Utility.retrieveContactPhoto(CallMonitorService.this, mPhoneNumber));

            if (Flash_Utility.retrieveContactPhotoUri(CallMonitorService.this, mPhoneNumber) != null && !Flash_Utility.retrieveContactPhotoUri(CallMonitorService.this, mPhoneNumber).equals("")) {
                Log.e("imageviewCaller", "retrieveContactPhotoUri: " + Flash_Utility.retrieveContactPhotoUri(CallMonitorService.this, mPhoneNumber));
                imageviewCaller.setVisibility(View.VISIBLE);
                Glide.with(CallMonitorService.this)
                        .load(Flash_Utility.retrieveContactPhotoUri(CallMonitorService.this, mPhoneNumber))
                        .apply(RequestOptions.circleCropTransform()
                                .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher))
                        .into(imageviewCaller);
            } else {
                imageviewCaller.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("imageviewCaller", "Exception: " + e.toString());
            imageviewCaller.setVisibility(View.GONE);
        }

        try {
            // Background comes from the stored call-screen image, center-cropped, with
            // placeholder_call shown while loading and on error; a failure here is logged and the
            // overlay is still added.
            Glide.
                    with(CallMonitorService.this)
                    .load(Flash_Utility.getCallScreenImage(CallMonitorService.this))
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_call)
                            .error(R.drawable.placeholder_call))
                    .into(imageViewBackGround);

        }catch (Exception e){
            Log.e("getCallScreenImage","Exception: "+e.toString());
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Full screen, translucent, shown over the lock screen and turning the screen on when it
        // appears.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        // From O, apps cannot add system window types, so TYPE_APPLICATION_OVERLAY is used. Both
        // types need the draw-over-other-apps permission. Without it addView throws, and the call
        // goes on without the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }


        try {
            // If adding fails, the method returns before the buttons are wired, so mView holds a
            // view that was never attached and later removals of it fail silently.
            windowManager.addView(mView, params);
        } catch (Exception e) {
            Log.e(TAG, "addView - Exception: " + e.toString());
            return;
        }


        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any failure in the reflective lookup lands in the catch at the end and leaves both
        // buttons without click listeners, although the overlay stays on screen.
        try {

            // Obtain the hidden ITelephony instance through reflection to end calls
            Class c = Class.forName(tm.getClass().getName());

            Method getITelephony = c.getDeclaredMethod("getITelephony");

            getITelephony.setAccessible(true);

            final Object iTelephony = getITelephony.invoke(tm);

            // endCall is looked up on the runtime class of the returned object and invoked on that
            // object when reject is tapped.
            final Method endCall = iTelephony.getClass().getDeclaredMethod("endCall");

            buttonReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // After ending the call, the overlay that mView held at tap time is
                        // removed 1500 ms later. The idle callback that follows may schedule a
                        // second removal of the same view; that one throws inside its own try and
                        // is swallowed.
                        endCall.invoke(iTelephony);
                        Handler pollHandler = new Handler();
                        final View view = mView;
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (windowManager != null && view != null) {
                                        view.setVisibility(View.GONE);
                                        windowManager.removeView(view);
                                    }
                                }catch (Exception e){}
                            }
                        }, 1500);

                    }catch (Exception e){
                        Log.e("buttonReject","onClick Exception: "+e.toString());
                    }
                }
            });

            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // From Lollipop the key press goes through the telecom media session;
                        // older versions use the shell command and broadcast path in
                        // acceptCall_4_1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sendHeadsetHookLollipop();

                        } else {
                            acceptCall_4_1();

                        }

                        Handler pollHandler = new Handler();
                        final View view = mView;
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (windowManager != null && view != null) {
                                        view.setVisibility(View.GONE);
                                        windowManager.removeView(view);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }, 1500);

                    }catch (Exception ex){
                        Log.e("CallMonitorService","Exception object: "+ex);


                    }


                }
            });



        } catch (Exception e) {
            Log.e("onCreate","Exception: "+e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Dispatches a single ACTION_UP headset-hook key to the telecom session controller and does
     * nothing when no controller has been found. Only a SecurityException switches to
     * acceptCall_4_1, and the error is logged after that attempt.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     void sendHeadsetHookLollipop() {
        try {
            if (mCallMediaController != null) {
                mCallMediaController.dispatchMediaButtonEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

            }
        } catch (SecurityException e) {
            acceptCall_4_1();
            Log.e(getClass().getSimpleName(), "Permission error. ", e);
        }
    }

    /**
     * Simulates a headset-hook press, first by running the shell input command. If starting that
     * process throws IOException, it sends a down and then an up ACTION_MEDIA_BUTTON ordered
     * broadcast, limited to receivers holding CALL_PRIVILEGED. When the manufacturer matches
     * MANUFACTURER_HTC and no wired headset is plugged in, a connected headset broadcast is sent
     * first and the disconnected one runs in finally, so it follows on every way out of the try.
     */
    public void acceptCall_4_1() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        boolean hasHtcIssue = MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER)
                && !audioManager.isWiredHeadsetOn();
        if (hasHtcIssue) {
            broadcastHeadsetConnected(true);
        }
        try {
            // exec only starts the process and its exit status is not checked, so the broadcast
            // path runs only when the process cannot be started at all.
            Runtime.getRuntime().exec("input keyevent " +
                    Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (IOException e) {
            String enforcedPerm = "android.permission.CALL_PRIVILEGED";
            Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_HEADSETHOOK));
            Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_HEADSETHOOK));

            sendOrderedBroadcast(btnDown, enforcedPerm);
            sendOrderedBroadcast(btnUp, enforcedPerm);
        } finally {
            if (hasHtcIssue) {
                broadcastHeadsetConnected(false);
            }
        }
    }

    /**
     * Sends ACTION_HEADSET_PLUG with state 1 for connected or 0 for disconnected, delivered only
     * to receivers registered at runtime; a failure to send is ignored.
     */
    private void broadcastHeadsetConnected(boolean connected) {
        Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        i.putExtra("state", connected ? 1 : 0);
        i.putExtra("name", "mysms");
        try {
            sendOrderedBroadcast(i, null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {

        // Both listeners are dropped, so the destroyed service no longer reacts to calls.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
            if (mSessionsListener != null) {
                mediaSessionManager.removeOnActiveSessionsChangedListener(mSessionsListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy - Exception: " + e.toString());
        }

        // Unlike the other removals, this runnable reads mView when it runs, 1500 ms after the
        // service is destroyed, so it removes whatever overlay mView holds at that moment.
        try {
            Handler pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (windowManager != null && mView != null) {
                            mView.setVisibility(View.GONE);
                            windowManager.removeView(mView);
                        }
                    }catch (Exception e){

                    }
                }
            }, 1500);

        }catch (Exception e){
            Log.e("onDestroy","Exception: "+e.toString());
        }

        super.onDestroy();
    }

}
