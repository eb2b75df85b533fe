/*
 * One test covers the driver jobs screen end to end. It requests a booking from the stub booking
 * service to learn its booking number and builds the job id from that number. It registers the job
 * with the tracking page and inserts two jobs into the fairmeter database's myjobs table, plus a
 * matching row in the customer bookings table. Opening the screen, it checks the current row's
 * label, cancels that job through the dialog, and waits for both server records to be marked
 * cancelled. It then checks the current-booking preferences are kept and looks at the cancelled
 * and past tabs.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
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
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DriverJobsListTest extends AppTest {

    @Test
    public void listsTheDriversJobsAndCancelsOne() {
        // a job of the booking service: its id holds the service's booking number
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookingurl", server.url())
                .putString("bookingid", "GLA_7000_0").putString("emergencyno", "+91100").commit();
        // The stub's reply text before the first "<" is taken as the booking number; "x" is only a
        // placeholder pickup time in the query.
        String bookno = NetworkUtil.getData(server.url() + "MAPP/Default.aspx?Name=Meera+Nair&MobileNo=9812300000&PickupDatetime=x").split("<")[0];
        // The service-side cancellation is later looked up by this bookno, so the number embedded
        // in the job id has to reach the booking service.
        String jobid = "GLA_" + bookno + "_0";
        HashMap<String, String> booking = new HashMap<>();
        booking.put("jobid", jobid);
        booking.put("Name", "Meera Nair");
        NetworkUtil.postData(server.url() + "track/pages/trk_send_app_request.php", booking);
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.MINUTE, 30);
        // Jobs live in fairmeter.sqlite, whereas bookings live in customerapp.sqlite.
        SQLiteDatabase db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "fairmeter.sqlite");
        String insert = "insert into myjobs(jobid, customername, address, pickupdatetime, tripcost) values (?, ?, 'Indiranagar', ?, ?)";
        db.execSQL(insert, new Object[] {jobid, "Meera Nair", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pickup.getTime()), 0});
        // a paid job three hours ago
        db.execSQL(insert, new Object[] {"GLA_7001_0", "Arun Das", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pickup.getTime().getTime() - 210 * 60000), 100.0});
        db.close();
        // the job was booked on this phone, so it is among the local bookings
        db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
        db.execSQL("insert into bookings(bookingid, traveldate) values (?, '')", new Object[] {jobid});
        db.close();

        DriverJobsList jobs = Robolectric.buildActivity(DriverJobsList.class).setup().get();
        ListView rows = jobs.findViewById(R.id.bookingsList);
        // Only the upcoming unpaid job is in the current tab; the paid job from three hours ago is
        // not.
        assertEquals(1, rows.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(0);
        // The label is "customer to address on " followed by the pickup time as dd MMM yy hh:mm, a
        // 12-hour clock with no AM/PM marker.
        assertEquals("Meera Nair to Indiranagar on " + new SimpleDateFormat("dd MMM yy hh:mm").format(pickup.getTime()),
                row.get("label"));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Three waits follow in order: the tracking record, the service record, then the dialog
        // closing, so that the preference checks run only after the cancellation work has
        // finished.
        waitFor(() -> server.bookings().stream().anyMatch(
                b -> b.get("jobid").equals(jobid) && b.get("cancelled").equals("yes")));
        waitFor(() -> server.serviceBookings().stream().anyMatch(
                b -> b.get("bookno").equals(bookno) && b.get("cancelled").equals("yes")));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("GLA_7000_0", PreferenceManager.getDefaultSharedPreferences(context).getString("bookingid", ""));
        assertEquals("+91100", PreferenceManager.getDefaultSharedPreferences(context).getString("emergencyno", ""));

        jobs.findViewById(R.id.cancelled).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        // bookingsList holds the job ids of the rows shown, in row order.
        assertEquals(jobid, jobs.bookingsList.get(0));
        jobs.findViewById(R.id.past).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("GLA_7001_0", jobs.bookingsList.get(0));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Tapping the paid past job offers "View Receipt" on the positive button instead of a
        // cancel action.
        assertEquals("View Receipt", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
