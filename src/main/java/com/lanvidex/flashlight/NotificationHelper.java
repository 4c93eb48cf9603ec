/*
 * Builds and posts one flashlight notification when the object is constructed, and can later
 * remove it by its fixed id. The constructor calls displayNotification first. On API 26 and later,
 * that method registers a channel named and described with the given title and text. It then
 * builds a notification whose tap opens MainActivity and whose "TURN OFF" action sends a broadcast
 * with that action string. cancelNotification uses the stored context and NOTIFICATION_ID to
 * remove the posted notification.
 */
package com.lanvidex.flashlight;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts a flashlight notification as soon as it is constructed, on API 26 and above in the
 * channel "CID" that it creates first.
 */
public class NotificationHelper {

    private Context context;
    private static final String CHANNEL_ID = "Channel 1";

    /**
     * Static, so all instances share it; each method assigns it before using it.
     */
    private static NotificationManager manager;

    /**
     * Both notify and cancel use this fixed id, so posting again replaces the existing
     * notification instead of adding a second one.
     */
    final int NOTIFICATION_ID = 1001;
    private NotificationManagerCompat managerCompat;


    public NotificationHelper(Context context, String title, String desc) {
        displayNotification(context, title, desc);
        this.context = context;
    }

    private void displayNotification(Context context, String h, String b) {

        int requestCode = 0;
        // Channels exist only from API 26 (O); on older versions NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CID", "Ch Name", NotificationManager.IMPORTANCE_DEFAULT);

            // The title and text passed in become the channel's user-visible name and description,
            // replacing the placeholder name given above.
            channel.setName(h);
            channel.setDescription(b);
            channel.enableLights(true);
            //set LED color
            channel.setLightColor(0);
            manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT discards any earlier matching PendingIntent, so a new one is made
        // each time the notification is posted.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // This is an implicit broadcast that reaches only receivers registered for the "TURN OFF"
        // action.
        Intent turnSwitchOff = new Intent("TURN OFF");
        PendingIntent switchOff = PendingIntent.getBroadcast(context,
                requestCode,
                turnSwitchOff,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.torch);

        // The channel id "CID" matches the channel created above; the expanded InboxStyle view
        // shows fixed text whatever title and description are given.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CID")
                .setSmallIcon(R.drawable.torch)
                .setLargeIcon(bitmap)
                .setContentTitle(h)
                .setContentText(b)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle("Flashlight")
                        .addLine("Flashlight is ON")
                        .setSummaryText("Tap to close application"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .setGroupSummary(true)
                .setGroup("my_Group")
                .addAction(0, "TURN OFF", switchOff);

        managerCompat = NotificationManagerCompat.from(context);

        managerCompat.notify(NOTIFICATION_ID, builder.build());
    }

    void cancelNotification() {
        // Relies on context having been set by the constructor.
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }



}
