/*
 * Checks the home-screen widget by adding one through the shadow AppWidgetManager, tapping its
 * image, then reading the image the update put back. A normal tap toggles the torch, the
 * "isFlashOn" preference, the icon and a toast. Without camera permission or without the flash
 * feature, a tap only shows a toast and leaves the icon off. On level 22, a tap holds an old-API
 * Camera until the next tap releases it.
 */
package com.lanvidex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set by addWidget; tap() uses both, so addWidget must run first in each test.
     */
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    /** Adds a widget that, as on a device, is rebuilt from each update's RemoteViews. */
    private void addWidget(Application app) {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update replaces the widget's view, so views found before a tap are stale after it.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** Taps the widget and returns its image after the update. */
    private int tap() {
        // The click fires the widget's PendingIntent; idling the main looper lets the broadcast
        // and the widget update run.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_image).performClick();
        ShadowLooper.idleMainLooper();
        // Looked up again because the update built a new view.
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachTapTogglesTorchAndIcon() {
        Application app = Phone.withFlash(true);
        SharedPreferences pref = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        CameraManager camera = app.getSystemService(CameraManager.class);

        addWidget(app);

        assertEquals(R.drawable.t_on, tap());
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertTrue(pref.getBoolean("isFlashOn", false));
        assertEquals("Flashlight turned ON", ShadowToast.getTextOfLatestToast());

        assertEquals(R.drawable.t_off, tap());
        assertFalse(shadowOf(camera).getTorchMode("0"));
        assertFalse(pref.getBoolean("isFlashOn", true));
        assertEquals("Flashlight turned OFF", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a new widget and checks that only a toast with this text follows: no torch state, icon off. */
    private void assertTapOnlySays(Application app, String toast) {
        addWidget(app);

        assertEquals(R.drawable.t_off, tap());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Uses contains rather than getBoolean, so even a stored false would fail this check.
        assertFalse(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("isFlashOn"));
    }

    @Test
    public void tapWithoutCameraPermissionChangesNothing() {
        assertTapOnlySays(Phone.withFlash(false), "Please open Flashlight app to Grant Access.");
    }

    @Test
    public void tapWithoutFlashOnlySaysSo() {
        // Without Phone.withFlash, neither the flash nor the camera permission is set up, and the
        // expected toast shows that the missing flash is the one reported.
        assertTapOnlySays(RuntimeEnvironment.getApplication(), "Sorry, your device doesn't support flash light!");
    }

    @Test
    public void api22TapsHoldOldCameraUntilTurnedOff() {
        // Level 22 sends the tap down the Camera-API path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Application app = Phone.withFlash(true);

        addWidget(app);

        assertEquals(R.drawable.t_on, tap());
        // The tap's camera is expected in a static field of NotificationReceiver, so it outlives
        // the receiver call that opened it and the next tap can turn it off.
        Camera camera = ReflectionHelpers.getStaticField(NotificationReceiver.class, "mcamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        assertEquals(R.drawable.t_off, tap());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // The off tap both sets flash mode off and releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("isFlashOn", true));
    }
}
