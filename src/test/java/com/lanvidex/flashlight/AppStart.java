/*
 * Starts whatever activity the manifest marks as launcher, on a phone set up by Phone.withFlash,
 * then prints what its main screen shows. Phone.withFlash must run before setup() so the flash
 * feature, camera "0" and the camera grant exist when the activity is created. A battery broadcast
 * at level 80 is delivered by idling the main looper. Then the switch, mode and battery images,
 * the battery text and each toolbar menu title are printed by name.
 */
package com.lanvidex.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: launches the manifest's launcher activity on a phone with a camera
 * flash and prints what its main screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Phone.withFlash(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // The broadcast is only queued; idling runs its receiver before the battery views are
        // read.
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Switch: " + drawableName(activity, R.id.switch_light)
                + ", mode: " + drawableName(activity, R.id.flash) + " / " + drawableName(activity, R.id.mobile));
        System.out.println("Battery: " + ((TextView) activity.findViewById(R.id.battery_percent)).getText()
                + " (" + drawableName(activity, R.id.battery_level) + ")");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder titles = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            titles.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(titles);
    }

    private static String drawableName(Activity activity, int viewId) {
        ImageView view = activity.findViewById(viewId);
        // Maps the drawable back to the resource id it was loaded from, then to an entry name such
        // as "off".
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
