/*
 * Checks that the settings screen's Switch Sound row stores its toggle in the "Settings"
 * preferences and shows it, both straight away and in a screen built afresh. The two helpers find
 * the row and read its status text. The test clicks the row's check image once in each of two
 * activity instances, checking the stored value, the text and the image after each click.
 */
package com.lanvidex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    /** The Switch Sound row of a settings screen, after checking that all three rows are shown. */
    private static View switchSoundRow(AppSettingsActivity activity) {
        ListView list = activity.findViewById(R.id.settingMenuItems);
        assertEquals(3, list.getChildCount());
        // Index 1 is the middle of the three rows; the title check that follows catches a
        // reordered menu.
        View row = list.getChildAt(1);
        assertEquals("Switch Sound", ((TextView) row.findViewById(R.id.menu_text)).getText().toString());
        return row;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.menu_desc)).getText().toString();
    }

    @Test
    public void toggleIsStoredAndShownAfterReopening() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        View row = switchSoundRow(activity);
        assertEquals("Disabled", status(row));
        row.findViewById(R.id.checkBox).performClick();
        // The default is false, so this passes only once the click has written true.
        assertTrue(pref.getBoolean("Switch Sound", false));
        assertEquals("Enabled", status(row));
        assertEquals(R.drawable.selected,
                shadowOf(((ImageView) row.findViewById(R.id.checkBox)).getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // A second activity over the same preferences starts at Enabled, so the status comes from
        // storage, not from the first instance.
        View reopened = switchSoundRow(Robolectric.buildActivity(AppSettingsActivity.class).setup().get());
        assertEquals("Enabled", status(reopened));
        reopened.findViewById(R.id.checkBox).performClick();
        // The default is true, so this fails if the key was removed rather than written as false.
        assertFalse(pref.getBoolean("Switch Sound", true));
        assertEquals("Disabled", status(reopened));
    }
}
