/*
 * Drives the taxi-booking activity through its quantity, date, time and confirm steps, and checks
 * what reached the test server, what was stored in the phone's bookings table, and what the
 * bookings list shows. Each test books to its own destination. The sent and storedIds helpers
 * filter by destination, so bookings left by other tests do not affect the counts. Other tests
 * cover the SMS fallback when offline, unreachable servers, a broken local table, and the limits
 * on quantity, date and lead time. The last test checks the zone lookup directly against rows
 * inserted into the area database.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaxiOrderFormTest extends AppTest {

    /**
     * Launches the form with a fixed customer, pickup and payment. The destination is set per
     * test, and any extras named in without are removed from the intent first.
     */
    private TaxiOrderForm open(String destination, String... without) {
        Intent order = new Intent(context, TaxiOrderForm.class)
                .putExtra("name", "Ravi Kumar").putExtra("phoneno", "9876543210")
                .putExtra("FullAddress", "MG Road").putExtra("postalcode", "MG Road")
                .putExtra("destination", destination).putExtra("latitude", "12.97").putExtra("longitude", "77.59")
                .putExtra("City", "").putExtra("Country", "IN").putExtra("cartype", "Sedan")
                .putExtra("paymenttype", "Cash").putExtra("cardno", "").putExtra("amount", "");
        for (String extra : without) order.removeExtra(extra);
        return Robolectric.buildActivity(TaxiOrderForm.class, order).setup().get();
    }

    /**
     * Returns the current time moved by the given amount of one Calendar field, such as 60 minutes
     * or 2 days.
     */
    private static Calendar from(int field, int amount) {
        Calendar at = Calendar.getInstance();
        at.add(field, amount);
        return at;
    }

    /**
     * Unlike the service form's helper, this one returns nothing. Callers read the alert
     * themselves when a step is expected to be refused.
     */
    private static void next(TaxiOrderForm form) {
        form.findViewById(R.id.orderbutton).performClick();
    }

    /**
     * True only when the view is VISIBLE. GONE and INVISIBLE both count as not shown.
     */
    private static boolean shown(TaxiOrderForm form, int id) {
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Quantity, date and time steps, Proceed; returns the message that ends the booking. */
    private static String order(TaxiOrderForm form, String qty, Calendar at) {
        ((TextView) form.findViewById(R.id.txtQty)).setText(qty);
        // The quantity is entered before this first press, which moves from the quantity step to
        // the date step. The date and time are then both given to the pickers.
        next(form);
        pick(form, at);
        // Two presses follow: one leaves the date step and one leaves the time step, which opens
        // the verification dialog that carries the Proceed button.
        next(form);
        next(form);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits past the progress dialog shown while sending, so the returned message is the final
        // result and not the progress text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alertMessage();
    }

    /**
     * Looks for a match on the Destination field in every booking the server has received. This is
     * why each test uses its own destination.
     */
    private List<Map<String, String>> sent(String destination) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> b : server.bookings())
            if (destination.equals(b.get("Destination"))) found.add(b);
        return found;
    }

    private SQLiteDatabase db(String file) {
        return new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + file);
    }

    private List<String> storedIds(String destination) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = db("customerapp.sqlite");
        // Only rows with cancelled = 0 count, so a booking cancelled from the list drops out of
        // this result.
        Cursor c = db.rawQuery("select bookingid from bookings where droparea = ? and cancelled = 0", new String[] {destination});
        while (c.moveToNext()) ids.add(c.getString(0));
        db.close();
        return ids;
    }

    @Test
    public void twoTaxisAreSentStoredAndListedAsCurrent() {
        // Sixty minutes ahead clears the 45-minute lead-time rule and falls within the 7-day date
        // limit.
        Calendar at = from(Calendar.MINUTE, 60);
        String message = order(open("Airport"), "2", at);

        assertTrue(message, message.startsWith("Booking ID(s): GLA"));
        List<Map<String, String>> sent = sent("Airport");
        // A quantity of 2 produces two separate bookings on the server. Their jobids end in _0 and
        // _1, numbering the taxis from zero.
        assertEquals(2, sent.size());
        assertEquals("Ravi Kumar", sent.get(0).get("Name"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(at.getTime()), sent.get(0).get("Date_Time"));
        assertTrue(sent.get(0).get("jobid").endsWith("_0") && sent.get(1).get("jobid").endsWith("_1"));
        assertEquals(2, storedIds("Airport").size());

        // The bookings list opens on current bookings and has to show both new rows.
        BookingsList list = Robolectric.buildActivity(BookingsList.class).setup().get();
        ListView rows = list.findViewById(R.id.bookingsList);
        assertEquals(2, rows.getAdapter().getCount());
        // The list label joins pickup and destination, where the pickup is the MG Road address
        // from the launch extras.
        assertTrue(((Map<?, ?>) rows.getAdapter().getItem(0)).get("label").toString().startsWith("MG Road to Airport on "));
    }

    @Test
    public void withABookingServiceTheJobIdIsItsNumber() {
        // Setting bookingurl to the test server makes the form post to the booking service first.
        // The number the service returns becomes the jobid.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingurl", server.url()).commit();
        // The count taken before booking gives the index of the new service booking, whatever
        // earlier tests left behind.
        int before = server.serviceBookings().size();
        String message = order(open("Railway Station"), "1", from(Calendar.MINUTE, 60));

        assertEquals(before + 1, server.serviceBookings().size());
        String bookno = server.serviceBookings().get(before).get("bookno");
        assertEquals("Ravi Kumar", server.serviceBookings().get(before).get("Name"));
        assertTrue(message, message.startsWith("Booking ID(s): " + bookno));
        // The jobid is GLA_, then the service's booking number, then the zero-based taxi index.
        // The same value is stored locally.
        assertEquals("GLA_" + bookno + "_0", sent("Railway Station").get(0).get("jobid"));
        assertEquals(List.of("GLA_" + bookno + "_0"), storedIds("Railway Station"));

        // cancelled in My bookings: the service gets its booking number and the row moves to Cancelled
        BookingsList list = Robolectric.buildActivity(BookingsList.class).setup().get();
        ListView rows = list.findViewById(R.id.bookingsList);
        // Clicking the row opens the booking's dialog. Its negative button is the one that
        // cancels.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel goes to the service asynchronously. The current list is empty only once the
        // row has been marked cancelled.
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals("yes", server.serviceBookings().get(before).get("cancelled"));
        list.findViewById(R.id.cancelled).performClick();
        // The cancelled tab shows the same booking, so the row was marked cancelled and kept
        // rather than deleted.
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void withoutANetworkItOffersAnSms() {
        // Clearing the active network makes the form offer SMS instead of trying the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The pickup date is two days ahead, so it can be checked as its own bracketed field in
        // the SMS text.
        Calendar at = from(Calendar.DATE, 2);
        String message = order(open("Bus Stand"), "1", at);

        assertEquals("Cannot detect Data Connection, do you want to send via SMS?", message);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to this fixed number.
        assertEquals("55501", sms.getDestinationAddress());
        // The SMS text starts with the booking type, then name, destination and pickup, each
        // followed by a square bracket.
        assertTrue(sms.getText(), sms.getText().startsWith("Taxi[Ravi Kumar[Bus Stand[MG Road["));
        assertTrue(sms.getText(), sms.getText().contains("[" + new SimpleDateFormat("dd-MM-yyyy").format(at.getTime()) + "["));
        assertTrue(alertMessage().startsWith("Message Sent"));
        // Nothing was sent over the network and nothing was stored locally, since the SMS was the
        // only way the booking left the phone.
        assertTrue(sent("Bus Stand").isEmpty());
        assertTrue(storedIds("Bus Stand").isEmpty());
    }

    @Test
    public void anUnreachableServerShowsAnErrorAndStoresNothing() {
        // the booking service down, then the tracking server down with no booking service
        String[][] down = {{"http://localhost:1/", server.url(), "Bus Depot"}, {"", "http://localhost:1/", "Ferry Jetty"}};
        for (String[] setting : down) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingurl", setting[0]).putString("server", setting[1]).commit();
            // Each setting uses its own destination, so the empty-stored check in one round cannot
            // pick up a row from the other round.
            String message = order(open(setting[2]), "1", from(Calendar.MINUTE, 60));
            assertTrue(message, message.startsWith("Error sending the booking"));
            // A failed send stores no local row.
            assertTrue(storedIds(setting[2]).isEmpty());
        }
    }

    @Test
    public void withoutCoordinatesOrFullAddressTheBookingKeepsItsOtherDetails() {
        // Latitude, longitude and FullAddress are all removed from the launch intent.
        String message = order(open("Mall", "latitude", "longitude", "FullAddress"), "1", from(Calendar.MINUTE, 60));

        assertTrue(message, message.startsWith("Booking ID(s): GLA"));
        Map<String, String> sent = sent("Mall").get(0);
        // A missing latitude goes out as "0.0". Address still carries MG Road, the value also
        // passed as postalcode, and car type and payment type pass through unchanged.
        assertEquals(List.of("0.0", "MG Road", "Sedan", "Cash"), List.of(sent.get("loc_lat"), sent.get("Address"), sent.get("Taxi_Type"), sent.get("paymenttype")));
    }

    @Test
    public void aBookingThatCannotBeStoredOnThePhoneSaysSo() {
        SQLiteDatabase local = db("customerapp.sqlite");
        // Replacing the table with a single-column one makes the form's insert fail while the send
        // itself still works.
        local.execSQL("drop table bookings");
        local.execSQL("create table bookings(bookingid)"); // without the columns the form stores
        for (String bookingurl : new String[] {"", server.url()}) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingurl", bookingurl).commit();
            // Resetting the toasts makes the toast checked below belong to this round only.
            ShadowToast.reset();
            String message = order(open("Lake"), "1", from(Calendar.MINUTE, 60));
            assertTrue(message, message.startsWith("Booking ID(s): "));
            // Storing fails after the send has worked. The user still gets the booking ids and is
            // also told by toast that saving on the phone failed.
            assertEquals("Error saving the job on your phone...", ShadowToast.getTextOfLatestToast());
        }
        // One booking per round reached the server: one without the booking service and one with
        // it.
        assertEquals(2, sent("Lake").size());
    }

    @Test
    public void quantityIsOneToFour() {
        TaxiOrderForm form = open("Airport");
        // Zero and five are outside 1 to 4, and the empty string and "two" are not numbers. Each
        // is refused with the same message, and the form stays on the quantity step.
        for (String qty : new String[] {"0", "5", "", "two"}) {
            ((TextView) form.findViewById(R.id.txtQty)).setText(qty);
            next(form);
            assertTrue(qty, alertMessage().contains("maximum of 4"));
            // The quantity field stays visible and the date picker stays hidden, so the form did
            // not move on.
            assertTrue(qty, shown(form, R.id.txtQty) && !shown(form, R.id.dtPicker));
        }
        ((TextView) form.findViewById(R.id.txtQty)).setText("4");
        next(form);
        assertTrue(shown(form, R.id.dtPicker));
    }

    @Test
    public void pickupDateIsTodayToSevenDaysAhead() {
        TaxiOrderForm form = open("Airport");
        next(form);
        DatePicker date = form.findViewById(R.id.dtPicker);
        Calendar yesterday = from(Calendar.DATE, -1), today = Calendar.getInstance();
        // Setting the picker to yesterday leaves it on today, as the asserts below check.
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        assertEquals(today.get(Calendar.MONTH), date.getMonth());
        // The callback stores the year, month and day it is given in the form's min fields. This
        // lets the base-class check move the form's lower date limit.
        assertLaterDatesMoveToNextMonth(date, day -> {
            form.minYear = day[0];
            form.minMonth = day[1];
            form.minDay = day[2];
        });

        // Nine days ahead is past the 7-day limit. The form stays on the date step with the time
        // view hidden.
        pick(form, from(Calendar.DATE, 9));
        next(form);
        assertEquals("Maximum 7 days in Advance only", alertMessage());
        assertTrue(shown(form, R.id.dtPicker) && !shown(form, R.id.time));

        pick(form, from(Calendar.DATE, 7));
        next(form);
        assertTrue(shown(form, R.id.time));
    }

    @Test
    public void pickupIsAtLeast45MinutesAhead() {
        TaxiOrderForm form = open("Airport");
        // This press passes the quantity step using the field's initial value.
        next(form);
        // This press passes the date step with the picker left on its initial date.
        next(form);
        // Exactly 45 minutes ahead is refused, so 45 minutes from now does not meet the rule.
        pick(form, from(Calendar.MINUTE, 45));
        next(form);
        assertEquals("Advance bookings has to be atleast 45mins in the future", alertMessage());
        // Forty-seven minutes ahead passes the time step and reaches the verification dialog.
        pick(form, from(Calendar.MINUTE, 47));
        next(form);
        assertTrue(alertMessage().startsWith("Please verify the details"));
    }

    @Test
    public void zoneLookupWidensItsBoxOnlyWhenTheNearOneIsEmpty() {
        TaxiOrderForm form = open("Airport");
        SQLiteDatabase areas = db("areaNames.sqlite");
        String insert = "insert into areaNames(areaName, City, latitude, longitude, zoneid) values (?, 'Bengaluru', ?, ?, ?)";
        // Far lies 0.007 from the point 12.0, 77.0 in both latitude and longitude, while Near lies
        // 0.003 away.
        areas.execSQL(insert, new Object[] {"Far", 12.007, 77.007, "Z-FAR"});
        areas.execSQL(insert, new Object[] {"Near", 12.003, 77.003, "Z-NEAR"});
        // Alone lies 0.007 from the point 13.0, 78.0, the same offset as Far, with no closer row.
        areas.execSQL(insert, new Object[] {"Alone", 13.007, 78.007, "Z-WIDE"});
        areas.close();

        // Near is inside the small box, so its zone wins even though Far would fit a wider box.
        assertEquals("Z-NEAR", form.getZoneName(12.0, 77.0));
        // Nothing lies within 0.003 of this point, so only the widened box finds Alone.
        assertEquals("Z-WIDE", form.getZoneName(13.0, 78.0));
        // No row lies near 14.0, 79.0 in either box, and the lookup returns an empty string.
        assertEquals("", form.getZoneName(14.0, 79.0));
    }
}
