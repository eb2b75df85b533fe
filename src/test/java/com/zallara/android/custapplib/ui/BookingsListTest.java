/*
 * Tests the bookings list screen against rows written straight into the local bookings table. The
 * store helper inserts a booking whose travel date is offset from now, and shown reads the pickup
 * area back from each adapter row's "label". The first test checks how the tabs sort bookings by
 * time and state. The others tap a row and press a dialog button, either to cancel an unpaid
 * booking against the stub tracking server or to open a paid booking's receipt.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.zallara.android.custapplib.net.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookingsListTest extends AppTest {

    /** A local booking whose pickup area is its name, travelling minutes from now. */
    private void store(String id, String name, int minutes, Double amount, int cancelled, String endtime) {
        // The travel date is now plus minutes in the default time zone, so -90 means ninety
        // minutes ago.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        SQLiteDatabase db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
        // The name fills both address and pickuparea, which is what lets shown identify a row by
        // the first part of its label; the drop area is always 'Airport'.
        db.execSQL("insert into bookings(bookingid, address, pickuparea, droparea, traveldate, amount, cancelled, endtime) values (?, ?, ?, 'Airport', ?, ?, ?, ?)",
                new Object[] {id, name, name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at.getTime()), amount, cancelled, endtime});
        db.close();
    }

    /** The pickup areas of the rows shown, in order. */
    private static List<String> shown(BookingsList list) {
        ListView rows = list.findViewById(R.id.bookingsList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            names.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("label").toString().split(" to ")[0]);
        return names;
    }

    private static void clickRow(BookingsList list, int position) {
        ListView rows = list.findViewById(R.id.bookingsList);
        // performItemClick is given a real row view built by the adapter; the position also serves
        // as the row id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    @Test
    public void tabsSplitBookingsAroundTwoHoursFromNow() {
        // Offsets straddle the two-hour edge on both sides: -180 and +180 fall outside it, while
        // -90 and +100 fall inside. B5 is cancelled, and B6 has an amount and an end time.
        store("B1", "Ago3h", -180, null, 0, null);
        store("B2", "Ago90", -90, null, 0, null);
        store("B3", "Ahead100", 100, null, 0, null);
        store("B4", "Ahead3h", 180, null, 0, null);
        store("B5", "Called off", 100, null, 1, null);
        store("B6", "Finished", -30, 30.5, 0, "2026-01-01 10:00:00");
        BookingsList list = Robolectric.buildActivity(BookingsList.class).setup().get();

        // The current tab holds bookings within two hours either way, latest first. The cancelled
        // B5 is absent even though it is 100 minutes ahead, and the finished B6 is absent even
        // though it is only 30 minutes ago.
        assertEquals(List.of("Ahead100", "Ago90"), shown(list));
        list.findViewById(R.id.future).performClick();
        assertEquals(List.of("Ahead3h"), shown(list));
        list.findViewById(R.id.past).performClick();
        // Past holds the finished booking as well as the one three hours ago, again latest travel
        // date first.
        assertEquals(List.of("Finished", "Ago3h"), shown(list));
        list.findViewById(R.id.cancelled).performClick();
        assertEquals(List.of("Called off"), shown(list));
    }

    @Test
    public void cancellingAnUnpaidBookingMovesItToCancelled() {
        HashMap<String, String> booking = new HashMap<>();
        booking.put("jobid", "GLA_6001_0");
        booking.put("Name", "Ravi Kumar");
        // Posting the job id to the stub tracking page creates the server record that the cancel
        // later marks with cancelled "yes".
        NetworkUtil.postData(server.url() + "track/pages/trk_send_app_request.php", booking);
        store("GLA_6001_0", "Brigade Road", 30, null, 0, null);
        // another booking is the current one; the booking service is unreachable
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingid", "GLA_6000_0")
                .putString("emergencyno", "+91100").putString("bookingurl", "http://localhost:1/").commit();
        BookingsList list = Robolectric.buildActivity(BookingsList.class).setup().get();

        clickRow(list, 0);
        // An unpaid booking (null amount) offers cancel on the negative button. The cancel
        // completes asynchronously, so the test polls until the current tab is empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shown(list).isEmpty());
        assertTrue(server.bookings().stream().anyMatch(
                b -> b.get("jobid").equals("GLA_6001_0") && b.get("cancelled").equals("yes")));
        list.findViewById(R.id.cancelled).performClick();
        assertEquals(List.of("Brigade Road"), shown(list));
        // Cancelling a booking other than the saved current one leaves the current booking id and
        // the emergency number untouched.
        assertEquals("GLA_6000_0", PreferenceManager.getDefaultSharedPreferences(context).getString("bookingid", ""));
        assertEquals("+91100", PreferenceManager.getDefaultSharedPreferences(context).getString("emergencyno", ""));
    }

    @Test
    public void aPaidBookingOpensItsReceipt() {
        // An amount of 20.0 makes the booking paid, so its dialog's positive button opens the
        // receipt.
        store("GLA_6002_0", "Koramangala", 30, 20.0, 0, null);
        BookingsList list = Robolectric.buildActivity(BookingsList.class).setup().get();

        clickRow(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click on the main looper so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent receipt = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        // The receipt is a VIEW intent whose URL carries the job id as its jobid query parameter.
        assertEquals("http://www.receipts.example/track/pages/trk_print_receipt.php?jobid=GLA_6002_0",
                receipt.getDataString());
    }
}
