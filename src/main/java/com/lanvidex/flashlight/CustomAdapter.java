/*
 * Draws each DataProvider row into menu_row_item with its label, status text and checkbox image,
 * and turns taps on that image into stored settings. The list is the same one the settings
 * activity fills, and the adapter reads it directly for count, items and views. Displayed state is
 * rebuilt from the "Settings" preferences on every getView. Taps decide their direction from the
 * row's status text, then update the image, the text, the model and the preference together so
 * these stay in step. Only rows whose label matches show_status_bar, switch_sound or
 * turn_on_at_exit react to taps.
 */
package com.lanvidex.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<DataProvider> {

    private Context context;
    private List<DataProvider> listItem;
    /**
     * Field initializers run after the ArrayAdapter constructor returns, so getContext already
     * yields the context passed to super here.
     */
    SharedPreferences pref = this.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    public CustomAdapter(Context context, List<DataProvider> listItems) {
        super(context, R.layout.menu_row_item, listItems);
        this.context = context;
        this.listItem = listItems;
    }

    /**
     * Holds a row's child views, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView menu_text;
        TextView menu_desc;
        ImageView chkBoxImg;
    }

    public void onClick(View view) {
        int position = (Integer) view.getTag();
        DataProvider dataProvider = getItem(position);
        if (view.getId() == R.id.checkBox) {
            if (dataProvider.getText_desc().equals(this.context.getString(R.string.disabled))) {
                dataProvider.setText_desc(this.context.getString(R.string.enabled));
            } else {
                dataProvider.setText_desc(this.context.getString(R.string.disabled));
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder finalHolder;
        if (convertView == null) {
            finalHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the layout's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.menu_row_item, null);

            finalHolder.menu_text = convertView.findViewById(R.id.menu_text);
            finalHolder.menu_desc = convertView.findViewById(R.id.menu_desc);
            finalHolder.chkBoxImg = convertView.findViewById(R.id.checkBox);
            convertView.setTag(finalHolder);
        } else {
            finalHolder = (ViewHolder) convertView.getTag();
        }

        // The status text set here is always replaced below by the preference-based state.
        finalHolder.menu_text.setText(listItem.get(position).getText_name());
        finalHolder.menu_desc.setText(listItem.get(position).getText_desc());

        // Any recycled row is reset here. Only the show_status_bar row with its preference true
        // gets the selected image and enabled text; every other row falls to unselected and
        // disabled before the next block can raise it.
        if ((pref.getBoolean(context.getString(R.string.show_status_bar), false)) && (listItem.get(position).getText_name().equals(context.getString(R.string.show_status_bar)))) {
            Log.d("Pref: ", context.getString(R.string.show_status_bar) + " is : " + pref.getBoolean(context.getString(R.string.show_status_bar), false));
            finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
            finalHolder.menu_desc.setText(context.getString(R.string.enabled));
        } else {
            Log.d("Pref: ", context.getString(R.string.show_status_bar) + " is : " + pref.getBoolean(context.getString(R.string.show_status_bar), false));
            finalHolder.chkBoxImg.setImageResource(R.drawable.unselected);
            finalHolder.menu_desc.setText(context.getString(R.string.disabled));
        }
        // Raises switch_sound or turn_on_at_exit rows whose preference is true. For example, a
        // switch_sound row with the preference true is first set to unselected by the else above,
        // then here to selected and enabled. Other rows keep what the first block set.
        if ((pref.getBoolean(context.getString(R.string.switch_sound), false)) && (listItem.get(position).getText_name().equals(context.getString(R.string.switch_sound)))) {
            Log.d("Pref: ", context.getString(R.string.switch_sound) + " is : " + pref.getBoolean(context.getString(R.string.switch_sound), false));
            finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
            finalHolder.menu_desc.setText(context.getString(R.string.enabled));
        } else if ((pref.getBoolean(context.getString(R.string.turn_on_at_exit), false)) && (listItem.get(position).getText_name().equals(context.getString(R.string.turn_on_at_exit)))) {
            Log.d("Pref: ", context.getString(R.string.turn_on_at_exit) + " is : " + pref.getBoolean(context.getString(R.string.turn_on_at_exit), false));
            finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
            finalHolder.menu_desc.setText(context.getString(R.string.enabled));
        }

        // The listener is replaced on every bind so the captured position and holder belong to the
        // row now shown in this view.
        finalHolder.chkBoxImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.checkBox) {
                    // Direction comes from the model's status text, not the preference. A
                    // show_status_bar row reading disabled becomes selected, enabled in the model
                    // and true in the store; a row reading enabled goes the reverse way.
                    if (listItem.get(position).getText_desc().equals(context.getString(R.string.disabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.show_status_bar))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
                        finalHolder.menu_desc.setText(context.getString(R.string.enabled));
                        listItem.get(position).setText_desc(context.getString(R.string.enabled));
                        // commit writes synchronously, so the value is persisted before the click
                        // handler returns.
                        editor.putBoolean(context.getString(R.string.show_status_bar), true).commit();
                    } else if (listItem.get(position).getText_desc().equals(context.getString(R.string.enabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.show_status_bar))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.unselected);
                        finalHolder.menu_desc.setText(context.getString(R.string.disabled));
                        listItem.get(position).setText_desc(context.getString(R.string.disabled));
                        editor.putBoolean(context.getString(R.string.show_status_bar), false).commit();
                    }
                    // Same toggle; the label test limits this chain to the row named switch_sound.
                    if (listItem.get(position).getText_desc().equals(context.getString(R.string.disabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.switch_sound))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
                        finalHolder.menu_desc.setText(context.getString(R.string.enabled));
                        listItem.get(position).setText_desc(context.getString(R.string.enabled));
                        editor.putBoolean(context.getString(R.string.switch_sound), true).commit();
                    } else if (listItem.get(position).getText_desc().equals(context.getString(R.string.enabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.switch_sound))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.unselected);
                        finalHolder.menu_desc.setText(context.getString(R.string.disabled));
                        listItem.get(position).setText_desc(context.getString(R.string.disabled));
                        editor.putBoolean(context.getString(R.string.switch_sound), false).commit();
                    }
                    // Same toggle for the turn_on_at_exit row, stored with that label's string as
                    // the key.
                    if (listItem.get(position).getText_desc().equals(context.getString(R.string.disabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.turn_on_at_exit))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.selected);
                        finalHolder.menu_desc.setText(context.getString(R.string.enabled));
                        listItem.get(position).setText_desc(context.getString(R.string.enabled));
                        editor.putBoolean(context.getString(R.string.turn_on_at_exit), true).commit();
                    } else if (listItem.get(position).getText_desc().equals(context.getString(R.string.enabled)) && listItem.get(position).getText_name().equals(context.getString(R.string.turn_on_at_exit))) {
                        finalHolder.chkBoxImg.setImageResource(R.drawable.unselected);
                        finalHolder.menu_desc.setText(context.getString(R.string.disabled));
                        listItem.get(position).setText_desc(context.getString(R.string.disabled));
                        editor.putBoolean(context.getString(R.string.turn_on_at_exit), false).commit();
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Count and items read the shared list directly, so rows added by the activity are counted
     * once it calls notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public DataProvider getItem(int position) {
        return listItem.get(position);
    }

    /**
     * Row ids are just positions, so they are not stable when rows are inserted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
