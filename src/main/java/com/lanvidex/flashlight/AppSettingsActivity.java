/*
 * Builds the settings screen. It opens the private "Settings" preferences and turns each label in
 * the settText string array into a DataProvider row, whose status reads enabled or disabled from
 * the preference stored under that label. It shows the rows through a CustomAdapter. The activity
 * and adapter share one listItems list, so rows appended here appear in the view once the adapter
 * is notified. The up arrow in the action bar closes the screen.
 */
package com.lanvidex.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsActivity extends AppCompatActivity {

    SharedPreferences.Editor editor;
    SharedPreferences pref;

    private ListView settingMenuItems;
    private List<DataProvider> listItems = new ArrayList<>();
    CustomAdapter adapter;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Settings");

        pref = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        editor = pref.edit();

        // A missing isFlashOn key also reads false here, so after this block the key is always
        // stored, and the commit is synchronous.
        if (!pref.getBoolean("isFlashOn", false)) {
            Log.d("Settings: isFlashOn", String.valueOf(pref.getBoolean("isFlashOn", false)));
            editor.putBoolean("isFlashOn", false).commit();
        }

        this.settingMenuItems = findViewById(R.id.settingMenuItems);
        // The adapter must exist before updateItemsList runs, because that method calls
        // notifyDataSetChanged on it.
        this.adapter = new CustomAdapter(this, listItems);
        updateItemsList();
        this.settingMenuItems.setAdapter(adapter);
        this.settingMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap only logs its status text; toggling is handled by the checkbox image
                // listener in CustomAdapter.
                String textClicked = listItems.get(position).getText_desc();
                Log.d("Settings: ", textClicked);
            }
        });
    }

    /**
     * Appends, never clears: calling this twice would duplicate every row. Each row starts from
     * its stored preference, since its label decides which way CustomAdapter toggles it.
     */
    private void updateItemsList() {
        String[] itemsText = this.getResources().getStringArray(R.array.settText);
        String status;
        for (int i = 0; i < getResources().getStringArray(R.array.settText).length; i++) {
            // A label with no stored value defaults to false and shows the disabled string.
            status = getString(pref.getBoolean(itemsText[i], false) ? R.string.enabled : R.string.disabled);
            listItems.add(new DataProvider(itemsText[i], status));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
