/*
 * Home screen after sign-in: it greets the user by the stored name and wires each button to start
 * one activity through launch, which adds a slide animation. Favourites is started with the last
 * known location as extras, and the profile screen with launchtype "EDIT". putLastLocation is
 * static and package-visible, so MapBookingScreen puts the same extras when it opens Favourites.
 */
package com.zallara.android.custapplib.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

// The app's home after sign-in: one button for each screen that nothing else starts.
public class OpeningSplash extends AppCompatActivity {
	private AppConfig config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opening_splash);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getName returns "" rather than null when no name is stored, so length() can be called on
		// it directly.
		config = AppConfig.getInstance(this);
		TextView txtGreeting = (TextView) findViewById(R.id.txtGreeting);
		String name = config.getName();
		// A stored name fills the splash_greeting_name format, and an empty one falls back to the
		// plain greeting.
		if (name.length() > 0)
			txtGreeting.setText(getString(R.string.splash_greeting_name, name));
		else
			txtGreeting.setText(R.string.splash_greeting);

		((Button) findViewById(R.id.btnBookRide)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch(new Intent(OpeningSplash.this, MapBookingScreen.class));
			}
		});
		((Button) findViewById(R.id.btnMyBookings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch(new Intent(OpeningSplash.this, BookingsList.class));
			}
		});
		((Button) findViewById(R.id.btnDriverJobs)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch(new Intent(OpeningSplash.this, DriverJobsList.class));
			}
		});
		((Button) findViewById(R.id.btnFavourites)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OpeningSplash.this, Favourites.class);
				putLastLocation(OpeningSplash.this, intent);
				launch(intent);
			}
		});
		((Button) findViewById(R.id.btnSavedCards)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch(new Intent(OpeningSplash.this, CreditCards.class));
			}
		});
		((Button) findViewById(R.id.btnSchedule)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch(new Intent(OpeningSplash.this, ScheduledTrips.class));
			}
		});
		((Button) findViewById(R.id.btnProfile)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OpeningSplash.this, UserRegistration.class);
				intent.putExtra("launchtype", "EDIT");
				launch(intent);
			}
		});
	}

	/**
	 * overridePendingTransition must follow startActivity to apply to that transition. The new
	 * screen slides in from the right while this one slides out to the left.
	 */
	private void launch(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	// Puts the last known location, from GPS else from the network, as the "latitude" and
	// "longitude" extras Favourites reads; 0 when there is none or the permission is missing.
	static void putLastLocation(Context context, Intent intent) {
		LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// getLastKnownLocation throws SecurityException without location permission. Catching it
		// leaves location null, so both extras become 0.
		try {
			location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// GPS is tried first, and the network provider only when GPS has no cached fix.
			if (location == null)
				location = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
		}
		// Both extras are always put, as doubles, so readers that use getDoubleExtra get a value
		// even without a fix.
		intent.putExtra("latitude", location != null ? location.getLatitude() : 0d);
		intent.putExtra("longitude", location != null ? location.getLongitude() : 0d);
	}
}
