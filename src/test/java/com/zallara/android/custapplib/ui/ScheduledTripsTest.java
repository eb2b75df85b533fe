/*
 * Robolectric tests for the weekly shift schedule screen. Each test seeds the employee, phone,
 * campus and customer preferences, builds the activity and waits for the week to fill. It then
 * drives the day popup, Save, the week buttons and QR scan results. Checks read the local
 * schedules table, the test server's stored schedule per employee and date, and the trip data
 * queue. That queue carries SQL insert and update statements with single quotes doubled. Dates are
 * computed relative to the current week, so the assertions hold on any day the tests run.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTripsTest extends AppTest {

    /**
     * Queue that sent filters by id and that the scan tests count.
     */
    static final String QUEUE = "acmetech_tripdata_prod";

    /** The date of a day of this week (0 Sunday .. 6 Saturday), plus weeks. */
    private static String day(int weekday, int weeks, String pattern) {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting it minus one moves back
        // to this week's Sunday before adding the weekday and whole weeks. On a Wednesday (4),
        // day(1, 0, ...) adds 1 - 3 = -2 days and gives Monday.
        c.add(Calendar.DATE, weekday - (c.get(Calendar.DAY_OF_WEEK) - 1) + 7 * weeks);
        // The patterns used here are all numeric, so the default locale does not change the text.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Opens the schedule of a seeded employee and waits until the week is shown. */
    private ScheduledTrips open(String empid, String phone, String campus) {
        // commit writes the preferences synchronously, before the activity reads them during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("empid", empid)
                .putString("phoneno", phone).putString("campus", campus).putString("customer", "Acme Tech").commit();
        ScheduledTrips activity = Robolectric.buildActivity(ScheduledTrips.class).setup().get();
        TextView saturday = activity.findViewById(R.id.Saturday);
        // The test treats " - " in the Saturday button as the sign that the week has loaded.
        waitFor(() -> saturday.getText().toString().contains(" - "));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> items(Spinner spinner) {
        // The cast assumes the popup spinners hold an ArrayAdapter of strings; any other adapter
        // type throws ClassCastException here.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return items;
    }

    /** Taps a day, picks its login and logout shifts in the popup and presses Done. */
    private static void setDay(Activity activity, int dayId, String login, String logout) {
        activity.findViewById(dayId).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup is searched by the Sunday spinner ids whichever day was tapped.
        Spinner in = popup.findViewById(R.id.spinnerSunday);
        Spinner out = popup.findViewById(R.id.spinner2Sunday);
        // indexOf gives -1 for a shift the list does not offer, so callers must pass a listed
        // shift.
        in.setSelection(items(in).indexOf(login));
        out.setSelection(items(out).indexOf(logout));
        popup.findViewById(R.id.btnDone).performClick();
    }

    private static void saveAndClose(Activity activity) {
        activity.findViewById(R.id.saveSchedule).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close ?", alertMessage());
        // Confirming posts work to the main looper, and idling it runs that work before the helper
        // returns.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent(String empid) {
        // Matches the id wrapped in single quotes as it appears in the SQL. One employee's
        // messages are then not counted for another id that merely contains it.
        return server.sqsMessages(QUEUE).stream().filter(m -> m.contains("'" + empid + "'")).collect(Collectors.toList());
    }

    private static List<String> shownAlerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Dialogs that are not AlertDialogs, or have no message view, are skipped.
            if (d instanceof AlertDialog && message != null) messages.add(message.getText().toString());
        }
        return messages;
    }

    @Test
    public void campusShiftsFillTheDayPopup() {
        ScheduledTrips activity = open("EMP1003", "+919876500011", "Hitech City Campus");
        // A day with no saved shift shows its date and OFF - OFF.
        assertEquals(day(1, 0, "dd-MM-yyyy") + "\nOFF - OFF", text(activity, R.id.Monday));
        activity.findViewById(R.id.Monday).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Each list starts with OFF, followed by the campus's login or logout times.
        assertEquals(List.of("OFF", "07:00:00", "09:00:00"), items(popup.findViewById(R.id.spinnerSunday)));
        assertEquals(List.of("OFF", "16:00:00", "18:00:00"), items(popup.findViewById(R.id.spinner2Sunday)));
    }

    @Test
    public void settingADayShowsItAndKeepsOneLocalRow() {
        ScheduledTrips activity = open("EMP1001", "+919845012345", "Whitefield Campus");
        setDay(activity, R.id.Tuesday, "06:00:00", "15:00:00");
        // Setting the same day twice must replace the local row, not add a second one.
        setDay(activity, R.id.Tuesday, "08:00:00", "17:30:00");
        // After a change the button shows the day name in place of the date.
        assertEquals("Tuesday\n08:00:00 - 17:30:00", text(activity, R.id.Tuesday));

        SQLiteDatabase db = new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
        try (Cursor c = db.rawQuery("select loginShift, logoutShift from schedules where schDate = ?",
                new String[] {day(2, 0, "yyyy-MM-dd")})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("08:00:00", c.getString(0));
            assertEquals("17:30:00", c.getString(1));
        }
    }

    @Test
    public void saveSendsTheWeekToTheTripDataQueue() {
        ScheduledTrips activity = open("EMP1002", "+919900112233", "Whitefield Campus");
        setDay(activity, R.id.Wednesday, "10:00:00", "19:00:00");
        saveAndClose(activity);
        assertTrue(activity.isFinishing());
        // Saturday's date is waited on as the last day of the week sent.
        waitFor(() -> server.schedule("EMP1002", day(6, 0, "yyyy-MM-dd")) != null);
        assertEquals("10:00:00~19:00:00", server.schedule("EMP1002", day(3, 0, "yyyy-MM-dd")));
        // Untouched days are sent as OFF~OFF, with ~ between login and logout.
        assertEquals("OFF~OFF", server.schedule("EMP1002", day(0, 0, "yyyy-MM-dd")));
        // Seven messages, one per day of the week.
        assertEquals(7, sent("EMP1002").size());
    }

    @Test
    public void savedDayComesBackAndAnEditIsSentAsAnUpdate() {
        ScheduledTrips first = open("EMP2001", "+919811122233", "Cyber City Campus");
        setDay(first, R.id.Thursday, "09:30:00", "18:30:00");
        saveAndClose(first);
        String thursday = day(4, 0, "yyyy-MM-dd");
        waitFor(() -> server.schedule("EMP2001", day(6, 0, "yyyy-MM-dd")) != null);

        ScheduledTrips second = open("EMP2001", "+919811122233", "Cyber City Campus");
        // The second open shows the saved Thursday with its date first, loaded from the earlier
        // save.
        assertEquals(day(4, 0, "dd-MM-yyyy") + "\n09:30:00 - 18:30:00", text(second, R.id.Thursday));
        setDay(second, R.id.Thursday, "OFF", "18:30:00");
        saveAndClose(second);
        // Fourteen messages: seven from each save.
        waitFor(() -> sent("EMP2001").size() == 14);
        assertEquals("OFF~18:30:00", server.schedule("EMP2001", thursday));
        List<String> thursdays = sent("EMP2001").stream().filter(m -> m.contains(thursday)).collect(Collectors.toList());
        // The first save inserts the day and the second updates it.
        assertTrue(thursdays.get(0), thursdays.get(0).startsWith("insert into trk_emp_schedule"));
        assertTrue(thursdays.get(1), thursdays.get(1).startsWith("update trk_emp_schedule"));
    }

    @Test
    public void weekButtonsMoveTheWeekAndSaveTheOneShown() {
        ScheduledTrips activity = open("EMP1001", "+919845012345", "Whitefield Campus");
        setDay(activity, R.id.Friday, "14:00:00", "23:00:00");
        // Moving to the next week also saves the shown week, as the check on this week's Friday
        // below confirms.
        activity.findViewById(R.id.nextWeek).performClick();
        // The heading has two spaces before the date.
        assertEquals("Schedule for week of  " + day(0, 1, "dd-MM-yyyy"), text(activity, R.id.currentWeek));
        waitFor(() -> text(activity, R.id.Saturday).startsWith(day(6, 1, "dd-MM-yyyy")));
        assertTrue(text(activity, R.id.Sunday).startsWith(day(0, 1, "dd-MM-yyyy")));
        waitFor(() -> server.schedule("EMP1001", day(6, 0, "yyyy-MM-dd")) != null);
        assertEquals("14:00:00~23:00:00", server.schedule("EMP1001", day(5, 0, "yyyy-MM-dd")));

        activity.findViewById(R.id.lastWeek).performClick();
        assertEquals("Schedule for week of  " + day(0, 0, "dd-MM-yyyy"), text(activity, R.id.currentWeek));
        waitFor(() -> text(activity, R.id.Saturday).startsWith(day(6, 0, "dd-MM-yyyy")));

        activity.findViewById(R.id.lastWeek).performClick();
        // On the current week the back button asks to close instead of moving further back, and
        // the shown week stays.
        assertEquals("Do you want to close ?", alertMessage());
        assertEquals("Schedule for week of  " + day(0, 0, "dd-MM-yyyy"), text(activity, R.id.currentWeek));
    }

    @Test
    public void quotesInTheEmployeeIdAndTheScanReachTheQueueWhole() {
        // The id contains a single quote. The SQL on the queue must double it, and the server must
        // still store the schedule under the id as typed.
        ScheduledTrips activity = open("D'SOUZA01", "+919845011111", "Whitefield Campus");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // onActivityResult is called directly with the scan result, without going through the scan
        // button.
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, scan("KA05MN2020:D2207:Dropped at St John's"));
        waitFor(() -> sent("KA05MN2020").size() == 1);
        // The regex requires both the id and the status text with their quotes doubled, followed
        // by a digits-and-colons time as the last value.
        assertTrue(sent("KA05MN2020").get(0), sent("KA05MN2020").get(0).matches(".*,'D''SOUZA01',.*,'Dropped at St John''s','[0-9:]+'\\)"));

        setDay(activity, R.id.Monday, "06:00:00", "15:00:00");
        saveAndClose(activity);
        waitFor(() -> server.schedule("D'SOUZA01", day(6, 0, "yyyy-MM-dd")) != null);
        assertEquals("06:00:00~15:00:00", server.schedule("D'SOUZA01", day(1, 0, "yyyy-MM-dd")));
    }

    @Test
    public void failedLoadsCloseTheProgressAndSayWhy() {
        // An unknown campus makes the shift lookup fail while the screen opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("campus", "Nowhere Campus").commit();
        Robolectric.buildActivity(ScheduledTrips.class).setup();
        waitFor(() -> alertMessage().equals("Error retrieving available shifts"));
        // The progress dialog must be gone once the error is shown.
        assertFalse(progressShowing());

        // the server goes down after the week is shown, then before the screen opens
        ScheduledTrips activity = open("EMP1001", "+919845012345", "Whitefield Campus");
        // Port 1 on localhost refuses the connection, so every later request fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "http://localhost:1/").commit();
        activity.findViewById(R.id.nextWeek).performClick();
        // Moving the week with the server down shows an application error and closes the progress.
        waitFor(() -> alertMessage().contains("application error"));
        assertFalse(progressShowing());
        // A fresh screen with the server down fails at the shift load with the same message as the
        // unknown campus.
        Robolectric.buildActivity(ScheduledTrips.class).setup();
        waitFor(() -> alertMessage().equals("Error retrieving available shifts"));
        assertFalse(progressShowing());
    }

    private static boolean progressShowing() {
        // Only CustomProgressDialog instances that are still showing count.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomProgressDialog && d.isShowing());
    }

    private static Intent scan(String contents) {
        // The two extras a zxing scan result carries: the scanned text and its format.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    @Test
    public void scannedTripCodeSendsTheStatus() {
        ScheduledTrips activity = open("EMP1001", "+919845012345", "Whitefield Campus");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9352);
        here.setLongitude(77.6245);
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Scan starts zxing's scanner (an outside app, here found by the package manager)
        ResolveInfo scanner = new ResolveInfo();
        // Registering this resolver for the SCAN action with the default category lets the package
        // manager resolve the scan intent.
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        activity.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());

        // The three colon-separated parts end up in the SQL as vehicle id, trip id and status.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, scan("KA01AB4321:D2207:Dropped"));
        assertTrue(shownAlerts().contains("You have been sucessfully Dropped"));
        assertFalse(shownAlerts().contains("Error Scanning"));
        waitFor(() -> sent("KA01AB4321").size() == 1);
        // Coordinates are written with six decimals next to today's date. The status time at the
        // end varies, so only the prefix is compared.
        assertTrue(sent("KA01AB4321").get(0), sent("KA01AB4321").get(0).startsWith(
                "insert into trk_emp_status (vehicleid,tripid,pickupdate,empid,latitude,longitude, status, statustime) values ('KA01AB4321','D2207','"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "','EMP1001',12.935200,77.624500,'Dropped','"));
    }

    @Test
    public void codeThatIsNotATripOrHasNoLocationSendsNothing() {
        ScheduledTrips activity = open("EMP1001", "+919845012345", "Whitefield Campus");
        // Counted first, so the check below compares against what was on the queue before these
        // scans.
        int before = server.sqsMessages(QUEUE).size();
        // Neither this code nor "hello" is accepted as a trip, and each shows Error Scanning.
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, scan("V9:X77:Boarded"));
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, scan("hello"));
        // a trip code, but no location is known
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, scan("KA01AB4321:D2207:Dropped"));
        // One alert per scan, in order, and no other alert with a message.
        assertEquals(List.of("Error Scanning", "Error Scanning", "Error Scanning"), shownAlerts());
        // Idling the main looper lets any queued send run before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.sqsMessages(QUEUE).size());
    }
}
