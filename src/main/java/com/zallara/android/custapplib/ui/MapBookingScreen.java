package com.zallara.android.custapplib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

// The booking form: pickup and drop chosen from Favourites, a car type, and a start of the taxi
// or service order form. No map is drawn.
public class MapBookingScreen extends AppCompatActivity {
	private static final int CHOOSE_PLACE = 1;
	private AppConfig config;
	private EditText txtPickup, txtDrop;
	private Spinner spnCarType;
	/**
	 * Stay 0 until a pickup is chosen, so the forms then receive "0.0".
	 */
	private double pickupLatitude = 0, pickupLongitude = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapbookingscreen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		config = AppConfig.getInstance(this);

		// Opened from a push alert, the intent names the booking and the vehicle.
		String bookingid = getIntent().getStringExtra("bookingid");
		String vehicleid = getIntent().getStringExtra("vehicleid");
		// The booking banner appears only when both extras are present and non-empty.
		if (bookingid != null && bookingid.length() > 0 && vehicleid != null && vehicleid.length() > 0) {
			TextView txtBookingInfo = (TextView) findViewById(R.id.txtBookingInfo);
			txtBookingInfo.setText(getString(R.string.map_booking_info, bookingid, vehicleid));
			txtBookingInfo.setVisibility(View.VISIBLE);
		}

		txtPickup = (EditText) findViewById(R.id.txtPickup);
		txtDrop = (EditText) findViewById(R.id.txtDrop);

		spnCarType = (Spinner) findViewById(R.id.spnCarType);
		ArrayAdapter<String> carTypes = new ArrayAdapter<String>(this, R.layout.singlerow, R.id.label,
				getResources().getStringArray(R.array.map_car_types));
		spnCarType.setAdapter(carTypes);

		((Button) findViewById(R.id.btnChoosePickup)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePlace("pickup");
			}
		});
		((Button) findViewById(R.id.btnChooseDrop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePlace("drop");
			}
		});
		((Button) findViewById(R.id.btnBookTaxi)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The taxi form always starts as a cash booking with no card and no amount.
				Intent intent = bookingIntent(TaxiOrderForm.class);
				intent.putExtra("paymenttype", "Cash");
				intent.putExtra("cardno", "");
				intent.putExtra("amount", "");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		((Button) findViewById(R.id.btnBookService)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = bookingIntent(ServiceOrderForm.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	// Favourites returns the chosen place for the field named by "txtbox".
	private void choosePlace(String txtbox) {
		Intent intent = new Intent(MapBookingScreen.this, Favourites.class);
		intent.putExtra("txtbox", txtbox);
		// Favourites also receives the current location, alongside the name of the field to fill.
		OpeningSplash.putLastLocation(this, intent);
		startActivityForResult(intent, CHOOSE_PLACE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	// The extras both order forms read; the taxi form also reads paymenttype, cardno and amount.
	// The pickup text is both the full address and the pickup area ("postalcode"), which the
	// forms show, send as PickupArea and store as the booking's pickup area.
	private Intent bookingIntent(Class<?> form) {
		String pickup = txtPickup.getText().toString();
		Intent intent = new Intent(MapBookingScreen.this, form);
		intent.putExtra("name", config.getName());
		intent.putExtra("phoneno", config.getPhone());
		intent.putExtra("FullAddress", pickup);
		intent.putExtra("postalcode", pickup);
		intent.putExtra("destination", txtDrop.getText().toString());
		intent.putExtra("latitude", String.valueOf(pickupLatitude));
		intent.putExtra("longitude", String.valueOf(pickupLongitude));
		// City is always sent empty. Country carries the region setting.
		intent.putExtra("City", "");
		intent.putExtra("Country", config.getRegion());
		intent.putExtra("cartype", spnCarType.getSelectedItem().toString());
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves both fields unchanged.
		if (requestCode == CHOOSE_PLACE && resultCode == RESULT_OK && data != null) {
			String txtbox = data.getStringExtra("txtbox");
			String address = data.getStringExtra("address");
			// Favourites echoes txtbox back, and that decides which field takes the address. Only
			// the pickup keeps coordinates; the drop keeps just its text.
			if ("pickup".equals(txtbox)) {
				txtPickup.setText(address);
				pickupLatitude = data.getDoubleExtra("latitude", 0);
				pickupLongitude = data.getDoubleExtra("longitude", 0);
			} else if ("drop".equals(txtbox)) {
				txtDrop.setText(address);
			}
		}
	}
}
