/*
 * Robolectric test that clicks each home button in turn and checks which activity it starts. A
 * last known GPS fix is set first, so the Favourites intent can be checked for its coordinates.
 * The profile button must open UserRegistration with launchtype EDIT.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpeningSplashTest extends AppTest {

    @Test
    public void eachHomeButtonOpensItsScreen() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Set before the home screen is built, so the location is known when the buttons are
        // clicked.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        OpeningSplash home = Robolectric.buildActivity(OpeningSplash.class).setup().get();

        // Each row pairs a button id with the activity its click must start.
        Object[][] buttons = {
                {R.id.btnBookRide, MapBookingScreen.class},
                {R.id.btnMyBookings, BookingsList.class},
                {R.id.btnDriverJobs, DriverJobsList.class},
                {R.id.btnFavourites, Favourites.class},
                {R.id.btnSavedCards, CreditCards.class},
                {R.id.btnSchedule, ScheduledTrips.class},
                {R.id.btnProfile, UserRegistration.class}};
        for (Object[] button : buttons) {
            home.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent only.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            if (button[1] == Favourites.class) {
                // The 1e-9 delta compares doubles. The default of 0 makes a missing extra fail
                // rather than pass.
                assertEquals(12.9716, started.getDoubleExtra("latitude", 0), 1e-9);
                assertEquals(77.5946, started.getDoubleExtra("longitude", 0), 1e-9);
            }
            if (button[1] == UserRegistration.class) {
                assertEquals("EDIT", started.getStringExtra("launchtype"));
            }
        }
    }
}
