/*
 * Drives the service-booking activity through its date step, time step and confirm dialog, then
 * checks the fields the server received, the row written to the phone's database, and the message
 * that ends each booking. The helpers build the launch intent, press the order button to move
 * between steps and confirm the booking. Each test works against the shared test server and app
 * context from the base class. The tests cover a successful booking, the error and SMS paths when
 * sending fails, the 15-day date limit, and the office-hours and lead-time rules for the pickup
 * time.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.DatePicker;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceOrderFormTest extends AppTest {

    /**
     * Text the form shows when a pickup time breaks the hours rule. The tests below show that
     * 09:59 and 18:00 get it, that 10:00 and 17:59 do not, and that a slot under 19 hours away
     * gets it.
     */
    private static final String REFUSED = "Advance bookings has to be atleast 24hrs in advance and during office hours";

    /**
     * Launches the form with a full set of customer and location extras. Each name passed in is
     * removed from the intent, so a test can check how the form copes when that value is absent.
     */
    private ServiceOrderForm open(String... without) {
        Intent order = new Intent(context, ServiceOrderForm.class)
                .putExtra("name", "Anita Rao").putExtra("phoneno", "9123456780")
                .putExtra("FullAddress", "Whitefield").putExtra("postalcode", "Whitefield")
                .putExtra("latitude", "12.97").putExtra("longitude", "77.75")
                .putExtra("City", "").putExtra("Country", "IN").putExtra("cartype", "SUV");
        // Removing an extra only drops its key. Passing "latitude" makes the form read no latitude
        // at all, not an empty string.
        for (String extra : without) order.removeExtra(extra);
        return Robolectric.buildActivity(ServiceOrderForm.class, order).setup().get();
    }

    /**
     * Gives today plus the given number of days at the given hour and minute. Seconds stay at
     * their current value, so tests compare times only to the minute.
     */
    private static Calendar inDays(int days, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    /**
     * Each press of the order button moves the form on one step or raises an alert. The text of
     * the latest alert is returned, so a refused step can be checked by its message.
     */
    private static String next(ServiceOrderForm form) {
        form.findViewById(R.id.orderbutton).performClick();
        return alertMessage();
    }

    /**
     * The form is on the time step when the time view is showing and the date picker is not. Tests
     * use this to tell whether a date was accepted or rejected.
     */
    private static boolean timeStep(ServiceOrderForm form) {
        return form.findViewById(R.id.time).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.dtPicker).getVisibility() != View.VISIBLE;
    }

    /** Date and time steps, Proceed; returns the message that ends the booking. */
    private static String book(ServiceOrderForm form, Calendar at) {
        // The first press leaves the date step. The second leaves the time step and has to open
        // the verification dialog, or the booking never reaches the confirm button.
        pick(form, at);
        next(form);
        assertTrue(next(form).startsWith("Please verify the details"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing Proceed shows a progress dialog while the booking is sent. The wait ends only
        // on a dialog that is neither the confirm dialog nor that progress dialog, which is the
        // result message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alertMessage();
    }

    @Test
    public void serviceBookingIsSentAndStored() {
        // Eleven thirty, two days ahead, is inside office hours and more than 19 hours away, so
        // the time step accepts it.
        Calendar at = inDays(2, 11, 30);
        String message = book(open(), at);
        assertTrue(message, message.startsWith("Booking ID(s): GLAAnita"));

        // Seconds are written as a literal 00, which matches the minute-precision time the form
        // sends and stores.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(at.getTime());
        Map<String, String> sent = server.bookings().get(server.bookings().size() - 1);
        assertEquals("Anita Rao", sent.get("Name"));
        assertEquals(dateTime, sent.get("Date_Time"));
        assertEquals("Whitefield", sent.get("PickupArea"));
        SQLiteDatabase db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
        Cursor row = db.rawQuery("select bookingid, pickuparea from bookings where traveldate = ?", new String[] {dateTime});
        assertTrue(row.moveToFirst());
        // The locally stored booking id is the sent jobid with spaces in it. Removing the spaces
        // must give the same value.
        assertEquals(sent.get("jobid"), row.getString(0).replace(" ", ""));
        assertEquals("Whitefield", row.getString(1));
        db.close();

        // without coordinates or a full address the booking still goes out with the rest
        String again = book(open("latitude", "longitude", "FullAddress"), inDays(3, 11, 30));
        assertTrue(again, again.startsWith("Booking ID(s): GLAAnita"));
        sent = server.bookings().get(server.bookings().size() - 1);
        // A missing latitude is sent as "0.0", and with no full address the Address field still
        // carries Whitefield, the value also given as postalcode.
        assertEquals(List.of("0.0", "Whitefield", "SUV"), List.of(sent.get("loc_lat"), sent.get("Address"), sent.get("Taxi_Type")));
    }

    @Test
    public void aBookingThatCannotBeSentSaysSo() {
        // the booking service down, then the tracking server down with no booking service
        String[][] down = {{"http://localhost:1/", server.url()}, {"", "http://localhost:1/"}};
        for (String[] setting : down) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingurl", setting[0]).putString("server", setting[1]).commit();
            String message = book(open(), inDays(2, 11, 30));
            assertTrue(message, message.startsWith("Error sending the booking"));
        }
        // With no active network info, the form treats the phone as offline and offers SMS instead
        // of sending.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Calendar at = inDays(2, 11, 30);
        assertEquals("Cannot detect Data Connection, do you want to send via SMS?", book(open(), at));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The SMS separates its fields with square brackets. The pickup date appears as one such
        // field in dd-MM-yyyy form.
        assertTrue(sms, sms.contains("[" + new SimpleDateFormat("dd-MM-yyyy").format(at.getTime()) + "["));
    }

    @Test
    public void pickupDateIsAtMostFifteenDaysAhead() {
        ServiceOrderForm form = open();
        DatePicker date = form.findViewById(R.id.dtPicker);
        // The callback writes the year, month and day it receives into the form's min fields. This
        // lets the base-class check move the form's lower date limit.
        assertLaterDatesMoveToNextMonth(date, day -> {
            form.minYear = day[0];
            form.minMonth = day[1];
            form.minDay = day[2];
        });
        // Sixteen days ahead is refused and the form stays on the date step. Fifteen days ahead
        // then moves on to the time step.
        pick(form, inDays(16, 11, 0));
        assertEquals("Maximum 15 days in Advance only", next(form));
        assertTrue(!timeStep(form));
        pick(form, inDays(15, 11, 0));
        next(form);
        assertTrue(timeStep(form));
    }

    @Test
    public void pickupIsNineteenHoursAheadDuringOfficeHours() {
        ServiceOrderForm form = open();
        pick(form, inDays(2, 12, 0));
        next(form);
        // Paired by index with accepted: 09:59 and 18:00 fall outside office hours, while 10:00
        // and 17:59 are the first and last accepted minutes on a day two days ahead.
        int[][] times = {{9, 59}, {10, 0}, {17, 59}, {18, 0}};
        boolean[] accepted = {false, true, true, false};
        for (int i = 0; i < times.length; i++) {
            pick(form, inDays(2, times[i][0], times[i][1]));
            String message = next(form);
            assertEquals(times[i][0] + ":" + times[i][1], accepted[i], message.startsWith("Please verify the details"));
            assertTrue(message, accepted[i] || message.equals(REFUSED));
        }
        // The earliest office-hours slot from now is always less than 19 hours away.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Moving to tomorrow has to happen before the hour is reset. Otherwise an evening time
        // would become 10:00 today, which is already past.
        if (soon.get(Calendar.HOUR_OF_DAY) >= 18) soon.add(Calendar.DATE, 1);
        // Example: at 20:15 the slot becomes 20:17, then moves to tomorrow and is set to 10:00,
        // 13h45m away. At 23:59 it becomes 00:01 tomorrow and is then set to 10:00 that day. Each
        // case stays under 19 hours.
        if (soon.get(Calendar.HOUR_OF_DAY) >= 18 || soon.get(Calendar.HOUR_OF_DAY) < 10) {
            soon.set(Calendar.HOUR_OF_DAY, 10);
            soon.set(Calendar.MINUTE, 0);
        }
        pick(form, soon);
        assertEquals(REFUSED, next(form));
    }
}
