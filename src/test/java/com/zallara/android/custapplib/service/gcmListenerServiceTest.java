/*
 * Exercises the push-message service under Robolectric. The push helper saves a customer name,
 * starts the service with a message extra and returns the single notification it posted. The tests
 * then check four things: the title built from that name, the text left after any leading booking
 * and vehicle ids, the tap intent to the booking map screen, and the raw message stored in the
 * local notifications table. A message without those two ids is shown whole and opens no booking.
 */
package com.zallara.android.custapplib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.zallara.android.custapplib.ui.MapBookingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class gcmListenerServiceTest extends AppTest {

    /** Delivers a push the way Google's service does: the message in the starting intent's extras. */
    private Notification push(String message) {
        // The notification title is built from this preference, so it must be written before the
        // service starts; commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("customer", "Acme Tech").commit();
        Intent intent = new Intent(context, gcmListenerService.class).putExtra("message", message);
        // startCommand(0, 1) runs the start command with flags 0 and start id 1. The notifications
        // are read straight after this returns, so the test relies on the service posting during
        // this call.
        Robolectric.buildService(gcmListenerService.class, intent).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Every push expects exactly one notification. When the first test pushes a second
        // message, this also shows that the new alert replaced the earlier one rather than adding
        // another.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void bookingMessageIsNotifiedOpensTheBookingAndIsStored() {
        // The text is everything after the second colon, so the time keeps its own colon:
        // "B7:V12:Driver arriving at 18:45" gives booking "B7", vehicle "V12" and text "Driver
        // arriving at 18:45".
        Notification n = push("B7:V12:Driver arriving at 18:45");
        assertEquals("Acme Tech Alert", text(n, Notification.EXTRA_TITLE));
        assertEquals("Driver arriving at 18:45", text(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MapBookingScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("B7", open.getStringExtra("bookingid"));
        assertEquals("V12", open.getStringExtra("vehicleid"));

        // The stored row keeps the raw message with its ids, not the shortened text that the
        // notification shows.
        try (Cursor c = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite")
                .rawQuery("select message from notifications", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("B7:V12:Driver arriving at 18:45", c.getString(0));
        }

        // a second alert before a tap replaces the first, and its tap opens the second booking
        n = push("B8:V14:Cab re-allotted");
        assertEquals("Cab re-allotted", text(n, Notification.EXTRA_TEXT));
        open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("B8", open.getStringExtra("bookingid"));
        assertEquals("V14", open.getStringExtra("vehicleid"));
    }

    @Test
    public void messageWithoutIdsIsShownWholeAndOpensNoBooking() {
        Notification n = push("Office closed on Monday, no trips");
        assertEquals("Office closed on Monday, no trips", text(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // With no ids the extras are still present as empty strings, not missing, so the opened
        // screen reads "" for both.
        assertEquals("", open.getStringExtra("bookingid"));
        assertEquals("", open.getStringExtra("vehicleid"));
    }
}
