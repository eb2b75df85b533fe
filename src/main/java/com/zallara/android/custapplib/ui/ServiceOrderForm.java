/*
 * A two-step booking screen that collects a date, then a time, checks each against advance-booking
 * limits and sends the order in the background. Customer details and coordinates arrive as Intent
 * extras in onCreate, and the service settings come from AppConfig and shared preferences. The
 * continue button first checks the date and reveals the time picker, then checks the time and asks
 * for confirmation. Confirming runs submitBooking, which posts the booking, stores it in a local
 * SQLite file and reports the outcome. With no data connection it offers to send the order by SMS
 * instead.
 */
package com.zallara.android.custapplib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.zallara.android.custapplib.net.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;

public class ServiceOrderForm extends Activity {

	/**
	 * Its label marks the step: "Next" while the date is being chosen and "Send" once the time
	 * picker is showing.
	 */
	Button btnContinue;
	Button btnPrev;

	/**
	 * Built in onCreate from the latitude and longitude extras; it stays null when they are
	 * missing or unparsable, and doInBackground then sends "0.0" coordinates and no zone.
	 */
	private Location currLoc;
	private Location gpsLoc;
	private Location networkLoc;
	private String City;
	private String Country;
	private String latlongs;
	private String txtName;
	private String txtPhone;
	private String txtAddress;
	private String txtPostalCode;
	private DatePicker txtDate;
	private String cartype;
	private AppConfig config;
	private TimePicker txtTime;
	private Handler mHandler = new Handler();
	private LocationManager locationMgr;
	private static final int BACK_ID = Menu.FIRST;
	private static final int CLEAR_ID = Menu.FIRST + 1;
	/**
	 * Milliseconds in a minute, used to turn a time difference into whole minutes.
	 */
	private static final int ONE_MINUTE = 1000 * 60;
	/**
	 * Shared by getZoneName and doInBackground; each opens and closes it in turn on the same
	 * background thread, zone lookup first.
	 */
	SQLiteDatabase sdb;
	DbHelper dbh = new DbHelper(this);
	/**
	 * Directory prefix for the SQLite files "areaNames.sqlite" and "customerapp.sqlite".
	 */
	private String strVendPath = "";
	String customer = "";
	String region = "";
	/**
	 * Read from default shared preferences; an empty value makes doInBackground post straight to
	 * the tracking server without the separate booking request.
	 */
	String bookingurl = "";
	/**
	 * Today's year, zero-based month and day, captured in initUI and used as the lower bound by
	 * the date listener.
	 */
	int minYear;
	int minMonth;
	int minDay;

	/**
	 * Each press advances one step: the date step checks the 15-day limit and switches to the time
	 * picker, and the time step checks the lead time and office hours before asking for
	 * confirmation.
	 */
	View.OnClickListener mOrderButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (txtDate.getVisibility() == View.VISIBLE) {
				SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd");
				Calendar selDate = Calendar.getInstance();

				// The picker month is zero-based, hence the +1 before parsing.
				String selectedDate = String.format("%4d-%02d-%02d",
						txtDate.getYear(), txtDate.getMonth() + 1,
						txtDate.getDayOfMonth());
				try {
					// A parse failure is ignored, so selDate keeps the current time.
					selDate.setTime(sdfDate1.parse(selectedDate));
				} catch (Exception e) {
				}

				Calendar nextDate = Calendar.getInstance();
				nextDate.add(Calendar.DATE, 15);// Number of Days to add

				// The selected date is parsed at midnight, so any day earlier than now plus 15
				// days passes.
				if (selDate.before(nextDate)) {
					txtDate.setVisibility(View.GONE);
					txtTime.setVisibility(View.VISIBLE);
					txtTime.requestFocus();
					btnContinue.setText("Send");
				} else {
					displayAlert("Error", "Maximum 15 days in Advance only");
				}

			} else {
				// Check how much is pre-advanced

				SimpleDateFormat sdfDate1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Calendar selDate = Calendar.getInstance();

				String selectedDate = String.format("%4d-%02d-%02d %02d:%02d",
						txtDate.getYear(), txtDate.getMonth() + 1,
						txtDate.getDayOfMonth(), txtTime.getCurrentHour(),
						txtTime.getCurrentMinute());
				try {
					selDate.setTime(sdfDate1.parse(selectedDate));
				} catch (Exception e) {
				}

				// diffMins is the whole minutes between the chosen pickup and now; a past time
				// gives a negative value.
				Calendar nextDate = Calendar.getInstance();

				// difference in minutes
				long diffMins = (selDate.getTime().getTime() - nextDate
						.getTime().getTime())
						/ ONE_MINUTE;

				// Needs at least 1140 minutes (19 hours) of lead time and a pickup hour from 10 to
				// 17 inclusive; for example 17:59 passes the hour check and 18:00 does not.
				if (diffMins >= 1140
						&& (selDate.get((Calendar.HOUR_OF_DAY)) >= 10)
						&& (selDate.get((Calendar.HOUR_OF_DAY)) < 18))
				{
					// Only "Proceed" triggers the booking; "Change" only closes the dialog and
					// leaves the time picker showing.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ServiceOrderForm.this);
					builder.setMessage(
							"Please verify the details\n\nName:" + txtName
									+ "\n\nPhone:" + txtPhone
									+ "\n\nPickup at: "
									+ txtPostalCode)
							.setPositiveButton("Proceed",
									dialogClickListenerSubmit)
							.setNegativeButton("Change",
									dialogClickListenerSubmit).show();
				} else {
					displayAlert(
							"Error",
							"Advance bookings has to be atleast 24hrs in advance and during office hours");
				}

			}
		}
	};

	DialogInterface.OnClickListener dialogClickListenerSubmit = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				try {

					// Started with the application context, which doInBackground does not read.
					new submitBooking()
							.execute(ServiceOrderForm.this.getApplicationContext());

				} catch (Exception e) {
				}

				break;

			case DialogInterface.BUTTON_NEGATIVE:

				break;
			}
		}
	};

	/**
	 * From the time step it returns to the date picker and resets the continue label to "Next".
	 */
	View.OnClickListener mPrevButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// back events

			if (txtDate.getVisibility() == View.VISIBLE) {
				// Pressed on the date step, this hides both pickers.
				txtDate.setVisibility(View.GONE);
				txtTime.setVisibility(View.GONE);
				btnContinue.setText("Next");
			} else if (txtTime.getVisibility() == View.VISIBLE) {
				txtDate.setVisibility(View.VISIBLE);
				txtTime.setVisibility(View.GONE);
				txtDate.requestFocus();
				btnContinue.setText("Next");
			}

		}
	};

	/**
	 * Any exception while reading extras is swallowed, so fields read after a failing step stay
	 * null while the rest of setup still runs.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			setContentView(R.layout.serviceorderform);
			// Obtain the shared Config instance.
			config = AppConfig.getInstance(this);

			Intent intent = getIntent();
			txtName = intent.getStringExtra("name");
			txtPhone = intent.getStringExtra("phoneno");
			txtAddress = intent.getStringExtra("FullAddress");
			txtPostalCode = intent.getStringExtra("postalcode");

			// An empty full address falls back to the postal code, which is also what is shown as
			// the pickup area.
			if (txtAddress == null || txtAddress.length() == 0)
				txtAddress = txtPostalCode;

			TextView tv = ((TextView) findViewById(R.id.txtPickupArea));
			tv.setText(txtAddress);

			City = intent.getStringExtra("City");
			Country = intent.getStringExtra("Country");
			cartype = intent.getStringExtra("cartype");

			// A missing or non-numeric latitude or longitude throws here and leaves currLoc null.
			double latitude = Double.parseDouble(intent
					.getStringExtra("latitude"));
			double longitude = Double.parseDouble(intent
					.getStringExtra("longitude"));
			currLoc = new Location("");
			currLoc.setLatitude(latitude);
			currLoc.setLongitude(longitude);

		} catch (Exception e) {

		}
		// Must run before the buttons are wired, because both listeners read txtDate and txtTime.
		initUI();
		btnContinue = (Button) findViewById(R.id.orderbutton);
		btnContinue.setOnClickListener(mOrderButtonListener);
		btnContinue.setText("Next");

		btnPrev = (Button) findViewById(R.id.btnBack);
		btnPrev.setOnClickListener(mPrevButtonListener);
		btnPrev.setText("Prev");

		customer = config.getCustomer();
		region = config.getRegion();

		// Read once per creation; a changed preference takes effect only when the screen is
		// created again.
		bookingurl = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("bookingurl", "");

		strVendPath = config.getPath();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Finds both pickers, presets the time about 46 minutes ahead and installs the date range
	 * limits, then hides the time picker so the screen opens on the date step.
	 */
	private void initUI() {
		txtTime = (TimePicker) findViewById(R.id.time);
		txtDate = (DatePicker) findViewById(R.id.dtPicker);

		txtTime.setIs24HourView(true);

		Calendar calendar = Calendar.getInstance();

		try {
			// At 10:12 the minute becomes 58 and the hour is unchanged; after minute 15 the hour
			// is advanced by one as well. Any picker error is ignored.
			if (calendar.get(Calendar.MINUTE) <= 15)
				txtTime.setCurrentMinute(calendar.get(Calendar.MINUTE) + 46);
			else {
				txtTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY) + 1);
				txtTime.setCurrentMinute(calendar.get(Calendar.MINUTE) + 46);
			}
		} catch (Exception ex) {

		}

		// Captured once here, so the allowed date range does not move if the screen stays open
		// past midnight.
		minYear = calendar.get(Calendar.YEAR);
		minMonth = calendar.get(Calendar.MONTH);
		minDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Clamps the picker into a window of today through next month. A date before today resets
		// to today, a later year or a month past next month resets to the same day next month (or
		// next month's last day when it has fewer days), and a day more than 7 past today in the
		// current month is pulled back to today plus 7.
		txtDate.init(minYear, minMonth, minDay,
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// next is the same day one month ahead; Calendar rolls it into the next
						// year from December and clamps it to the month's last day.
						Calendar next = Calendar.getInstance();
						next.set(minYear, minMonth, minDay);
						next.add(Calendar.MONTH, 1);

						if (year < minYear)
							view.updateDate(minYear, minMonth, minDay);

						if (monthOfYear < minMonth && year == minYear)
							view.updateDate(minYear, minMonth, minDay);

						if (dayOfMonth < minDay && year == minYear
								&& monthOfYear == minMonth)
							view.updateDate(minYear, minMonth, minDay);

						// The rules run in order and each can call updateDate again, so when
						// several match, the last one sets the date.
						if (year > next.get(Calendar.YEAR) || year > minYear && monthOfYear > next.get(Calendar.MONTH))
							view.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));

						if (monthOfYear > (minMonth + 1) && year == minYear)
							view.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));

						if (dayOfMonth > minDay + 7 && year == minYear
								&& monthOfYear == minMonth)
							view.updateDate(minYear, minMonth, minDay + 7);
					}
				});

		// Hiding the time picker and the calendar view leaves only the spinner-style date picker
		// on the first step.
		txtTime.setVisibility(View.GONE);
		txtDate.setCalendarViewShown(false);
	}

	/**
	 * Sends the booking off the UI thread. Its result string drives onPostExecute: "failed" or an
	 * internal error shows an error, "Sms" offers an SMS fallback, and anything else counts as
	 * success.
	 */
	private class submitBooking extends AsyncTask<Context, Void, String> {

		/**
		 * Created and shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog dialog;
		String jobid = ""; // a unique key
		String dateTime = "";
		String timeRequired = "";
		int quantity = 1;
		String selectedDate = "";
		String tariff = "";
		String jobids = "";
		/**
		 * Collects the tracking server's replies; a booking rejection replaces it with "failed",
		 * and no connection sets "Sms".
		 */
		String result = "";

		/**
		 * Runs on the UI thread and snapshots the pickers into strings before doInBackground runs:
		 * dateTime as "yyyy-MM-dd HH:mm:00", timeRequired as "HH:mm" and selectedDate as
		 * "dd-MM-yyyy".
		 */
		@Override
		protected void onPreExecute() {
			// booking logic here

			dateTime = String.format("%d-%02d-%02d %02d:%02d:00",
					txtDate.getYear(), txtDate.getMonth() + 1,
					txtDate.getDayOfMonth(), txtTime.getCurrentHour(),
					txtTime.getCurrentMinute());

			Calendar selDate = Calendar.getInstance();
			selDate.get(Calendar.HOUR_OF_DAY);
			selDate.get(Calendar.MINUTE);

			// The prefix is the first five characters of the name, or one fewer than the name's
			// length when it is shorter; "Ann" gives "An".
			int templateLength = 5;
			// generate jobid based on the name, phone and current time
			if (txtName.length() < 5)
				templateLength = txtName.length() - 1;
			// The phone part adds no characters, and the epoch seconds make the key differ between
			// submissions made in different seconds.
			jobid = "GLA" + txtName.substring(0, templateLength)
					+ txtPhone.substring(5, 5)
					+ "125"
					+ (System.currentTimeMillis() / 1000L);

			quantity = 1;
			timeRequired = String.format("%02d:%02d", txtTime.getCurrentHour(),
					txtTime.getCurrentMinute());

			selectedDate = String.format("%02d-%02d-%04d",
					txtDate.getDayOfMonth(), txtDate.getMonth() + 1,
					txtDate.getYear());

			@SuppressWarnings("unused")
			Date date = new Date();
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat sdfDate1 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdfDateDot = new SimpleDateFormat("HH:mm");

			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			try {
				dialog = new ProgressDialog(ServiceOrderForm.this);
				dialog.setMessage(getString(R.string.booking));
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception ex) {
				displayAlert("Error", "Date issue");
			}
		}

		/**
		 * Runs off the UI thread; its return value is the string that onPostExecute examines.
		 */
		@Override
		protected String doInBackground(Context... key) {

			String outcome = "Internal Error.  Try again";
			String Latitude = "0.0";
			String Longitude = "0.0";
			if (currLoc != null) {

				Latitude = Double.toString(currLoc.getLatitude());
				Longitude = Double.toString(currLoc.getLongitude());
			}
			// With no location there is no zone to look up.
			String Zoneid = currLoc == null ? "" : getZoneName(currLoc.getLatitude(),
					currLoc.getLongitude());
			// Send the booking

			String DZoneid = "";
			SimpleDateFormat sdfDateDot = new SimpleDateFormat(
					"dd-MMM-yyyy HH:mm");
			SimpleDateFormat sdfDate1 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// If dateTime cannot be parsed, date stays null and only the stack trace is printed.
			Date date = null;
			try {
				date = sdfDate1.parse(dateTime);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			try {

				// quantity is 1, so this sends a single booking; each pass tags the key with "_"
				// and the pass index.
				for (int j = 0; j < quantity; j++) {
					HashMap<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("loc_lat", Latitude);
					nameValuePairs.put("loc_long", Longitude);
					nameValuePairs.put("Address", txtAddress);
					nameValuePairs.put("Name", txtName);
					nameValuePairs.put("Phone", txtPhone);
					nameValuePairs.put("Date_Required", selectedDate);
					nameValuePairs.put("Time_Required", timeRequired);
					nameValuePairs.put("Date_Time", dateTime);
					nameValuePairs.put("Taxi_Type", cartype);
					nameValuePairs.put("PickupArea", txtPostalCode);
					nameValuePairs.put("customer", customer);
					nameValuePairs.put("city", City);

					nameValuePairs.put("jobid", jobid + "_" + j);
					// Only the presence of an active network is tested; without one the result
					// becomes "Sms" and nothing is sent.
					if (isNetworkAvailable()) {

						// call the new http url call here
						if (bookingurl.length() > 0) {

							// The pickup time is reformatted to "dd-MMM-yyyy HH:mm", and the
							// free-text fields are URL-encoded as UTF-8.
							String bookingReply = NetworkUtil.getData(bookingurl
									+ "MAPP/Default.aspx?" + "Name="
									+ URLEncoder.encode(txtName, "UTF-8")
									+ "&MobileNo=" + txtPhone
									+ "&PickupDatetime="
									+ URLEncoder.encode(sdfDateDot.format(date), "UTF-8")
									+ "&FlatNo=&Street="
									+ URLEncoder.encode(txtAddress, "UTF-8")
									+ "&LandMark="
									+ URLEncoder.encode(txtPostalCode, "UTF-8")
									+ "&ZoneId=" + Zoneid + "&PickUpLat="
									+ Latitude + "&PickupLOng=" + Longitude
									+ "&Tariff=" + tariff + "&DzoneId="
									+ DZoneid + "&pSuburb=" + "&Vehicle="
									+ cartype);

							// A reply containing "101" or an empty reply is taken as a rejection.
							if (!bookingReply.contains("101")
									&& bookingReply.length() > 0) {
								// The reply is split on "<", and the text before the first "<" is
								// used as the booking number; a reply without "<" or containing
								// "String or binary" counts as failed.
								String[] splitString = bookingReply.split("<");
								if (splitString.length > 1
										&& !bookingReply
												.contains("String or binary")) {
									// The key is replaced with the returned number, so the
									// tracking post and the local row use the booking number, not
									// the generated key.
									jobid = "GLA_" + splitString[0];
									nameValuePairs.put("jobid", jobid + "_"
											+ j);
									jobids = jobids + splitString[0] + "\n";
									// The booking is then forwarded to the tracking server and its
									// reply is appended to result.
									result = result + NetworkUtil
											.postData(
													config.getServer()
															+ "track/pages/trk_send_app_request.php",
													nameValuePairs);

									// save the job details into sqlite
									try {
										// The local copy is saved only after both requests went
										// through; a failure to save shows a toast but does not
										// change result.
										sdb = dbh.openFutureDataBase(strVendPath
												+ "customerapp.sqlite");
										String query = "insert into bookings(endtime,bookingid,address,pickuparea, droparea,traveldate,cancelled) values (null,?,?,?,'',?,0)";

										sdb.execSQL(query, new Object[] {
												jobid + "_" + j, txtAddress,
												txtPostalCode, dateTime });
										sdb.close();

									} catch (Exception sql) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(ServiceOrderForm.this,
														"Error saving the job on your phone...",
														Toast.LENGTH_SHORT).show();
											}
										});
									}

								} else
									result = "failed";
							} else
								result = "failed";
						} else {
							// In this direct path spaces are stripped from the key sent to the
							// server, while jobids and the stored row keep the key as generated.
							nameValuePairs.put("jobid",
									(jobid.replace(" ", "")) + "_" + j);
							jobids = jobids + jobid + "_" + j + "\n";
							// No reply means nothing was booked: the null goes to the
							// NullPointerException catch before the booking is stored.
							result = result + Objects.requireNonNull(NetworkUtil
									.postData(
											config.getServer()
													+ "track/pages/trk_send_app_request.php",
											nameValuePairs));

							// save the job details into sqlite
							try {
								// Here a failure to save is silently ignored.
								sdb = dbh.openFutureDataBase(strVendPath
										+ "customerapp.sqlite");
								String query = "insert into bookings(endtime,bookingid,address,pickuparea, droparea,traveldate,cancelled) values (null,?,?,?,'',?,0)";
								sdb.execSQL(query, new Object[] {
										jobid + "_" + j, txtAddress,
										txtPostalCode, dateTime });
								sdb.close();

							} catch (Exception sql) {
							}
						}
					} else {
						// Overwrites anything collected earlier, so onPostExecute offers the SMS
						// fallback.
						result = "Sms";
					}

				}
			} catch (NullPointerException npe) {
				// Returns the preset message, whose "Internal" makes onPostExecute show the error
				// dialog.
				return outcome;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Its "Internal error" prefix also routes to the error dialog.
				return "Internal error" + e.toString();
			}

			// An empty result (direct post with an empty reply) is also treated as success.
			outcome = result;
			return outcome;
		}

		/**
		 * Runs on the UI thread after doInBackground and closes the progress dialog before
		 * choosing which dialog to show.
		 */
		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();

			// "failed" or an internal error is checked before "Sms", so a result containing both
			// shows the error.
			if (result.contains("failed") || result.contains("Internal")) {
				displayAlert("Error", "Error sending the booking, please try again..."
						+ result);
			} else if (result.contains("Sms")) {

				new AlertDialog.Builder(ServiceOrderForm.this)
						.setMessage("Cannot detect Data Connection, do you want to send via SMS?")
						.setPositiveButton("Yes", dialogClickListenerSMS)
						.setNegativeButton("No", dialogClickListenerSMS)
						.show();
			} else {

				// The "Success" title makes displayAlert close the screen when OK is pressed.
				displayAlert(
						"Success",
						"Booking ID(s): "
								+ jobids
								+ "\nVehicle will be assigned 45mins before the pickup time based on the availability of the vehicles at the time.");
			}
		}
	}

	/**
	 * Only "Yes" composes and sends the SMS; "No" just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListenerSMS = new DialogInterface.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				Date date = new GregorianCalendar(txtDate.getYear(), txtDate.getMonth(),
						txtDate.getDayOfMonth()).getTime();
				SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
				SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdfDate2 = new SimpleDateFormat("HH:mm");

				// Fields are joined with "[": name, address, hour:minute without zero padding
				// (9:05 becomes "9:5"), vehicle type, postal code, date as dd-MM-yyyy, a fixed
				// label and the city.
				String messageText = txtName + "[" + txtAddress + "["
						+ txtTime.getCurrentHour() + ":"
						+ txtTime.getCurrentMinute() + "[" + cartype + "["
						+ txtPostalCode + "[" + sdfDate.format(date)
						+ "[" + "Sample Cab Co" + "[" + City;
				placeSMS(messageText);
				break;

			case DialogInterface.BUTTON_NEGATIVE:

				break;
			}
		}
	};

	/**
	 * Sends the message as one SMS without checking delivery, always reports success and returns
	 * true; the success alert then closes the screen.
	 */
	public boolean placeSMS(String message) {

		TelephonyManager manager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		SmsManager smsManager = SmsManager.getDefault();

		// Prefixes the text with "Taxi[" so it uses the same "[" field separator.
		smsManager.sendTextMessage("55500", null, "Taxi[" + message, null, null);
		displayAlert("Success", "Message Sent, please check your message inbox for response");
		return true;
	}

	/**
	 * Returns true on WiFi; otherwise true only when the telephony network type is one of the
	 * listed mobile types.
	 */
	protected boolean isNetwork3G() {
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();

		boolean bRes = true;
		// A null active network also reaches the telephony check instead of returning false.
		if (info == null
				|| info.getType() != ConnectivityManager.TYPE_WIFI) {
			// Not on WiFi or no network connected
			TelephonyManager mTelephonyManager = (TelephonyManager) this
					.getSystemService(TELEPHONY_SERVICE);
			int netType = mTelephonyManager.getNetworkType();
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_LTE:
				bRes = true;
				break;
			default:
				bRes = false;
				break;
			}
		}

		return bRes;
	}

	/**
	 * Any active network counts, whether or not it actually reaches the server.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * One OK button; when the title contains "Success" it also finishes the activity, which is how
	 * a completed booking or SMS ends the screen.
	 */
	protected void displayAlert(String title, String message) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(title);
		confirm.setMessage(message);

		if (title.contains("Success"))
			confirm.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							ServiceOrderForm.this.finish();
						}
					});
		else
			confirm.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

		AlertDialog alert = confirm.show();
		alert.show();
	}

	/**
	 * Same dialog without the finishing behaviour; its OK handler does nothing beyond the dialog's
	 * own dismissal.
	 */
	protected void displayErrorAlert(String title, String message) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(title);
		confirm.setMessage(message);

		confirm.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = confirm.show();
		alert.show();
	}

	/**
	 * Looks up the first non-empty zone id near the point in areaNames.sqlite, trying a tighter
	 * box before a wider one; any error or no match returns an empty string.
	 */
	public String getZoneName(double latitude, double longitude) {

		try {

			sdb = dbh.openFutureDataBase(strVendPath + "areaNames.sqlite");

			// The box is ±0.005 degrees on each axis, so latitude 1.300 searches 1.295 to 1.305.
			String selectQuery = "select zoneid ,City from areaNames where latitude between "
					+ (latitude - 0.005)
					+ " and "
					+ (latitude + 0.005)
					+ " and longitude between "
					+ (longitude - 0.005)
					+ " and "
					+ (longitude + 0.005) + " limit 1";

			Cursor c = sdb.rawQuery(selectQuery, null);

			// widen the search area when nothing is found nearby
			if (c.getCount() == 0) {
				// Second try with ±0.01 degrees, twice the first margin.
				selectQuery = "select zoneid,City from areaNames where latitude between "
						+ (latitude - 0.01)
						+ " and "
						+ (latitude + 0.01)
						+ " and longitude between "
						+ (longitude - 0.01)
						+ " and "
						+ (longitude + 0.01)
						+ " limit 1";

				c = sdb.rawQuery(selectQuery, null);

			}

			// Because of "limit 1" at most one row is examined; an empty zone id falls through and
			// returns "".
			if (c.getCount() > 0 && c.moveToFirst()) {

				do {
					if (c.getString(0).length() > 0) {
						sdb.close();
						return c.getString(0);

					}

				} while (c.moveToNext());
			} else {
				sdb.close();
				return "";
			}

		} catch (Exception ex) {
			// The database is closed on every exit path so the shared sdb is not left open.
			if (sdb != null)
				sdb.close();

			return "";
		}

		sdb.close();

		return "";
	}

	/**
	 * Starts the platform fade-out animation on the view and returns it so the caller can track
	 * it.
	 */
	public static Animation runFadeOutAnimationOn(Activity ctx, View target) {
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_out);
		target.startAnimation(animation);

		return animation;
	}

	@Override
	protected void onDestroy() {
		// Applied to the whole window before the activity is torn down.
		runFadeOutAnimationOn(this, getWindow().getDecorView());
		super.onDestroy();
	}

}
