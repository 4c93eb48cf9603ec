/*
 * Drives MainActivity under Robolectric and checks what it does to the camera torch, the old
 * Camera API on level 22, screen brightness, the battery display, notifications, menus and stored
 * settings. Most tests set the device up through launch(), which calls Phone.withFlash(true)
 * before setup() runs the activity's creation. State is read back from shadow system services and
 * from the "Settings" preferences, where the activity is expected to keep isFlashOn, isBright and
 * isNotify in step with the screen. The media player listener installed in setUp counts sounds for
 * the switch tests.
 */
package com.lanvidex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences pref;
    /**
     * Number of MediaPlayer instances created in this test; each switch tap with sound on is
     * expected to create one.
     */
    private int soundsPlayed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The listener runs on each MediaPlayer creation, so soundsPlayed counts players made, not
        // playback finished.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> soundsPlayed++);
    }

    /**
     * Phone.withFlash(true) must come before setup(), since the flash and permission checks happen
     * during setup, as the dialog and permission tests show.
     */
    private ActivityController<MainActivity> launch() {
        Phone.withFlash(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static int drawableOf(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private boolean torchOn() {
        // Camera "0" is the only camera Phone.withFlash adds, so its torch mode is the app's
        // torch.
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private int brightness() {
        // The -1 default comes back when the setting was never written, as the write-permission
        // test relies on.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void launchShowsMainScreenWithBatteryInToolbar() {
        MainActivity activity = launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.findViewById(R.id.battery_percent));
        assertNotNull(toolbar.findViewById(R.id.battery_level));
        assertEquals(R.drawable.off, drawableOf(activity, R.id.switch_light));
        assertEquals(R.drawable.torch_on, drawableOf(activity, R.id.flash));
        assertEquals(R.drawable.mob_off, drawableOf(activity, R.id.mobile));
        // With the camera already granted, the launch asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void launchWithoutCameraPermissionRequestsItAndReportsDenial() {
        Phone.withFlash(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 1001 is the request code the activity is expected to use for the camera request.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        assertEquals(camera[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand, since Robolectric shows no permission dialog to answer.
        activity.onRequestPermissionsResult(1001, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied for Camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceWithoutFlashShowsErrorWhoseOkClosesTheApp() {
        // Phone.withFlash is not called here, so no flash feature is declared and the activity
        // should open the error dialog at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sorry, your device doesn't support flash light!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchTogglesTorchWithSoundAndLocksScreenMode() {
        // commit writes synchronously, so the value is stored before the activity reads its
        // settings at launch.
        pref.edit().putBoolean("Switch Sound", true).commit();
        MainActivity activity = launch().get();
        View switchLight = activity.findViewById(R.id.switch_light);

        switchLight.performClick();
        assertTrue(torchOn());
        assertTrue(pref.getBoolean("isFlashOn", false));
        assertEquals(R.drawable.on, drawableOf(activity, R.id.switch_light));
        // While the torch is on, the screen-mode button stops taking clicks; it takes them again
        // once the torch goes off.
        assertFalse(activity.findViewById(R.id.mobile).isClickable());
        // One tap gives one MediaPlayer, because "Switch Sound" was set to true before launch.
        assertEquals(1, soundsPlayed);
        // "Show Status Bar" is off, so nothing is posted.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        switchLight.performClick();
        assertFalse(torchOn());
        assertFalse(pref.getBoolean("isFlashOn", true));
        assertEquals(R.drawable.off, drawableOf(activity, R.id.switch_light));
        assertTrue(activity.findViewById(R.id.mobile).isClickable());
        assertEquals(2, soundsPlayed);

        // The camera it switched on goes away: the next tap still turns the switch off.
        switchLight.performClick();
        // The camera is removed only after the switch-on tap, so the activity's state says on when
        // the next tap can no longer reach camera "0".
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        switchLight.performClick();
        assertFalse(pref.getBoolean("isFlashOn", true));
        assertEquals(R.drawable.off, drawableOf(activity, R.id.switch_light));
    }

    @Test
    public void api22SwitchUsesOldCameraApi() {
        // Level 22 is below 23, the level that added CameraManager.setTorchMode, so the activity
        // is expected to take its Camera-API path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        MainActivity activity = launch().get();
        View switchLight = activity.findViewById(R.id.switch_light);

        switchLight.performClick();
        // Reads the activity's private "mcamera" field by reflection; renaming that field breaks
        // this test.
        Camera camera = ReflectionHelpers.getField(activity, "mcamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // On the old API, the torch flash mode is expected together with a running preview.
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(pref.getBoolean("isFlashOn", false));
        assertEquals(R.drawable.on, drawableOf(activity, R.id.switch_light));

        switchLight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(pref.getBoolean("isFlashOn", true));
    }

    @Test
    public void screenModeTurnsFullBrightnessOnAndOff() {
        MainActivity activity = launch().get();
        // Tapping the phone icon selects screen mode: its icon turns on and the torch icon turns
        // off.
        activity.findViewById(R.id.mobile).performClick();
        assertEquals(R.drawable.mob_on, drawableOf(activity, R.id.mobile));
        assertEquals(R.drawable.torch_off, drawableOf(activity, R.id.flash));
        View root = activity.findViewById(R.id.root);

        activity.findViewById(R.id.switch_light).performClick();
        // 255 is the top of the SCREEN_BRIGHTNESS range, and manual mode keeps automatic
        // brightness from overriding it.
        assertEquals(255, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // The window's own brightness of 1.0 is full brightness for this screen, separate from the
        // system setting.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // 0xFFFFFFFF is opaque white in ARGB.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getBackground()).getColor());
        assertFalse(activity.findViewById(R.id.flash).isClickable());
        assertTrue(pref.getBoolean("isBright", false));

        activity.findViewById(R.id.switch_light).performClick();
        // Turning screen mode off writes 1 to the system setting and restores the background
        // drawable.
        assertEquals(1, brightness());
        assertEquals(R.drawable.background, shadowOf(root.getBackground()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.flash).isClickable());
        assertFalse(pref.getBoolean("isBright", true));
    }

    @Test
    public void screenModeWithoutWriteSettingsOpensPermissionScreen() {
        MainActivity activity = launch().get();
        // MODE_ERRORED for OP_WRITE_SETTINGS makes Settings.System.canWrite false, so the activity
        // may not write brightness.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.findViewById(R.id.mobile).performClick();

        activity.findViewById(R.id.switch_light).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        // The package URI opens the permission screen for this app.
        assertEquals(Uri.parse("package:com.lanvidex.flashlight"), opened.getData());
        // Still -1: nothing was written, and isBright stays unset.
        assertEquals(-1, brightness());
        assertFalse(pref.getBoolean("isBright", false));
    }

    @Test
    public void batteryBroadcastShowsLevelAndBand() {
        MainActivity activity = launch().get();
        // Each pair is a level and the icon expected for it, chosen on both sides of each band
        // edge: 49 and 50 split below_half from half, 74 and 75 split half from above_half, and 90
        // and 91 split above_half from full.
        int[][] levelAndIcon = {{49, R.drawable.below_half}, {50, R.drawable.half}, {74, R.drawable.half},
                {75, R.drawable.above_half}, {90, R.drawable.above_half}, {91, R.drawable.full}};

        for (int[] band : levelAndIcon) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, band[0]));
            // Broadcast delivery waits for the main looper, so it is idled before each read.
            ShadowLooper.idleMainLooper();
            assertEquals(band[0] + "%", ((TextView) activity.findViewById(R.id.battery_percent)).getText().toString());
            assertEquals(band[1], drawableOf(activity, R.id.battery_level));
        }
    }

    @Test
    public void leavingTurnsTorchAndScreenModeOff() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.switch_light).performClick();
        // Pausing alone is expected to turn the torch off and record isFlashOn as false.
        controller.pause();
        assertFalse(torchOn());
        assertFalse(pref.getBoolean("isFlashOn", true));

        controller.resume();
        // After resume, the same activity is put in screen mode and switched on, so the second
        // pause checks how screen mode is taken down.
        activity.findViewById(R.id.mobile).performClick();
        activity.findViewById(R.id.switch_light).performClick();
        controller.pause();
        assertEquals(R.drawable.background, shadowOf(activity.findViewById(R.id.root).getBackground()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.flash).isClickable());
        assertFalse(pref.getBoolean("isBright", true));
    }

    @Test
    public void turnOnAtExitKeepsTorchOnThroughRestart() {
        // With "Turn on at exit" set, the torch is expected to survive pause, stop, restart, start
        // and resume, and the switch is expected to show on afterwards.
        pref.edit().putBoolean("Turn on at exit", true).commit();
        ActivityController<MainActivity> controller = launch();
        controller.get().findViewById(R.id.switch_light).performClick();

        controller.pause().stop().restart().start().resume();
        assertTrue(torchOn());
        assertTrue(pref.getBoolean("isFlashOn", false));
        assertEquals(R.drawable.on, drawableOf(controller.get(), R.id.switch_light));
    }

    @Test
    public void statusBarNotificationTurnsTorchOffAndOpensApp() throws Exception {
        // "Show Status Bar" is set before launch so that the switch-on tap posts a notification.
        pref.edit().putBoolean("Show Status Bar", true).commit();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.switch_light).performClick();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // 1001 is the id the notification is expected under.
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals("Flashlight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Flashlight is ON", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("TURN OFF", notification.actions[0].title);
        assertTrue(pref.getBoolean("isNotify", false));

        // Sends the TURN OFF action's PendingIntent; idling delivers it, and it must turn the
        // torch off, cancel the notification and clear isNotify.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(torchOn());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(pref.getBoolean("isNotify", true));

        // Building a NotificationHelper posts a notification at once, as the count of one shows;
        // cancelNotification then removes it.
        NotificationHelper helper = new NotificationHelper(app, "Flashlight", "Flashlight is ON");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        helper.cancelNotification();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void menuOpensEachScreenAndRateUsFallsBackToWeb() throws Exception {
        MainActivity activity = launch().get();

        // Each menu item is expected to start one activity, read back with getNextStartedActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(AppSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about_us);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About_Us.class.getName(), about.getComponent().getClassName());
        // The About screen is built from the captured intent to check that it shows the about_text
        // string.
        About_Us aboutUs = Robolectric.buildActivity(About_Us.class, about).setup().get();
        assertEquals(app.getString(R.string.about_text),
                ((TextView) aboutUs.findViewById(R.id.about_text)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadPage.class.getName(), privacy.getComponent().getClassName());
        // Building LoadPage from the captured intent checks that the menu passes "privacy" as the
        // URL extra, since the loaded URL is built from it.
        LoadPage page = Robolectric.buildActivity(LoadPage.class, privacy).setup().get();
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // The asset must exist and mention the camera.
        try (InputStream html = page.getAssets().open("privacy.html")) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("camera"));
        }

        // Without activity checking, the first tap starts the market URI even though nothing
        // handles it.
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        assertEquals(Uri.parse("market://details?id=com.lanvidex.flashlight"),
                shadowOf(activity).getNextStartedActivity().getData());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.lanvidex.flashlight"));
        // A made-up browser entry, so that the web URL resolves.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent
        // that nothing resolves, so the market URI now fails and the activity is expected to fall
        // back to the web URL.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
