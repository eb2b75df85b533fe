package com.zallara.android.custapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Starts the stub server for a test class and points the app's settings at it. */
public abstract class AppTest {

    protected static StubServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and server.url() reflects it.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointSettingsAtServer() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so any setting a test changed points back at the stub server. The
        // geocoder uses the "geocode" path.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server", server.url())
                .putString("sqsendpoint", server.url())
                .putString("geocoder", server.url() + "geocode")
                .commit();
    }

    /** Runs the main looper while background work (AsyncTask, Volley, threads) finishes. */
    protected static void waitFor(BooleanSupplier done) {
        // A 15 s budget. Each step runs the main looper for 100 ms, then sleeps 20 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The final check makes a timeout fail with the message "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Sets an order form's date and time pickers. The date goes in without the form's clamp
     * listener, so that the checks on Next see it. */
    protected static void pick(Activity form, Calendar at) {
        ((DatePicker) form.findViewById(R.id.dtPicker))
                .init(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), null);
        // The date is set through init with a null listener, so the form's clamp does not change
        // it.
        TimePicker time = form.findViewById(R.id.time);
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
    }

    /** Sets an order form's today through setToday ({year, month, day}), picks a later date, and
     * checks that the picker keeps a day of next month (of the next year in December) and moves a
     * date past it to the same day next month, or to next month's last day when it has fewer days. */
    protected static void assertLaterDatesMoveToNextMonth(DatePicker date, Consumer<int[]> setToday) {
        // Each row is {today year, month, day, picked year, month, day, expected day}. For
        // example, 31 Jan 2027 with 10 Mar picked gives 28, the last day of February.
        int[][] cases = {{2026, Calendar.DECEMBER, 12, 2027, Calendar.FEBRUARY, 20, 12},
                {2026, Calendar.DECEMBER, 28, 2027, Calendar.JANUARY, 2, 2}, {2027, Calendar.JANUARY, 31, 2027, Calendar.MARCH, 10, 28}};
        for (int[] c : cases) {
            setToday.accept(c);
            date.updateDate(c[3], c[4], c[5]);
            // The expected month is today's month + 1, wrapping into the next year. December (11)
            // gives year + 1 and month 0.
            assertEquals(List.of(c[0] + (c[1] + 1) / 12, (c[1] + 1) % 12, c[6]), List.of(date.getYear(), date.getMonth(), date.getDayOfMonth()));
        }
    }

    /** The message of the newest alert dialog, "" when none. */
    protected static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null when no dialog was shown, so callers can compare strings
        // directly.
        if (alert == null) {
            return "";
        }
        TextView message = alert.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
