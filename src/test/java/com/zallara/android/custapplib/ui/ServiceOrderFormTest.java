package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceOrderFormTest extends AppTest {

    private static final String REFUSED = "Advance bookings has to be atleast 24hrs in advance and during office hours";

    private ServiceOrderForm open() {
        Intent order = new Intent(context, ServiceOrderForm.class)
                .putExtra("name", "Anita Rao").putExtra("phoneno", "9123456780")
                .putExtra("FullAddress", "Whitefield").putExtra("postalcode", "Whitefield")
                .putExtra("latitude", "12.97").putExtra("longitude", "77.75")
                .putExtra("City", "").putExtra("Country", "IN").putExtra("cartype", "SUV");
        return Robolectric.buildActivity(ServiceOrderForm.class, order).setup().get();
    }

    private static Calendar inDays(int days, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    private static String next(ServiceOrderForm form) {
        form.findViewById(R.id.orderbutton).performClick();
        return alertMessage();
    }

    private static boolean timeStep(ServiceOrderForm form) {
        return form.findViewById(R.id.time).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.dtPicker).getVisibility() != View.VISIBLE;
    }

    @Test
    public void serviceBookingIsSentAndStored() {
        Calendar at = inDays(2, 11, 30);
        ServiceOrderForm form = open();
        pick(form, at);
        next(form);
        assertTrue(next(form).startsWith("Please verify the details"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(alertMessage(), alertMessage().startsWith("Booking ID(s): GLAAnita"));

        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(at.getTime());
        Map<String, String> sent = server.bookings().get(server.bookings().size() - 1);
        assertEquals("Anita Rao", sent.get("Name"));
        assertEquals(dateTime, sent.get("Date_Time"));
        assertEquals("Whitefield", sent.get("PickupArea"));
        SQLiteDatabase db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
        Cursor row = db.rawQuery("select bookingid, pickuparea from bookings where traveldate = ?", new String[] {dateTime});
        assertTrue(row.moveToFirst());
        assertEquals(sent.get("jobid"), row.getString(0).replace(" ", ""));
        assertEquals("Whitefield", row.getString(1));
        db.close();
    }

    @Test
    public void pickupDateIsAtMostFifteenDaysAhead() {
        ServiceOrderForm form = open();
        DatePicker date = form.findViewById(R.id.dtPicker);
        assertLaterDatesMoveToNextMonth(date, day -> {
            form.minYear = day[0];
            form.minMonth = day[1];
            form.minDay = day[2];
        });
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
        if (soon.get(Calendar.HOUR_OF_DAY) >= 18) soon.add(Calendar.DATE, 1);
        if (soon.get(Calendar.HOUR_OF_DAY) >= 18 || soon.get(Calendar.HOUR_OF_DAY) < 10) {
            soon.set(Calendar.HOUR_OF_DAY, 10);
            soon.set(Calendar.MINUTE, 0);
        }
        pick(form, soon);
        assertEquals(REFUSED, next(form));
    }
}
