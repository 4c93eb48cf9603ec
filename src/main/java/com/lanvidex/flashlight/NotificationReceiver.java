package com.lanvidex.flashlight;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Toggles the torch on each broadcast, using the "isFlashOn" preference as the stored state; a new
 * instance per broadcast means camera fields never persist between taps, except the old API's
 * camera, which is static so that the tap turning the torch off reaches the one held since it
 * was turned on.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "FLASH: ";
    private Context context;
    private CameraManager mCameraManager;
    private String mCameraId;

    private static Camera mcamera;
    private Camera.Parameters fparams;

    private MediaPlayer mp3;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(final Context context, Intent intent) {

        this.context = context;
        pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        editor = pref.edit();

        // The image set below is handed to every widget at the end, together with the click
        // intent again, since a full update replaces what onUpdate set.
        RemoteViews widget = new RemoteViews(context.getPackageName(),R.layout.widget_layout);

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            // check camera permission
            if (!getPermissionStatus()) {
                Toast.makeText(context, "Please open Flashlight app to Grant Access.", Toast.LENGTH_LONG).show();
                // Nothing changes without CAMERA permission; it can only be granted from the app.
                return;
            }
        }
        else {
            noFlashLightError();
            return;
        }

        // create the flash instance on this device
        if (getApiStatus()) {
            getLatestCamera();
        } else {
            getSimpleCamera();
        }


        if (getApiStatus()) {
            // Latest flash control
            Log.d("isFlashOn", String.valueOf(pref.getBoolean("isFlashOn",false)));
            if (pref.getBoolean("isFlashOn", false)) {
                // turn off flash
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    turnFlashLightOff();
                    widget.setImageViewResource(R.id.widget_image,R.drawable.t_off);
                    Toast.makeText(context, "Flashlight turned OFF", Toast.LENGTH_SHORT).show();
                }
            } else {
                // turn on flash
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    turnFlashLightOn();
                    widget.setImageViewResource(R.id.widget_image,R.drawable.t_on);
                    Toast.makeText(context, "Flashlight turned ON", Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // Old method
            Log.d("isOldFlashOn", String.valueOf(pref.getBoolean("isFlashOn",false)));

            if (pref.getBoolean("isFlashOn", false)) {
                // turn off old flash
                turnOffSimpleFlash();
                widget.setImageViewResource(R.id.widget_image,R.drawable.t_off);
                Toast.makeText(context, "Flashlight turned OFF", Toast.LENGTH_SHORT).show();
            } else {
                // turn on old flash
                turnOnSimpleFlash();
                widget.setImageViewResource(R.id.widget_image,R.drawable.t_on);
                Toast.makeText(context, "Flashlight turned ON", Toast.LENGTH_SHORT).show();
            }
        }
        widget.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getBroadcast(context, 0, intent, 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), widget);
    }

    public void noFlashLightError() {
        Log.d(TAG, "noFlashLightError");
        // A toast, since the receiver's context is not an Activity and cannot show a dialog.
        Toast.makeText(context, "Sorry, your device doesn't support flash light!", Toast.LENGTH_LONG).show();
    }

    // permission check
    public boolean getPermissionStatus() {
        Log.d(TAG, "getPermissionStatus");
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    // API check
    public boolean getApiStatus() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    // ---------------- Latest Flash Section -----------

    private void getLatestCamera() {
        if (mCameraManager == null) {
            try {
                mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Assumes the first camera id has the flash; an empty list throws
                    // ArrayIndexOutOfBoundsException, caught by the outer RuntimeException
                    // handler, leaving mCameraId null.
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
        try {
            mCameraManager.setTorchMode(mCameraId, true);
            editor.putBoolean("isFlashOn",true).apply();
            if (pref.getBoolean(context.getString(R.string.switch_sound), false)) {
                playFlashSound();
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.d(TAG, " Error: " + e.getMessage());
        }
    }

    private void turnFlashLightOff() {
            editor.putBoolean("isFlashOn",false).apply();
        try {
            mCameraManager.setTorchMode(mCameraId, false);
            // Reads the key "Switch Sound" literally, while other paths use the
            // R.string.switch_sound resource; they agree only if that resource equals this text.
            if (pref.getBoolean("Switch Sound", false)) {
                playFlashSound();
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.d(TAG, " Error: " + e.getMessage());
        }
    }

    private void playFlashSound() {
        // Both branches load the same sound, so the "Turn on at exit" setting has no effect here.
        if (pref.getBoolean("Turn on at exit", false)) {
            mp3 = MediaPlayer.create(context, R.raw.tick);
        } else {
            mp3 = MediaPlayer.create(context, R.raw.tick);
        }
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer m) {
                // Releases the player when playback ends; the field still holds the released
                // instance.
                m.release();
            }
        });
        mp3.start();
    }

    // ---------------- Old Flash section -----------

    //old flash control method
    private void getSimpleCamera() {
        Log.d(TAG, "getSimpleCamera");
        if (mcamera == null) {
            try {
                // Opens the first back camera; fails with RuntimeException if it is busy or
                // missing, leaving mcamera null, and the toggle methods then do nothing.
                mcamera = Camera.open();
                fparams = mcamera.getParameters();
            } catch (RuntimeException e) {
                Log.e(TAG, " Camera Failed: " + e.getMessage());
            }
        }
    }

    //old flash on method
    private void turnOnSimpleFlash() {
        Log.d(TAG, "turnOnSimpleFlash");
        if (mcamera == null) {
            return;
        }
        if (pref.getBoolean(context.getString(R.string.switch_sound), false)) {
            playFlashSound();
        }
        fparams = mcamera.getParameters();
        fparams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mcamera.setParameters(fparams);
        // The legacy API needs preview running for torch mode to light on many devices.
        mcamera.startPreview();
        // commit() writes synchronously, unlike apply() on the newer path.
        editor.putBoolean("isFlashOn",true).commit();
    }

    // old flash off method
    private void turnOffSimpleFlash() {
        Log.d(TAG, "turnOffSimpleFlash");
        if (mcamera == null) {
            return;
        }
        if (pref.getBoolean(context.getString(R.string.switch_sound), false)) {
            playFlashSound();
        }
        fparams = mcamera.getParameters();
        fparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mcamera.setParameters(fparams);
        mcamera.stopPreview();
        // Released once the torch is off, so the next tap that turns it on opens it again.
        mcamera.release();
        mcamera = null;
        editor.putBoolean("isFlashOn",false).commit();

    }

}
