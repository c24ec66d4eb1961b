/*
 * Lets the user choose an image for the on-screen flash and turn that feature on or off with a
 * switch. Tapping the preview opens a dialog that starts either the system content picker or
 * GifListActivity. onActivityResult stores a gallery URI with setOnScreenImage, and loadImage then
 * reloads the preview from getOnScreenImage. loadImage also downloads the stored image through
 * Glide, and if isTransparentImage rejects the decoded bitmap it clears the stored value and shows
 * an alert. Turning the switch on needs a non-empty stored image and, on API 23 and later, overlay
 * permission before flashScreenService is called; onResume and stopFlashScreen re-sync the switch
 * from isOnScreenEnable.
 */
package com.ma.flashsdk.GifProvider.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ma.flashsdk.R;
import com.ma.flashsdk.GifProvider.GifListActivity;
import com.ma.flashsdk.GifProvider.interfaces.ChangeFlashScreenMode;
import com.ma.flashsdk.Utilities.SettingsCompat;
import com.ma.flashsdk.objects.Flash_Constants;

import java.io.File;

import static com.ma.flashsdk.Utilities.Flash_Utility.alert;
import static com.ma.flashsdk.Utilities.Flash_Utility.flashScreenService;
import static com.ma.flashsdk.Utilities.Flash_Utility.getOnScreenImage;
import static com.ma.flashsdk.Utilities.Flash_Utility.isOnScreenEnable;
import static com.ma.flashsdk.Utilities.Flash_Utility.isTransparentImage;
import static com.ma.flashsdk.Utilities.Flash_Utility.setOnScreenImage;

/**
 * Fragment to pick and enable the on-screen flash image overlay
 */


public class FlashOnScreenFragment extends Fragment implements ChangeFlashScreenMode {

    /**
     * Holds the fragment whose view was created last; it stays null until onCreateView has run
     * once, and again after that fragment is destroyed.
     */
    public static FlashOnScreenFragment sFlashOnScreenFragment;                                     //static object
    private static final String tag = FlashOnScreenFragment.class.getSimpleName();                  //logger tag
    /**
     * onActivityResult matches these codes to tell a gallery pick (PICK_IMAGE) from a
     * GifListActivity result (PICK_GIF); results with any other code are ignored there.
     */
    private final int PICK_IMAGE = 9988;                                                            //get picked image
    private final int PICK_GIF = 8787;                                                              //get picked gif
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 9877;                                        // code for handling  permission
    /**
     * Used both for the overlay settings screen and for the app details fallback.
     */
    private final int OVERLAY_PERMISSION_CODE = 6453;                                                     // code for overlay permission
    private View mView;                                                                             //views
    private Context mContext;                                                                       //context
    private ImageView mImageViewOnScreen;                                                           //flash gif
    private SwitchCompat mSwitchFlashScreen;                                                        //flash toggle
    private float bitmapscale;                                                                      // scale  instant
    /**
     * Holds the bitmap most recently decoded from Glide's downloaded file in loadImage, where it
     * is passed to isTransparentImage.
     */
    Bitmap bitmap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //return inflated view
        mView = inflater.inflate(R.layout.fragment_image_on_screen, container, false);

        mContext = getActivity();       //CONTEXT
        // Published here rather than in a constructor, so getInstance returns null until a view
        // has been created.
        sFlashOnScreenFragment = this;  // SET THIS TO A STATIC

        //init views
        initGlobles();


        // Ratio of text scale density to the screen width counted in units of 540 pixels. For
        // example, scaledDensity 3.0 on a 1080-pixel-wide screen gives 3.0 / (1080 / 540) = 1.5.
        // The 540f literal forces float division.
        bitmapscale = getResources().getDisplayMetrics().scaledDensity / (getResources().getDisplayMetrics().widthPixels / 540f);

        //return view
        return mView;
    }


    /*
     ----------
     Description : Check overlay permission
     return : NA NA
     ----------
     */
    public void askOverlayPermissaion() {
        // Overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23, or when permission is already granted, the method does nothing.
            if (!Settings.canDrawOverlays(getActivity())) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    // Started through the activity rather than the fragment, so the result goes to
                    // the activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(intent, OVERLAY_PERMISSION_CODE);

                } catch (Exception e) {
                    // If the standard overlay settings intent cannot be started, a device-specific
                    // screen from SettingsCompat.manageDrawOverlaysForRom is tried next. The app
                    // details page is opened when that call returns false or throws.
                    try {
                        if (!SettingsCompat.manageDrawOverlaysForRom(getActivity())) {
                            openAppSettings();
                        }
                    } catch (Exception e1) {
                        openAppSettings();
                    }

                }
            }
        }
    }


    /*
     ----------
     Description : Open Application setting if particular overlay permission screen not found
     return : NA NA
     ----------
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getActivity().getPackageName()));
            // Uses the fragment's startActivityForResult, unlike askOverlayPermissaion. Any
            // failure to start the settings screen is swallowed.
            startActivityForResult(intent, OVERLAY_PERMISSION_CODE);
        } catch (Exception e) {

        }
    }


    /*
     ----------
     Description : Alert dialog
     return : NA NA
     ----------
     */
    private boolean alertOverlayPermission(Context context, String title, String message) {
        // Overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns true when the caller may go on: below API 23, when overlay drawing is
            // already allowed, or when an exception is thrown before the dialog is shown. It
            // returns false only after showing the dialog.
            try {
                if (!Settings.canDrawOverlays(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // An empty title leaves the dialog untitled. A null title would throw here, be
                    // caught below, and make the method return true.
                    if (title.length() != 0) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(message);
                    try {
                        // When no activity can handle the overlay settings intent, the title is
                        // removed and the message is replaced by a generic permission hint. If
                        // this check throws, the original text is kept.
                        Intent intent = SettingsCompat.getDrawOverlaysIntent(context);
                        if (!SettingsCompat.checkIntentAvailability(context, intent)) {
                            builder.setTitle(null);
                            builder.setMessage(R.string.permission_hint);
                        }
                    } catch (Exception e) {
                    }
                    builder.setPositiveButton(R.string.go_to_seetings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The positive button only opens settings through
                                // askOverlayPermissaion. By then the caller has already turned the
                                // switch back off.
                                askOverlayPermissaion();
                            } catch (Exception e) {

                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The dialog's buttons exist only once it is shown, so the negative
                            // button's color is set in the show listener.
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                        }
                    });
                    dialog.show();
                    return false;
                }
            } catch (Exception e) {
            }
        }
        return true;
    }


    /*
     ----------
     Description : Get the static global instance
     return : static instance
     ---------
     */
    public static FlashOnScreenFragment getInstance() {
        // Returns null before any view has been created and after the published fragment is
        // destroyed, so callers must check for null.
        return sFlashOnScreenFragment;
    }


    /*
    ----------
    Description : initialize views
    Param : NA NA
    return : NA NA
    ---------
    */
    public void initGlobles() {

        // Must run after mView is inflated, because both views are looked up inside it.
        mImageViewOnScreen = mView.findViewById(R.id.imageview_on_screen);
        mSwitchFlashScreen = mView.findViewById(R.id.switch_flash_screen);
        // Set before the listener is attached, so restoring the saved state does not call
        // flashScreenService.
        mSwitchFlashScreen.setChecked(isOnScreenEnable(getActivity()));
        mSwitchFlashScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    // A null or empty stored value means no image has been chosen yet, so a toast
                    // is shown and the switch is turned back off.
                    if (getOnScreenImage(getActivity()) != null && !getOnScreenImage(getActivity()).equals("")) {

                        if (alertOverlayPermission(getActivity(), "",
                                getString(R.string.enable_overlay_for_flash_features))) {
                            flashScreenService(getActivity(), isChecked);
                            mSwitchFlashScreen.setChecked(true);
                        } else {
                            flashScreenService(getActivity(), false);
                            // setChecked(false) inside this listener re-enters onCheckedChanged
                            // with false, which takes the else branch and calls flashScreenService
                            // with false again.
                            mSwitchFlashScreen.setChecked(false);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.first_you_need_to_select_image, Toast.LENGTH_LONG).show();
                        // This re-entry also runs the unchecked branch, so flashScreenService is
                        // called with false even though it was never started.
                        mSwitchFlashScreen.setChecked(false);
                    }
                } else {
                    flashScreenService(getActivity(), isChecked);
                }
            }
        });
        mImageViewOnScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageSelectionDialog(getActivity());
            }
        });
        loadImage();

    }

    /**
     * Sends two independent Glide requests. The download at the top finishes asynchronously, while
     * the display request at the end is issued straight away.
     */
    public void loadImage() {
        try {
            // Concatenating with an empty string turns a null stored value into the text "null"
            // instead of passing null to Glide.
            Glide.with(getActivity()).load("" + getOnScreenImage(getActivity())).apply(new RequestOptions().optionalCenterCrop()).downloadOnly(new SimpleTarget<File>() {

                @Override
                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {

                    try {
                        // decodeFile returns null when the file cannot be decoded. Any exception
                        // from the check that follows is caught and only logged.
                        bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                        // only transparent images are allowed as on-screen overlay
                        if (!isTransparentImage(bitmap)) {
                            // Clearing the stored value before reloading makes the preview below
                            // show the placeholder or error drawable instead of the rejected
                            // image.
                            setOnScreenImage(getActivity(), "");
                            alert(getActivity(), "", getString(R.string.not_allow_to_non_transparent_image));
                            Glide.with(getActivity()).load(getOnScreenImage(getActivity())).apply(new RequestOptions().placeholder(R.drawable.placeholder_screen).error(R.drawable.placeholder_screen)).into(mImageViewOnScreen);

                        }
                    } catch (Exception e) {
                        Log.e("SoftKeyboard", "BitmapFactory Exception : " + e.toString());
                    }
                }
            });
        } catch (Exception e) {

        }
        // This request can finish before the transparency check in the callback above, so a
        // rejected image may show until that callback replaces it.
        Glide.with(getActivity()).load(getOnScreenImage(getActivity())).apply(new RequestOptions().placeholder(R.drawable.placeholder_screen).error(R.drawable.placeholder_screen)).into(mImageViewOnScreen);


    }


    @Override
    public void onResume() {
        super.onResume();

        //check/uncheck toggle button depending on flash state
        if (mSwitchFlashScreen != null)
            mSwitchFlashScreen.setChecked(isOnScreenEnable(getActivity()));

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(tag, "onPause ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(tag, "onStart ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(tag, "onStop ");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy ");
        // Cleared only while it still points at this fragment, so a newer instance published by
        // its own onCreateView stays reachable.
        if (sFlashOnScreenFragment == this)
            sFlashOnScreenFragment = null;
    }

    public void imageSelectionDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(R.string.picker_selection);
        dialogBuilder.setMessage(R.string.from_where_you_want_to_pick_image);

        // The gallery choice is the negative button and the list is the positive one, so the gray
        // color set in the show listener applies to the gallery button.
        dialogBuilder.setNegativeButton(R.string.from_gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Started from the fragment, so the PICK_IMAGE result comes back to this
                // fragment's onActivityResult.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
            }
        });

        dialogBuilder.setPositiveButton(R.string.from_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intentScreen = new Intent(getActivity(), GifListActivity.class);
                // FLASH_TYPE tells GifListActivity which flash type is being picked. Its result
                // Intent is not read here; loadImage reloads whatever getOnScreenImage returns
                // afterwards.
                intentScreen.putExtra(Flash_Constants.FLASH_TYPE, Flash_Constants.FLASH_TYPE_ON_SCREEN);
                startActivityForResult(intentScreen, PICK_GIF);
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch ignores resultCode and only checks for a returned URI. A pick with no
        // data leaves the stored image unchanged.
        if (requestCode == PICK_IMAGE) {
            if (data != null) {
                try {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        // The URI is stored in its string form, and loadImage then previews it and
                        // checks it for transparency.
                        setOnScreenImage(getActivity(), "" + selectedImageUri);
                        loadImage();
                    }
                } catch (Exception e) {

                }
            }
        }

        if (requestCode == PICK_GIF) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("PICK_GIF", "RESULT_OK : " + resultCode);
                loadImage();
            } else {
                Log.e("PICK_GIF", "RESULT_FALSE : " + resultCode);
            }
        }
    }

    @Override
    public void stopFlashScreen() {
        Log.e("stopFlashScreen", "stopFlashScreen : ");
        // Implements ChangeFlashScreenMode. It re-reads isOnScreenEnable rather than forcing the
        // switch off, and a change fires the switch listener. The null check covers calls made
        // before the view exists.
        if (mSwitchFlashScreen != null)
            mSwitchFlashScreen.setChecked(isOnScreenEnable(getActivity()));
    }

}
