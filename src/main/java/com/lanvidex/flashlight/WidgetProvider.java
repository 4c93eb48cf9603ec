/*
 * Gives each placed widget a click action that broadcasts to NotificationReceiver. For every id it
 * receives, onUpdate builds a fresh RemoteViews and pushes it to that widget.
 */
package com.lanvidex.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    SharedPreferences pref;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds)
        {
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction("COM_FLASHLIGHT");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetId);

            // Request code 0 and the same explicit intent are used for every widget, and
            // PendingIntent matching ignores extras. So all widgets share one PendingIntent, which
            // keeps the extras from when it was first created.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent,0);

            RemoteViews widget = new RemoteViews(context.getPackageName(),R.layout.widget_layout);

            widget.setOnClickPendingIntent(R.id.widget_image,pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId,widget);
        }
    }


}
