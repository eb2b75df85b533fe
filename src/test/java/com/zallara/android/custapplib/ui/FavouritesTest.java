/*
 * Tests the favourites screen, which is opened with a location and the name of the caller's text
 * box. Favourites are areaNames rows with City 'favourite', holding the tag in zoneid. The tests
 * cover searching through the geocoder stub, adding a result with a tag, refusing an empty tag and
 * an address already saved, deleting, and returning a picked favourite to the caller. They also
 * cover the weekend no-service notice, which depends on the phone number and the weekday. Several
 * tests change the default time zone and locale, so each test saves and restores both.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends AppTest {

    // The stub's places as the list shows them: the geocoder's address lines but the last (the country)
    static final String KORAMANGALA = "Koramangala, Bengaluru, Karnataka 560034";
    static final String WHITEFIELD = "Whitefield, Bengaluru, Karnataka 560066";
    /**
     * Written straight into the table by the tests that need it; it is never found through a
     * search.
     */
    static final String OFFICE = "ITPL Main Road, Whitefield, Bengaluru";

    private TimeZone zone;
    private Locale locale;

    /**
     * Captures the defaults before a test changes them; restoreZone puts them back so later tests
     * see the originals.
     */
    @Before
    public void keepZone() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private SQLiteDatabase db() {
        return new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
    }

    private void saveFavourite(String tag, String address, double lat, double lng) {
        // The tag goes into zoneid and City is always 'favourite', the marker that favourites uses
        // to count rows.
        db().execSQL("insert into areaNames(areaName,City,latitude,longitude,zoneid) values (?,'favourite',?,?,?)",
                new Object[] {address, lat, lng, tag});
    }

    private int favourites() {
        try (Cursor c = db().rawQuery("select * from areaNames where City='favourite'", null)) {
            return c.getCount();
        }
    }

    private Favourites open(String txtbox) {
        // The search is centred on 12.93, 77.62, and txtbox comes back unchanged in the picked
        // result.
        Intent intent = new Intent(context, Favourites.class)
                .putExtra("latitude", 12.93).putExtra("longitude", 77.62).putExtra("txtbox", txtbox);
        return Robolectric.buildActivity(Favourites.class, intent).setup().get();
    }

    private static ListView search(Favourites activity, String text) {
        ListView list = activity.findViewById(R.id.lvBusStops);
        ((AutoCompleteTextView) activity.findViewById(R.id.lvRoutes)).setText(text);
        // Saved favourites are shown as "tag\naddress", so a non-empty list whose first row has no
        // newline means search results have replaced the favourites.
        waitFor(() -> list.getAdapter().getCount() > 0 && !list.getAdapter().getItem(0).toString().contains("\n"));
        return list;
    }

    /** Taps a list row and presses a button of the dialog it opens. */
    private static void choose(ListView list, int row, int button) {
        // Only the position matters to the dialog, so no row view is passed.
        list.performItemClick(null, row, row);
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work posted by the button, such as the next dialog or finishing the activity,
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tag(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The tag dialog's custom view holds the name field as its first child.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(0)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void searchResultIsAddedWithItsTag() {
        // Under this locale numbers format with a comma, and the stored coordinates must still
        // read back as the same doubles.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        Favourites activity = open("pickup");
        ListView list = search(activity, "Whitefield");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(WHITEFIELD, list.getAdapter().getItem(0));

        // The positive button on a search result starts an add, which opens the tag dialog.
        choose(list, 0, DialogInterface.BUTTON_POSITIVE);
        tag("Office");
        assertEquals(WHITEFIELD + " successfully added", alertMessage());
        // After the add the list switches back to favourites, showing the new one as tag, newline,
        // address.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Office\n" + WHITEFIELD, list.getAdapter().getItem(0));
        try (Cursor c = db().rawQuery("select areaName, latitude, longitude, zoneid from areaNames where City='favourite'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(WHITEFIELD, c.getString(0));
            assertEquals(12.9698, c.getDouble(1), 1e-6);
            assertEquals(77.7500, c.getDouble(2), 1e-6);
            assertEquals("Office", c.getString(3));
        }
    }

    @Test
    public void searchKeepsToTheAreaAndAddRefusesAnEmptyTagAndAPlaceAlreadySaved() {
        saveFavourite("Home", KORAMANGALA, 12.9352, 77.6245);
        Favourites activity = open("pickup");
        // every stub place is in India; the search box around 12.93, 77.62 holds Bengaluru's four
        ListView list = search(activity, "India");
        // All four Bengaluru places match "India"; KORAMANGALA is listed as a plain result even
        // though it is already saved.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(KORAMANGALA, list.getAdapter().getItem(0));
        assertEquals(WHITEFIELD, list.getAdapter().getItem(1));

        choose(list, 1, DialogInterface.BUTTON_POSITIVE);
        // An empty tag is refused with a prompt to type a name.
        tag("");
        assertEquals("Please type a name for your favourite", alertMessage());

        // The saved address is refused even under a new tag, so duplicates are matched by address;
        // the count stays at one.
        choose(list, 0, DialogInterface.BUTTON_POSITIVE);
        tag("Work");
        assertEquals(KORAMANGALA + " already exists", alertMessage());
        assertEquals(1, favourites());
    }

    @Test
    public void deleteRemovesTheFavourite() {
        saveFavourite("Home", KORAMANGALA, 12.9352, 77.6245);
        saveFavourite("Office", OFFICE, 12.9850, 77.7280);
        Favourites activity = open("pickup");
        ListView list = activity.findViewById(R.id.lvBusStops);
        assertEquals("Home\n" + KORAMANGALA, list.getAdapter().getItem(0));

        // The neutral button deletes, and the message quotes the row text with its tag and
        // newline.
        choose(list, 0, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Home\n" + KORAMANGALA + " successfully deleted", alertMessage());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Office\n" + OFFICE, list.getAdapter().getItem(0));
        assertEquals(1, favourites());
    }

    @Test
    public void pickReturnsTheFavouriteToTheCaller() {
        saveFavourite("Home", KORAMANGALA, 12.9352, 77.6245);
        saveFavourite("Office", OFFICE, 12.9850, 77.7280);
        Favourites activity = open("drop");
        // Row 1 is the second favourite saved. Its positive button picks it, finishing with
        // RESULT_OK and its address, coordinates and the txtbox passed in.
        choose(activity.findViewById(R.id.lvBusStops), 1, DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(OFFICE, result.getStringExtra("address"));
        assertEquals(12.9850, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(77.7280, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("drop", result.getStringExtra("txtbox"));
    }

    /** Moves the local date to the given weekday (same time of day) through the default time zone. */
    private static void today(int weekday) {
        // Counts the days from the UTC weekday forward to the target. From Thursday (5) to
        // Saturday (7) that is (7 - 5 + 7) % 7 = 2, so the zone's offset becomes two days; it is
        // zero when today is already the target.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int days = (weekday - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        TimeZone.setDefault(new SimpleTimeZone(days * 86_400_000, "Shifted"));
        // Guards that the shifted default zone really yields the wanted local weekday.
        assertEquals(weekday, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    private void phone(String number) {
        // A null number models a device that reports no line number.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    @Test
    public void searchOnAWeekendShowsTheNoServiceNotice() {
        // Four runs, each number on Saturday and on Sunday: all show the notice and leave search
        // enabled.
        for (String number : new String[] {"+919845012345", null})
        for (int weekday : new int[] {Calendar.SATURDAY, Calendar.SUNDAY}) {
            phone(number);
            today(weekday);
            Favourites activity = open("pickup");
            activity.findViewById(R.id.btnSearch).performClick();
            assertEquals("Thank you for using our App.  There is no service over weekends", alertMessage());
            assertTrue(activity.findViewById(R.id.btnSearch).isEnabled());
        }
    }

    @Test
    public void exemptNumberAndWeekdaysGoOnToTheRouteSearch() {
        // R1 is the only route and has a start time, so R9 cannot be resolved.
        db().execSQL("insert into routes values ('R1', 'R1', '08:00:00')");
        // Each case is phone, weekday, route and expected alert. The first number goes on even on
        // a weekend, and the India number on a weekday; R1 gives no alert, while R9 gives the
        // start-time error.
        String[][] cases = {
                {"+15550010000", "" + Calendar.SATURDAY, "R1", ""},
                {"+919845012345", "" + Calendar.WEDNESDAY, "R1", ""},
                {"+919845012345", "" + Calendar.WEDNESDAY, "R9", "Error determining start time..."},
                {"+15550010000", "" + Calendar.SUNDAY, "R9", "Error determining start time..."},
        };
        for (String[] c : cases) {
            phone(c[0]);
            today(Integer.parseInt(c[1]));
            Favourites activity = open("pickup");
            ((AutoCompleteTextView) activity.findViewById(R.id.lvRoutes)).setText(c[2]);
            activity.findViewById(R.id.btnSearch).performClick();
            // Search stays enabled exactly when an error alert is expected; the route text labels
            // the assertion.
            assertEquals(c[2], c[3].length() > 0, activity.findViewById(R.id.btnSearch).isEnabled());
            assertEquals(c[3], alertMessage());
        }
    }
}
