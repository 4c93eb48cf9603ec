/*
 * A flashlight screen that lights either the camera torch or the whole screen, depending on which
 * of two mode icons was tapped last. The switch handler uses Camera2 torch control on Marshmallow
 * and up and the legacy Camera in torch flash mode below it, and stores the on/off state as
 * "isFlashOn" in the "Settings" preferences, where the lifecycle callbacks and the turn-off
 * receiver read it back. Screen mode raises or drops the system brightness setting and this
 * window's brightness together and stores "isBright". Unless the turn_on_at_exit preference is
 * set, onPause and onStop switch the lit mode off, while onResume restores icons, the status
 * notification and brightness from the stored flags. The activity also shows banner and
 * interstitial ads and a battery gauge fed by battery broadcasts.
 */
package com.lanvidex.flashlight;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in the constructor and never cleared. TurnOffReceiver reaches the activity's
     * preferences, camera and notification manager through it.
     */
    private static MainActivity instance;

    /**
     * Package-private, like pref and editor, so TurnOffReceiver can cancel the notification
     * through getInstance().
     */
    NotificationManager notificationManager;
    /**
     * The "Settings" preferences hold the shared state: isFlashOn, isNotify and isBright, plus the
     * user options keyed by string resources. Most decisions read this store rather than fields,
     * so changes made by the receiver or by another lifecycle pass stay visible.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;


    private ConstraintLayout root;
    private MediaPlayer mp3;
    private static final String TAG = "FLASH: ";
    private ImageView switch_light, mobile, flash, battery_level;
    private TextView battery_text;
    private Camera mcamera;
    private CameraManager mCameraManager;
    private String mCameraId;
    private Camera.Parameters fparams;
    /**
     * isFlashMode starts true, so the switch drives the torch until the mobile icon is tapped.
     * isBright mirrors the "isBright" preference for this instance only.
     */
    private boolean isFlashMode = true, isBright = false;
    private NotificationHelper notificationHelper;
    /**
     * Matched in onRequestPermissionsResult. It shares its value with NOTIFICATION_ID, but the two
     * are used by unrelated APIs.
     */
    private static final int CAMERA_REQUEST_CODE = 1001;
    /**
     * Handles the "TURN OFF" action. It is registered in onResume and unregistered in onStop, so
     * it only reacts while the activity is started.
     */
    private BroadcastReceiver broadcastReceiver = new TurnOffReceiver();
    final int NOTIFICATION_ID = 1001;
    AdRequest adRequest;
    private AdView bottom_banner, top_banner;


    /**
     * Returns the most recently constructed activity, since the constructor overwrites the static
     * field each time.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    public MainActivity() {
        instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM with battery_layout puts the battery views in the action bar. That
        // is why battery_percent and battery_level are looked up only after setCustomView.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.battery_layout);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        root = findViewById(R.id.root);
        switch_light = findViewById(R.id.switch_light);
        mobile = findViewById(R.id.mobile);
        flash = findViewById(R.id.flash);
        battery_text = findViewById(R.id.battery_percent);
        battery_level = findViewById(R.id.battery_level);

        // Without a camera flash, the dialog finishes the activity when OK is tapped. The rest of
        // onCreate still runs, so screen mode and the ads are set up anyway.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // The permission request is asynchronous. The camera getters below run right away
            // whether or not it has been granted.
            if (!getPermissionStatus()) {
                grantPermission();
            }
        } else {
            noFlashLightError();
        }


        // Preferences must be loaded before any click or lifecycle callback reads pref or editor,
        // and onStart and onResume both come after this point.
        pref = getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE); // 0 - for private mode
        editor = pref.edit();


        // Camera2 is used from Marshmallow up, where it can switch the torch, and the old Camera API
        // below it. onStart makes the same choice, and both getters return early once their handle
        // is set.
        if (getApiStatus()) {
            getLatestCamera();
        } else {
            getSimpleCamera();
        }


        switch_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // isFlashMode picks torch or screen light. The flash and mobile icons toggle it,
                // and checkBrightness and onResume set it false when the screen is restored to
                // bright.
                if (isFlashMode) {

                    if (getApiStatus()) {

                        Log.d("isFlashOn", String.valueOf(pref.getBoolean("isFlashOn", false)));

                        // The toggle follows the stored flag, so a torch switched off by the
                        // receiver or onPause is turned on by the next tap.
                        if (pref.getBoolean("isFlashOn", false)) {
                            // This repeats getApiStatus() so the API-23-only torch calls sit
                            // inside an explicit SDK check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                turnFlashLightOff();
                                // The notification is cancelled and isNotify cleared together, so
                                // onResume can post it again the next time the torch is on.
                                notificationManager.cancel(NOTIFICATION_ID);
                                editor.putBoolean("isNotify", false).apply();
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                turnFlashLightOn();
                                // Posts the status-bar notification only when the show_status_bar
                                // option is enabled.
                                sendNotification();
                            }
                        }
                    } else {

                        Log.d("isOldFlashOn", String.valueOf(pref.getBoolean("isFlashOn", false)));

                        if (pref.getBoolean("isFlashOn", false)) {
                            turnOffSimpleFlash();
                        } else {
                            turnOnSimpleFlash();
                        }
                    }

                } else {
                    turnBrightness();
                }
            }
        });


        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects torch mode. This icon is made unclickable while the screen is bright, so
                // the mode cannot change under a lit screen.
                flash.setImageResource(R.drawable.torch_on);
                mobile.setImageResource(R.drawable.mob_off);
                isFlashMode = true;
            }
        });

        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects screen mode. This icon is made unclickable while the torch is on.
                mobile.setImageResource(R.drawable.mob_on);
                flash.setImageResource(R.drawable.torch_off);
                isFlashMode = false;
            }
        });


        // The completion callback is empty, and banner and interstitial requests are issued right
        // after without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        /*Calling and initializing the Banner Ad*/
        bottom_banner = findViewById(R.id.bottom_banner);
        top_banner = findViewById(R.id.top_banner);
        loadAd();

        /*Initializing Interstitial Ad*/
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadIntAd();
        /*End Initializing Interstitial*/

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A shown interstitial cannot be reused, so a fresh one is loaded after each
                // close, ready for the next menu action.
                loadIntAd();
            }
        });

        bottom_banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Ad: Failed to load with Code: " + errorCode);
            }
        });

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered and fills the gauge at once.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    /**
     * One request object is built and used for both banners.
     */
    private void loadAd() {
        adRequest = new AdRequest.Builder().build();
        bottom_banner.loadAd(adRequest);
        top_banner.loadAd(adRequest);
    }


    private InterstitialAd mInterstitialAd;

    private void loadIntAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * If no interstitial has finished loading, nothing is shown and the menu action goes ahead
     * without an ad.
     */
    private void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }


    //Turn On/Off Brightness
    public void turnBrightness() {
        // checkSystemWritePermission opens the system write-settings screen and returns false when
        // the app may not change settings. A tap without that access only opens that screen, and
        // below Marshmallow nothing happens.
        if (checkSystemWritePermission()) {

            // If the setting is missing, brightness stays 0. That counts as below 255, so the tap
            // turns full brightness on.
            int brightness = 0;

            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // The current system value decides the direction. For example, 128 turns on full
            // brightness, while exactly 255 drops it to the minimum.
            if (brightness < 255) { //turn on full brightness
                switch_light.setImageResource(R.drawable.on);

                // Manual mode is set before the value, so automatic brightness does not replace
                // the 255 written next.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);

                final Window window = this.getWindow();
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Window brightness is a 0–1 fraction. 255 / 255.0f is 1.0, which lights this
                // window at once, apart from the system setting.
                layoutParams.screenBrightness = 255 / 255.0f;
                window.setAttributes(layoutParams);

                root.setBackgroundColor(getResources().getColor(R.color.white));
                flash.setClickable(false);
                isBright = true;
                // commit writes synchronously, so the flag is stored before onPause or onStop can
                // read it.
                editor.putBoolean("isBright", true).commit();

            } else { //turn off full brightness

                switch_light.setImageResource(R.drawable.off);
                root.setBackground(getResources().getDrawable(R.drawable.background));

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);

                final Window window = this.getWindow();
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = 1 / 255.0f;
                window.setAttributes(layoutParams);

                flash.setClickable(true);
                isBright = false;
                editor.putBoolean("isBright", false).commit();

            }

        }
    }


    /**
     * Re-applies the bright state from the stored "isBright" flag and also moves the UI into
     * screen mode. Unlike turnBrightness, it does not toggle or write the flag.
     */
    public void checkBrightness() {
        Log.d(TAG, "checkBrightness function");

        if (checkSystemWritePermission()) {

            if (pref.getBoolean("isBright", false)) {

                Log.d(TAG, "checkBrightness");

                switch_light.setImageResource(R.drawable.on);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);

                final Window window = this.getWindow();
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = 255 / 255.0f;
                window.setAttributes(layoutParams);

                root.setBackgroundColor(getResources().getColor(R.color.white));
                flash.setClickable(false);
                isBright = true;
                mobile.setImageResource(R.drawable.mob_on);
                flash.setImageResource(R.drawable.torch_off);
                isFlashMode = false;
            }

        }
    }

    /**
     * The OK button finishes the activity, because the torch cannot work on a device without a
     * flash.
     */
    public void noFlashLightError() {
        Log.d(TAG, "noFlashLightError");

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("No FlashLight");
        alert.setMessage("Sorry, your device doesn't support flash light!");

        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }


    public boolean getPermissionStatus() {
        Log.d(TAG, "getPermissionStatus");
        // Checks the camera permission state
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in onRequestPermissionsResult with CAMERA_REQUEST_CODE.
     */
    public void grantPermission() {

        Log.d(TAG, "grantPermissionMethod");

        // camera permission is not granted. Requesting the permission
        final String[] PERMISSIONS = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, PERMISSIONS, CAMERA_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == CAMERA_REQUEST_CODE) {

            // A grant needs no action here. A denial, or an empty result from a cancelled request,
            // only shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Toast.makeText(this, "Permission Denied for Camera", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True from API 23 (Marshmallow), the level where CameraManager.setTorchMode is available.
     */
    public boolean getApiStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only while mCameraManager is null, so repeated calls from onCreate and onStart are
     * cheap. It uses the first id in the camera list. If that list is empty, the index error is a
     * RuntimeException caught by the outer catch, which leaves the manager set and mCameraId null.
     */
    private void getLatestCamera() {
        if (mCameraManager == null) {
            try {
                mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                try {
                    mCameraId = mCameraManager.getCameraIdList()[0];
                } catch (CameraAccessException e) {
                    Log.d(TAG, " Error: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                Log.d(TAG, " Error: " + e.getMessage());
            }
        }
    }


    private void turnFlashLightOn() {
        Log.d(TAG, "turnFlashOn");
        // The icon switches before the torch call. A failure is reported only by the toasts below.
        switch_light.setImageResource(R.drawable.on);

        try {
            mCameraManager.setTorchMode(mCameraId, true);
            // Stored only once the torch is on, so a failed call leaves the flag false.
            editor.putBoolean("isFlashOn", true).apply();

            if (pref.getBoolean(getString(R.string.switch_sound), false)) {
                playFlashSound();
            }

        } catch (CameraAccessException e) {
            Log.d(TAG, " Error: " + e.getMessage());
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, " Error: " + e.getMessage());
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Locks out screen mode while the torch is on. Both the success and the failure paths
        // reach this line.
        mobile.setClickable(false);
    }


    private void turnFlashLightOff() {
        Log.d(TAG, "turnFlashOff");
        switch_light.setImageResource(R.drawable.off);

        // Unlike turnFlashLightOn, the flag is cleared before the call, so it reads off even if
        // setTorchMode throws.
        editor.putBoolean("isFlashOn", false).apply();

        try {
            mCameraManager.setTorchMode(mCameraId, false);
            if (pref.getBoolean(getString(R.string.switch_sound), false)) {
                playFlashSound();
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.d(TAG, " Error: " + e.getMessage());
        }

        // Screen mode can be chosen again once the torch is off.
        mobile.setClickable(true);
    }


    /**
     * Camera.open opens the first back-facing camera. If it is busy or access is refused, the
     * RuntimeException is logged and mcamera stays null. onStop releases the camera and nulls it,
     * so onStart opens it again.
     */
    private void getSimpleCamera() {
        Log.d(TAG, "getSimpleCamera");
        if (mcamera == null) {
            try {
                mcamera = Camera.open();
                fparams = mcamera.getParameters();
            } catch (RuntimeException e) {
                Log.e(TAG, " Camera Failed: " + e.getMessage());
            }
        }
    }


    private void turnOnSimpleFlash() {
        Log.d(TAG, "turnOnSimpleFlash");
        // mcamera stays null when Camera.open failed in getSimpleCamera.
        if (mcamera == null) {
            return;
        }

        if (pref.getBoolean(getString(R.string.switch_sound), false)) {
            playFlashSound();
        }
        switch_light.setImageResource(R.drawable.on);

        // Parameters are read again on every call, because the Camera object may have been
        // reopened since fparams was last set.
        fparams = mcamera.getParameters();
        fparams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mcamera.setParameters(fparams);
        // On the legacy API, torch output is tied to a running preview. Preview is started after
        // the flash mode is set and stopped when turning off.
        mcamera.startPreview();

        // The legacy path commits synchronously, where the Camera2 path uses apply.
        editor.putBoolean("isFlashOn", true).commit();

        mobile.setClickable(false);
    }

    private void turnOffSimpleFlash() {
        Log.d(TAG, "turnOffSimpleFlash");
        if (mcamera == null) {
            return;
        }
        if (pref.getBoolean(getString(R.string.switch_sound), false)) {
            playFlashSound();
        }
        switch_light.setImageResource(R.drawable.off);

        fparams = mcamera.getParameters();
        fparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mcamera.setParameters(fparams);
        mcamera.stopPreview();

        editor.putBoolean("isFlashOn", false).commit();

        mobile.setClickable(true);
    }

    //Play Flash Sound
    private void playFlashSound() {
        if (pref.getBoolean(getString(R.string.turn_on_at_exit), false)) {
            mp3 = MediaPlayer.create(MainActivity.this, R.raw.tick);
        } else {
            mp3 = MediaPlayer.create(MainActivity.this, R.raw.tick);
        }
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp3.start();
    }


    //Menu in Action bar..
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            displayInterstitial();
            // The interstitial is shown, if one is loaded, and the settings screen starts right
            // after.
            startActivity(new Intent(MainActivity.this, AppSettingsActivity.class));
            return true;
        } else if (id == R.id.action_privacy_policy) {
            displayInterstitial();
            // The "URL" extra carries the key "privacy" to LoadPage.
            startActivity(new Intent(MainActivity.this, LoadPage.class).putExtra("URL", "privacy"));
            return true;
        } else if (id == R.id.action_rate_us) {
            try {
                // The market scheme opens an installed store app. If none can handle it,
                // ActivityNotFoundException falls back to the web page for the same package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            return true;
        } else if (id == R.id.action_about_us) {
            displayInterstitial();
            startActivity(new Intent(MainActivity.this, About_Us.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {


        // With turn_on_at_exit off, leaving the screen turns the torch off and undoes the bright
        // background. With it on, both stay as they are.
        if (!pref.getBoolean(getString(R.string.turn_on_at_exit), false)) {

            if (pref.getBoolean("isFlashOn", false)) {

                // The flag is committed before the off call, and both off methods write false
                // again. The stored state ends up off even if the call fails.
                editor.putBoolean("isFlashOn", false).commit();

                if (getApiStatus()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        turnFlashLightOff();
                    }
                } else {
                    turnOffSimpleFlash();
                }
            }
            // Only the background, the flash lock, the field and the flag are reset here. The
            // system brightness value is not changed in this branch.
            if (pref.getBoolean("isBright", false)) {
                root.setBackground(getResources().getDrawable(R.drawable.background));
                flash.setClickable(true);
                isBright = false;
                editor.putBoolean("isBright", false).commit();
            }

        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        // Registration happens on every resume and is paired with the unregister calls in onStop.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TURN OFF");
        registerReceiver(broadcastReceiver, intentFilter);


        Log.d("OnResume: isFlashOn", String.valueOf(pref.getBoolean("isFlashOn", false)));
        Log.d("OnResume: isNotify", String.valueOf(pref.getBoolean("isNotify", false)));

        // Restores the icon from the stored flag. For example, with turn_on_at_exit on, onStop
        // cancels the notification and clears isNotify but leaves the torch lit, so coming back
        // finds isFlashOn true and isNotify false and posts it again.
        if (pref.getBoolean("isFlashOn", false)) {
            switch_light.setImageResource(R.drawable.on);

            if (!pref.getBoolean("isNotify", false)) {
                sendNotification();
            }

        } else {
            switch_light.setImageResource(R.drawable.off);
        }


        // Brightness is restored only when all three hold. Because of short-circuiting,
        // checkSystemWritePermission, which can open the settings screen, runs only when the flag
        // is set. In every other case the flag is cleared.
        if (pref.getBoolean("isBright", false)
                && checkSystemWritePermission()
                && pref.getBoolean(getString(R.string.turn_on_at_exit), false)) {

            Log.d(TAG, "onResume: isBright");
            checkBrightness();

        } else {
            editor.putBoolean("isBright", false).commit();
        }


        // isBright is true here only if checkBrightness just ran on this instance, and this block
        // writes 255 to the system setting again.
        if (isBright) {

            Log.d(TAG, "checkBrightness isBrightVar");

            switch_light.setImageResource(R.drawable.on);

            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 255);

            root.setBackgroundColor(getResources().getColor(R.color.white));
            flash.setClickable(false);
            isBright = true;
            mobile.setImageResource(R.drawable.mob_on);
            flash.setImageResource(R.drawable.torch_off);
            isFlashMode = false;

        }


        if (pref.getBoolean("isBright", false)) {
            switch_light.setImageResource(R.drawable.on);
        }

        super.onResume();
    }


    @Override
    protected void onStart() {
        // onStop releases the legacy camera, so it is opened again here before any tap. The
        // Camera2 manager is kept, so getLatestCamera returns early after the first call.
        super.onStart();
        if (getApiStatus()) {
            getLatestCamera();
        } else {
            getSimpleCamera();
        }
    }

    @Override
    protected void onStop() {
        Log.d("onStop: isFlashOn", String.valueOf(pref.getBoolean("isFlashOn", false)));

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        // Pairs with the battery receiver registration in onResume.
        unregisterReceiver(mBatInfoReceiver);


        // on stop release the camera
        if (mcamera != null) {
            // Releasing the legacy camera lets other apps open it. The null lets getSimpleCamera
            // reopen it in onStart.
            mcamera.release();
            mcamera = null;
        }


        // stops the notification
        if (pref.getBoolean("isNotify", false)) {
            notificationManager.cancel(NOTIFICATION_ID);
            // Clearing isNotify lets onResume post the notification again if the torch is still
            // on.
            editor.putBoolean("isNotify", false).commit();
        }


        // Same exit rule as onPause. Here the notification is also cancelled on both API paths.
        if (!pref.getBoolean(getString(R.string.turn_on_at_exit), false)) {

            if (pref.getBoolean("isFlashOn", false)) {

                editor.putBoolean("isFlashOn", false).commit();

                if (getApiStatus()) {

                    notificationManager.cancel(NOTIFICATION_ID);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        turnFlashLightOff();
                    }
                } else {
                    notificationManager.cancel(NOTIFICATION_ID);
                    turnOffSimpleFlash();
                }

            }
            if (pref.getBoolean("isBright", false)) {

                // Unlike onPause, the bright background is only reset when write-settings access
                // is granted.
                if (checkSystemWritePermission()) {

                    root.setBackground(getResources().getDrawable(R.drawable.background));
                    flash.setClickable(true);
                    editor.putBoolean("isBright", false).commit();

                }
            }
        }
        super.onStop();
    }


    /**
     * Returns false on every level below M. On M and up without access, it opens the
     * write-settings screen as a side effect before returning false.
     */
    private boolean checkSystemWritePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                openAndroidPermissionsMenu();
                return false;
            }
        }
        return false;
    }

    private void openAndroidPermissionsMenu() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app directly.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }


    private void sendNotification() {
        // A notification helper is created only when the show_status_bar option is on. isNotify
        // then records that it was posted, which onResume checks to avoid posting twice and onStop
        // checks before cancelling.
        if (pref.getBoolean(getString(R.string.show_status_bar), false)) {
            notificationHelper = new NotificationHelper(getApplicationContext(), "Flashlight", "Flashlight is ON");
            editor.putBoolean("isNotify", true).commit();
        }
    }

    /**
     * A static receiver, so it works on the activity through getInstance(), the most recently
     * constructed instance. Each branch turns the torch off only if isFlashOn is set, mirroring
     * the switch handler's off path, and then cancels the notification and clears isNotify.
     */
    public static class TurnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "Flashlight turned OFF.", Toast.LENGTH_SHORT).show();

            if (getInstance().getApiStatus()) {

                Log.d("isFlashOn", String.valueOf(getInstance().pref.getBoolean("isFlashOn", false)));

                if (getInstance().pref.getBoolean("isFlashOn", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getInstance().turnFlashLightOff();
                        getInstance().notificationManager.cancel(getInstance().NOTIFICATION_ID);
                        getInstance().editor.putBoolean("isNotify", false).commit();
                    }
                }
            } else {

                Log.d("isOldFlashOn", String.valueOf(getInstance().pref.getBoolean("isFlashOn", false)));

                if (getInstance().pref.getBoolean("isFlashOn", false)) {
                    getInstance().turnOffSimpleFlash();
                    getInstance().notificationManager.cancel(getInstance().NOTIFICATION_ID);
                    getInstance().editor.putBoolean("isNotify", false).commit();
                }
            }
        }
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // A missing level defaults to 0. The raw level is shown with a percent sign.
            int battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            battery_text.setText(battery + "%");

            // Buckets: 0–49 shows below_half, 50–74 half, 75–90 above_half, and anything else
            // full. For example, 80 gives above_half and 95 gives full.
            if (battery >= 0 && battery <= 49) {
                battery_level.setImageResource(R.drawable.below_half);
            } else if (battery >= 50 && battery <= 74) {
                battery_level.setImageResource(R.drawable.half);
            } else if (battery >= 75 && battery <= 90) {
                battery_level.setImageResource(R.drawable.above_half);
            } else {
                battery_level.setImageResource(R.drawable.full);
            }

        }
    };
}
