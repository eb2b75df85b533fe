/*
 * Robolectric tests for the map booking screen. The first test chooses a pickup and a drop place,
 * each answered with a stubbed Favourites result. It then picks a car type and books, checks every
 * string extra passed to the taxi order form, and builds that form from the same intent. The
 * second test launches the screen with a booking alert intent and checks the info line. The choose
 * helper needs an already set up screen, because it clicks a button and takes the next started
 * intent from the queue.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapBookingScreenTest extends AppTest {

    /** Clicks a choose button and answers the Favourites it starts with a place. */
    private static void choose(MapBookingScreen form, int button, String address, double lat, double lng) {
        form.findViewById(button).performClick();
        Intent asked = shadowOf(form).getNextStartedActivity();
        assertEquals(Favourites.class.getName(), asked.getComponent().getClassName());
        // The "txtbox" extra is copied from the request into the result, so the answer carries the
        // same marker the screen sent. The place itself goes back as an address plus latitude and
        // longitude.
        Intent place = new Intent().putExtra("txtbox", asked.getStringExtra("txtbox"))
                .putExtra("address", address).putExtra("latitude", lat).putExtra("longitude", lng);
        // receiveResult hands the result to the screen's onActivityResult before returning, so the
        // chosen place is applied by the time choose returns.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, place);
    }

    @Test
    public void placesFromFavouritesGoToTheTaxiOrderForm() {
        // Name and phone are stored before the screen is built, so they can come out as the name
        // and phoneno extras.
        AppConfig config = AppConfig.getInstance(context);
        config.setName("Ravi Kumar");
        config.setPhone("9876543210");
        MapBookingScreen form = Robolectric.buildActivity(MapBookingScreen.class).setup().get();
        choose(form, R.id.btnChoosePickup, "MG Road, Bengaluru", 12.9756, 77.6066);
        choose(form, R.id.btnChooseDrop, "Kempegowda Airport", 13.1986, 77.7066);
        ((Spinner) form.findViewById(R.id.spnCarType)).setSelection(1);

        form.findViewById(R.id.btnBookTaxi).performClick();
        Intent order = shadowOf(form).getNextStartedActivity();
        assertEquals(TaxiOrderForm.class.getName(), order.getComponent().getClassName());
        // Each pair is an extra key and its expected value. The pickup address is expected under
        // both FullAddress and postalcode, and the coordinates come back as strings. Sedan is
        // whatever spinner position 1 holds, and City, cardno and amount are expected to be empty.
        String[][] extras = {{"name", "Ravi Kumar"}, {"phoneno", "9876543210"},
                {"FullAddress", "MG Road, Bengaluru"}, {"postalcode", "MG Road, Bengaluru"},
                {"destination", "Kempegowda Airport"}, {"latitude", "12.9756"}, {"longitude", "77.6066"},
                {"City", ""}, {"Country", "IN"}, {"cartype", "Sedan"}, {"paymenttype", "Cash"},
                {"cardno", ""}, {"amount", ""}};
        for (String[] extra : extras) {
            // The key is the assertion message, so a failure names the extra that differs.
            assertEquals(extra[0], extra[1], order.getStringExtra(extra[0]));
        }

        // Building the order form from the exact intent the screen sent checks that the form reads
        // those keys back into its pickup and drop fields.
        TaxiOrderForm taxi = Robolectric.buildActivity(TaxiOrderForm.class, order).setup().get();
        assertEquals("MG Road, Bengaluru", ((TextView) taxi.findViewById(R.id.txtPickupArea)).getText().toString());
        assertEquals("Kempegowda Airport", ((TextView) taxi.findViewById(R.id.txtDropArea)).getText().toString());
    }

    @Test
    public void openedFromAnAlertItShowsTheBookingAndVehicle() {
        // Only the booking id and vehicle id extras are set, as an alert would launch the screen.
        Intent alert = new Intent(context, MapBookingScreen.class)
                .putExtra("bookingid", "GLA_5012_0").putExtra("vehicleid", "KA01AB1234");
        MapBookingScreen form = Robolectric.buildActivity(MapBookingScreen.class, alert).setup().get();
        TextView info = form.findViewById(R.id.txtBookingInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().contains("GLA_5012_0"));
        assertTrue(info.getText().toString().contains("KA01AB1234"));
    }
}
