/*
 * Handles each incoming push message by first posting a notification that opens the booking map
 * screen, then storing the message with a timestamp in the local notifications table.
 * sendNotification splits messages shaped booking:vehicle:text into ids, which go to the screen as
 * intent extras, and the text that is shown. A message without a colon keeps both ids empty and is
 * shown whole. Because the notification is posted first, it still appears when the database write
 * fails, and that failure is only logged together with the message.
 */
package com.zallara.android.custapplib.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.zallara.android.custapplib.ui.MapBookingScreen;
import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class gcmListenerService extends GcmListenerService {

    private static final String TAG = "gcmListenerService";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        sendNotification(message);
        try
        {
            DbHelper dbh = new DbHelper(getApplicationContext());
            AppConfig config = AppConfig.getInstance(getApplicationContext());
            Date date = new Date();
            // Timestamp as year-month-day and hours:minutes:seconds on a 24-hour clock, in the
            // device's default time zone.
            SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateTime = sdfDate1.format(date);
            dbh.strVendPath = config.getPath();
            // The database file is customerapp.sqlite inside the configured path, which is also
            // given to the helper first.
            SQLiteDatabase sdb = dbh.openFutureDataBase(config.getPath() + "customerapp.sqlite");

            // With no column list, the insert needs the notifications table to have exactly two
            // columns, time first and then message.
            String query = "insert into notifications values(?,?)";
            sdb.execSQL(query, new Object[]{dateTime, message});
            sdb.close();
        }
        catch ( Exception e)
        {
            String s = e.toString() + message;
            Log.e(TAG, s);
        }

    }

    private void sendNotification(String message) {

        AppConfig config = AppConfig.getInstance(getApplicationContext());
        String bookingid = "";
        String vehicleid = "";
        try
        {
            // Example: "B12:V7:Driver arrived" gives bookingid B12, vehicleid V7 and text "Driver
            // arrived"; the limit of 3 keeps later colons in the text, so "B12:V7:ETA 10:30" shows
            // "ETA 10:30". With exactly one colon there is no third part, so the index throws
            // after both ids are set and the full message stays as the text.
            String[] splitString = message.split(":");
            if (splitString.length > 1) {
                bookingid = message.split(":")[0];
                vehicleid = message.split(":")[1];
                message = message.split(":", 3)[2];
            }
        }
        catch ( Exception e)
        {

        }

        Intent intent = new Intent(this, MapBookingScreen.class);
        intent.putExtra("bookingid", bookingid);
        intent.putExtra("vehicleid", vehicleid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0: every notification shares one PendingIntent slot, which FLAG_UPDATE_CURRENT
        // fills with the newest message's extras; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Drawable drawableTop = getApplicationContext().getResources().getDrawable(R.drawable.logo);
        // The cast expects the logo resource to be a bitmap image; its bitmap becomes the large
        // icon.
        Bitmap bitmap = ((BitmapDrawable) drawableTop).getBitmap();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(bitmap)
                .setContentTitle(config.getCustomer() + " Alert")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 means each new notification replaces the one before it rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
