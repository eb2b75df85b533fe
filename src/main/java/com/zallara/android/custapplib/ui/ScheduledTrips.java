/*
 * Runs the weekly pickup and drop schedule screen: an employee picks a login and a logout shift
 * time for each day of a Sunday-based week, and scanning a trip code records a trip status.
 * Loading happens in a fixed chain: onCreate starts getShifts, which fills the two shift lists,
 * calls viewInit and then getEmpShift("Server"); that task fills the seven day labels and rewrites
 * the local SQLite schedules table. Saving turns the per-day fields into SQL statements and sends
 * each one as a queue message through sendMessageAsync. All these steps share the lastSunday
 * calendar, which many methods shift forward and then back. They also share the per-day time
 * fields and the per-day insert/update flags.
 */
package com.zallara.android.custapplib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.core.SimpleQueue;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zallara.android.custapplib.net.AmazonClientManager;
import com.zallara.android.custapplib.net.NetworkUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScheduledTrips extends Activity {

	public static Boolean inBackground = true;
	private String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Endpoint that sendSOAPUpdate posts to, read from the "tms" intent extra in onCreate.
	 */
	private String tmsLink;
	String[] addressList;

	boolean isAddressShowing = false;
	boolean isAddressSelected = false;
	private static final String ns = null;
	private String numOfMissedMessages;
	private SharedPreferences savedValues;
	private Spinner spinner1;
	private Spinner spinner2;
	private String spinnerFriday;
	private String spinner2Friday;
	List<Address> addresses;
	int addressLength = 0;
	Dialog alertdialog;
	AppConfig config;
	String customer = "";
	String region = "";
	String type = "";
	String empid = "";
	String mobileno = "";
	String campus = "";
	private TextView Sunday;
	private TextView Monday;
	private TextView Tuesday;
	private TextView Wednesday;
	private TextView Thursday;
	private TextView Friday;
	private TextView Saturday;
	private Button btnLastWeek;
	private Button btnNextWeek;

	private Button btnDone;
	private Button btnSave;
	private RadioGroup gender;
	/**
	 * Set when a spinner changes after a week has loaded; cleared once getEmpShift finishes or
	 * sendShiftData runs.
	 */
	boolean isDirty = false;
	/**
	 * When true, sendShiftData finishes the activity after queuing the week. The close-confirm
	 * dialog sets it, and moving to another week clears it.
	 */
	boolean close = false;
	/**
	 * The day label last clicked and its day name. The Done handler reads both to choose which
	 * pair of day fields to update and how many days past lastSunday the stored date falls.
	 */
	private TextView btnCurrentView;
	private String currentDay = "Sunday";
	private TextView currentWeek;
	/**
	 * After a shift load, index 0 of each list is "OFF" and the times follow it; shifts whose type
	 * contains "P" go to loginShift and all others go to logoutShift.
	 */
	List<String> loginShift = new ArrayList<String>();
	List<String> logoutShift = new ArrayList<String>();

	/**
	 * Per-day flags. True means a non-OFF time was already loaded for that day, so sendShiftData
	 * sends an update statement; false makes it send an insert and then set the flag to true.
	 */
	private boolean sunInsertUpdate = false;
	private boolean monInsertUpdate = false;
	private boolean tueInsertUpdate = false;
	private boolean wedInsertUpdate = false;
	private boolean thuInsertUpdate = false;
	private boolean friInsertUpdate = false;
	private boolean satInsertUpdate = false;
	private String custName = "";
	private GoogleCloudMessaging gcm;
	/**
	 * Week anchor that should always sit on the Sunday of the displayed week. Code that needs
	 * another weekday adds an offset, formats the date and subtracts the same offset, so an
	 * unbalanced add shifts every later date.
	 */
	private Calendar lastSunday = Calendar.getInstance();

	private TextView txtCustName;
	private AutoCompleteTextView txtEmpAddress;

	/**
	 * Chosen login (spinnerX) and logout (spinner2X) times per day, as "OFF" or a time string.
	 * They preselect the popup spinners, feed the day labels and are the values sendShiftData
	 * sends.
	 */
	private String spinnerSunday;
	private String spinner2Sunday;
	private String spinnerMonday;
	private String spinner2Monday;
	private String spinnerTuesday;
	private String spinner2Tuesday;
	private String spinnerWednesday;
	private String spinner2Wednesday;
	private String spinnerThursday;
	private String spinner2Thursday;
	private String spinnerSaturday;
	private String spinner2Saturday;
	/**
	 * True while a week is being loaded, so the selection events fired by setting adapters or
	 * selections do not count as user edits. getEmpShift's onPostExecute clears it.
	 */
	private boolean firsttime = true;
	private double empLat;
	private double empLong;
	/**
	 * A single progress indicator, reassigned by each task and by sendShiftData; whoever assigned
	 * it last is the one dismissed.
	 */
	private CustomProgressDialog progressDialog;


	 final int PERMISSION_REQUEST_EXTERNALSTORAGE = 100;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

         		
		tmsLink = this.getIntent().getStringExtra("tms");
		numOfMissedMessages = getString(R.string.num_of_missed_messages);
		setContentView(R.layout.schedules);
		// One popup holding both spinners is built here and reused for all seven days; only its
		// preselected values change per day.
		alertdialog = new Dialog(ScheduledTrips.this);

		alertdialog.setTitle("Pickup and Drop Time");
		alertdialog.setContentView(R.layout.schedulespopup);
		setTitleColor(Color.BLUE);
// The static queue client must be set before any sendMessageAsync runs, since sendShiftData and
// scan results both queue messages through it.
SimpleQueue.clientManager = new AmazonClientManager() ;
		config = AppConfig.getInstance(this);
		customer = config.getCustomer();
		region = config.getRegion();
		type = config.getType();
		
	
		savedValues = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		
		if (savedValues != null) {
			// The employee id is upper-cased once here, so every later query and message uses the
			// same form; missing preferences become empty strings.
			empid = savedValues.getString("empid", "").toUpperCase();
			mobileno = savedValues.getString("phoneno", "");
			campus = savedValues.getString("campus", "");
		}
		btnLastWeek = (Button) findViewById(R.id.lastWeek);
		btnLastWeek.setOnClickListener(mLastWeekListener);

		btnNextWeek = (Button) findViewById(R.id.nextWeek);
		btnNextWeek.setOnClickListener(mNextWeekListener);

		btnSave = (Button) findViewById(R.id.saveSchedule);

		// Starts an external barcode scan; the scanned text comes back through onActivityResult.
		findViewById(R.id.scan).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentIntegrator(ScheduledTrips.this).initiateScan();
			}
		});

		btnDone = (Button) alertdialog.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// tmpDate1 is the same Calendar object as lastSunday, not a copy, so every branch
				// below undoes its day offset right after formatting to keep the anchor on Sunday.
				Calendar tmpDate1 = lastSunday;
						
				 DbHelper dbh = new DbHelper(getApplicationContext());
			        AppConfig config = AppConfig.getInstance(getApplicationContext());
			        dbh.strVendPath = config.getPath();
			        SQLiteDatabase sdb = dbh.openFutureDataBase(config.getPath() + "customerapp.sqlite");
			        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
					String sDate = sdfDate.format(tmpDate1.getTime());
					// Until the next week load replaces it with a date, the label shows the day
					// name and the two times, for example "Monday\n08:00:00 - 17:30:00".
					btnCurrentView.setText(String.format("%s\n%s - %s",currentDay, spinner1.getSelectedItem().toString(),spinner2.getSelectedItem().toString()));		
					if (currentDay.equals("Sunday")) {
					
						spinnerSunday = spinner1.getSelectedItem().toString();
						spinner2Sunday = spinner2.getSelectedItem().toString();

					} else if (currentDay.equals("Monday")) {
						spinnerMonday = spinner1.getSelectedItem().toString();
						spinner2Monday = spinner2.getSelectedItem().toString();
						
						
						tmpDate1.add(Calendar.DATE, 1);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -1);

					} else if (currentDay.equals("Tuesday")) {
						spinnerTuesday = spinner1.getSelectedItem().toString();
						spinner2Tuesday = spinner2.getSelectedItem().toString();
						
						
						tmpDate1.add(Calendar.DATE, 2);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -2);
						
					} else if (currentDay.equals("Wednesday")) {
						spinnerWednesday = spinner1.getSelectedItem().toString();
						spinner2Wednesday = spinner2.getSelectedItem().toString();
						tmpDate1.add(Calendar.DATE, 3);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -3);
					} else if (currentDay.equals("Thursday")) {
						spinnerThursday = spinner1.getSelectedItem().toString();
						spinner2Thursday = spinner2.getSelectedItem().toString();
						
						tmpDate1.add(Calendar.DATE, 4);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -4);
					} else if (currentDay.equals("Friday")) {
						spinnerFriday = spinner1.getSelectedItem().toString();
						spinner2Friday = spinner2.getSelectedItem().toString();
						
						tmpDate1.add(Calendar.DATE, 5);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -5);
					} else if (currentDay.equals("Saturday")) {
						spinnerSaturday = spinner1.getSelectedItem().toString();
						spinner2Saturday = spinner2.getSelectedItem().toString();
						
						tmpDate1.add(Calendar.DATE, 6);
						sDate = sdfDate.format(tmpDate1.getTime());
						tmpDate1.add(Calendar.DATE, -6);
					}
					// Local upsert: count rows already stored for this date, then update them or
					// insert a new three-column row (date, login, logout).
					String selectQuery = "SELECT  schDate from schedules where schDate = ?";
					Cursor cCursor = sdb.rawQuery(selectQuery, new String[] { sDate });
					int cnt = cCursor.getCount();
					cCursor.close();
					String query = "";
					Object[] args;
					if(cnt > 0) {
						query = "update schedules set loginShift = ?, logoutShift = ? where schDate = ?";
						args = new Object[] { spinner1.getSelectedItem().toString(), spinner2.getSelectedItem().toString(), sDate };
					} else {
						query = "insert into schedules values(?,?,?)";
						args = new Object[] { sDate, spinner1.getSelectedItem().toString(), spinner2.getSelectedItem().toString() };
					}
					
					    // The database is opened per click and closed right after this single
					    // statement; the popup closes only after the write.
					    sdb.execSQL(query, args);
					sdb.close();
					alertdialog.dismiss();
			}
		});
		Sunday = (TextView) findViewById(R.id.Sunday);
		Sunday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Each day label follows this pattern. It remembers the clicked view and day,
				// finds that day's stored times in the current adapters and moves the spinners
				// there, then shows the shared popup.
				btnCurrentView = (TextView) v;
				currentDay = "Sunday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerSunday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Sunday));
				alertdialog.show();

			}

		});

		// The spinners belong to the popup layout, not the activity layout, so they are looked up
		// on alertdialog.
		spinner1 = (Spinner) alertdialog
				.findViewById(R.id.spinnerSunday);
		spinner2 = (Spinner) alertdialog
				.findViewById(R.id.spinner2Sunday);
		
		spinner1.setOnItemSelectedListener(new MyEvent());
		spinner2.setOnItemSelectedListener(new MyEvent());

		Monday = (TextView) findViewById(R.id.Monday);

		Monday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				btnCurrentView = (TextView) v;
				currentDay = "Monday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerMonday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Monday));
				alertdialog.show();

			}

		});

		Tuesday = (TextView) findViewById(R.id.Tuesday);

		Tuesday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				btnCurrentView = (TextView) v;
				currentDay = "Tuesday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerTuesday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Tuesday));

				alertdialog.show();

			}

		});

		Wednesday = (TextView) findViewById(R.id.Wednesday);

		Wednesday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				btnCurrentView = (TextView) v;
				currentDay = "Wednesday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerWednesday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Wednesday));

				alertdialog.show();

			}

		});

		Thursday = (TextView) findViewById(R.id.Thursday);

		Thursday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				btnCurrentView = (TextView) v;
				currentDay = "Thursday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerThursday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Thursday));

				alertdialog.show();

			}

		});

		Friday = (TextView) findViewById(R.id.Friday);
		Friday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {

				btnCurrentView = (TextView) v;
				currentDay = "Friday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerFriday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Friday));

				alertdialog.show();

			}

		});

		Saturday = (TextView) findViewById(R.id.Saturday);

		Saturday.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				btnCurrentView = (TextView) v;
				currentDay = "Saturday";
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner1
						.getAdapter();
				ArrayAdapter<String> myAdap2 = (ArrayAdapter<String>) spinner2
						.getAdapter();

				spinner1.setSelection(myAdap.getPosition(spinnerSaturday));
				spinner2.setSelection(myAdap2.getPosition(spinner2Saturday));

				alertdialog.show();

			}

		});

		

		// move back to the Sunday of the current week
		lastSunday.add(Calendar.DATE, -(lastSunday.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		// Example: on a Wednesday, DAY_OF_WEEK is 4 and SUNDAY is 1, so the add above moved back 3
		// days; the time of day is kept.
		currentWeek = (TextView) findViewById(R.id.currentWeek);

		SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
		String date1 = format1.format(lastSunday.getTime());
		currentWeek.setText("Schedule for week of  " + date1);
		// Starts the load chain; the week's schedule is requested only after the shift lists
		// arrive.
		new getShifts().execute(this);
	}

	/**
	 * Holds one shift's type and time as immutable strings; the private constructor means only
	 * this activity creates instances.
	 */
	public static class Shift {

		public final String ShiftType;
		public final String ShiftTime;

		private Shift(String Type, String Time) {
			this.ShiftType = Type;
			this.ShiftTime = Time;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/**
	 * Binds the spinners to adapters over the shift lists and reattaches the listeners. getShifts
	 * must fill the lists before this runs, because every later spinner selection looks up
	 * positions in these adapters.
	 */
	public void viewInit() {
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
				ScheduledTrips.this, R.layout.singlerow, R.id.label, loginShift);

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
				ScheduledTrips.this, R.layout.singlerow, R.id.label,
				logoutShift);

		spinner1.setAdapter(adapter1);
		spinner2.setAdapter(adapter2);
		spinner1.setOnItemSelectedListener(new MyEvent());
		spinner2.setOnItemSelectedListener(new MyEvent());

		Calendar rightNow = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		int currentDayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);

		long diff = lastSunday.getTime().getTime() - now.getTime().getTime();
		if (diff > 0) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The parsed result is null when the activity result did not come from the scanner, and
		// the method then does nothing.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if(result != null){
				String tripDetails = result.getContents();
				 
				if (tripDetails != null) {
					// The scanned text is colon-separated, for example "V12:P345:boarded", which
					// gives vehicle "V12", trip "P345" and status "boarded". It needs at least
					// three parts, and the second part must start with "P" or "D".
					String[] splitString = tripDetails.split(":");
				
						if(splitString.length > 2 && (splitString[1].startsWith("P") || splitString[1].startsWith("D"))){
					// get location
					LocationManager locationMgr = (LocationManager) this
							.getSystemService(Context.LOCATION_SERVICE);
					Location currLoc = null;
					// Uses the last GPS fix first and falls back to the network provider only when
					// GPS has none; no new fix is requested.
					if (locationMgr.getProvider(LocationManager.GPS_PROVIDER) != null) {
						currLoc = locationMgr
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					if (locationMgr.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
						if (currLoc == null)
							currLoc = locationMgr
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					}
					Date date = new Date();
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
					SimpleDateFormat sdfDateTime = new SimpleDateFormat(
							"dd/MM/yyyy hh:mm:ss a");
						
						try {
							
							
							// Single quotes in the scanned parts and the employee id are doubled
							// because they are placed inside SQL string literals. If there is no
							// known location, currLoc is null, the call throws, and the catch
							// leads to the "Failed" dialog.
							String query = String.format("insert into trk_emp_status (vehicleid,tripid,pickupdate,empid,latitude,longitude, status, statustime) values ('%s','%s','%s','%s',%f,%f,'%s','%s')",splitString[0].replace("'", "''"),splitString[1].replace("'", "''"),sdfDate.format(date), empid.replace("'", "''"),currLoc.getLatitude(),currLoc.getLongitude(),splitString[2].replace("'", "''"),sdfTime.format(date));
							new sendMessageAsync().execute(query);
							displayAlert("Success", "You have been sucessfully " + splitString[2]);
							return;
							} catch (Exception e) {
						}
				  }
				}
				// Reached on every path that did not return above: no contents, too few parts, a
				// wrong trip prefix, or an exception while building the message.
				showDialog("Failed", "Error Scanning");
		
	    }

	}

	/**
	 * Plain one-button alert. It is used only for scan failures; the other paths use displayAlert.
	 */
	private void showDialog(String title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Shared listener for both spinners; only the selection callbacks do any work.
	 */
	class MyEvent implements OnItemSelectedListener, OnItemClickListener,
			android.view.View.OnClickListener, OnItemLongClickListener {

		@Override
		public void onClick(View src) {

		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int pos, long id) {
			
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Program-driven selections during a load arrive while firsttime is true and are
			// ignored; later selections mark the week as edited and enable Save.
			if (!firsttime) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date weekSunday = lastSunday.getTime();
				// Joins the week's Sunday with the chosen item, for example "yyyy-MM-dd 08:00:00".
				// If parsing fails, SelectedDateTime keeps the current time.
				String selected = dateFormat.format(weekSunday) + " "
						+ parent.getItemAtPosition(pos);
				Date SelectedDateTime = new Date();
				try {
					SelectedDateTime = dateTimeFormat.parse(selected);
				} catch (ParseException e) {
					
				}
				
				isDirty = true;
				btnSave.setEnabled(true);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// When neither spinner has a selection, there is nothing to save, so Save is disabled.
			isDirty = false;
			btnSave.setEnabled(false);
		}

	}

	/**
	 * Shared by the Save and previous-week prompts. "Yes" sets close before sending, so
	 * sendShiftData ends by finishing the activity, and a failure shows a toast; "No" does
	 * nothing.
	 */
	DialogInterface.OnClickListener dialogClickListenerConfirm = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					close = true;
					sendShiftData();
				} catch (Exception e) {
					Toast.makeText(ScheduledTrips.this,
							"Error while registering" + e.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case DialogInterface.BUTTON_NEGATIVE:

				break;
			}
		}
	};

	/**
	 * Fetches the campus's available shift times from the server and rebuilds loginShift and
	 * logoutShift, then continues the load chain.
	 */
	protected class getShifts extends AsyncTask<Context, Void, String> {
		ProgressDialog dialog = new ProgressDialog(ScheduledTrips.this);

		@Override
		protected void onPreExecute() {
			progressDialog = new CustomProgressDialog(ScheduledTrips.this,R.drawable.logo);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			String response = "";
			try {

				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("campusname",
						savedValues.getString("campus", ""));
				
				// Without an active network, the response becomes a message that lacks "Success",
				// so onPostExecute takes the error path.
				if (isNetworkAvailable() == true) {
					response = NetworkUtil.postData(config.getServer()
							+ "track/pages/trk_get_shifts.php", nameValuePairs);
				} else {
					response = "No network available";
				}
			} catch (NullPointerException e) {
				response = "Error - Post Data - Null Pointer Exception "
						+ e.toString();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Both lists are cleared and restarted with "OFF", so a reload never duplicates times
			// and every day can always be set to off.
			loginShift.clear();
			logoutShift.clear();
			loginShift.add("OFF");
			logoutShift.add("OFF");
			if (result != null && result.contains("Success")) {
				StringBuffer response = new StringBuffer();

				// Records are split on "~", and each record on ";" into a ShiftTime part and a
				// ShiftType part after unescaping the angle brackets. For example, "<ShiftTime>x
				// 08:00</ShiftTime>;<ShiftType>P</ShiftType>" gives time "08:00" and type "P".
				String[] shifts = result.split("~");
				for (int i = 0; i < shifts.length; i++) {
					String indishift[] = shifts[i].split(";");
					Pattern pattern;
					Matcher matcher;
					if (indishift[0].contains("ShiftTime")) {
						indishift[0] = indishift[0]
								.replace("&lt;", "<").replace("&gt;", ">");
						String time = "";
						String stype = "";
						response.append(indishift[0]);
						response.append('\r');

						pattern = Pattern
								.compile("<ShiftTime>(.*?)</ShiftTime>");
						matcher = pattern.matcher(indishift[0]);
						while (matcher.find()) {
							// Only the text after the first space inside ShiftTime is kept; with
							// several matches, the last one wins.
							time = matcher.group(1).split(" ")[1];
						}
						indishift[1] = indishift[1].replace("&lt;", "<")
								.replace("&gt;", ">");
						pattern = Pattern
								.compile("<ShiftType>(.*?)</ShiftType>");
						matcher = pattern.matcher(indishift[1]);
						while (matcher.find()) {
							stype = matcher.group(1);
						}

						Shift s = new Shift(time, stype);

						// Any type containing "P" counts as a login (pickup) time; every other
						// type, including an empty one, goes to the logout list.
						if (stype.contains("P")) {
							loginShift.add(time);
						} else {
							logoutShift.add(time);
						}
					}
				}
				try {
					progressDialog.dismiss();
					// Save is wired only after a successful shift load, so it cannot send a week
					// before times exist.
					btnSave.setOnClickListener(mSaveListener);
				} catch (Exception e) {
				}
				
				// viewInit must run before getEmpShift so that the adapters exist when the loaded
				// times are looked up.
				viewInit();
				new getEmpShift().execute("Server");
				
			} else {
				progressDialog.dismiss();
				displayAlert("Error", "Error retrieving available shifts");
			}
		}
	}

	/**
	 * Returns true whenever the system reports any active network, whatever its connection state.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * One-button alert used for scan success and for the shift-load error.
	 */
	protected void displayAlert(String title, String message) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(ScheduledTrips.this);

		confirm.setTitle(title);
		confirm.setMessage(message);

		confirm.setNegativeButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		confirm.show().show();
	}

	/**
	 * Previous week: the current week is sent first, and then the anchor moves back 7 days only if
	 * it is later than now. This keeps navigation from going earlier than the current week;
	 * otherwise the user is asked whether to close.
	 */
	View.OnClickListener mLastWeekListener = new OnClickListener() {
		public void onClick(View v) {
			sendShiftData();
			Calendar today = Calendar.getInstance();
			if (lastSunday.after(today)) {
				lastSunday.add(Calendar.DATE, -7);
				close = false;
				SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
				String date1 = format1.format(lastSunday.getTime());
				currentWeek.setText("Schedule for week of  " + date1);
				new getEmpShift().execute("Local");
				firsttime = true;
			} else {
				new AlertDialog.Builder(ScheduledTrips.this)
						.setMessage("Do you want to close ?")
						.setPositiveButton("Yes", dialogClickListenerConfirm)
						.setNegativeButton("No", dialogClickListenerConfirm)
						.show();
			}
		}
	};
	/**
	 * Next week: sends the displayed week, moves the anchor forward 7 days, reloads from the local
	 * table and suppresses edit tracking until the load finishes.
	 */
	View.OnClickListener mNextWeekListener = new OnClickListener() {
		public void onClick(View v) {
			sendShiftData();
			lastSunday.add(Calendar.DATE, 7);
			close = false;
			SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
			String date1 = format1.format(lastSunday.getTime());
			currentWeek.setText("Schedule for week of  " + date1);
			new getEmpShift().execute("Local");
			firsttime = true;

		}

	};

	/**
	 * Save does not send directly; it asks to close, and "Yes" sends the week and finishes.
	 */
	View.OnClickListener mSaveListener = new OnClickListener() {
		public void onClick(View v) {
			
			new AlertDialog.Builder(ScheduledTrips.this)
			.setMessage("Do you want to close ?")
			.setPositiveButton("Yes", dialogClickListenerConfirm)
			.setNegativeButton("No", dialogClickListenerConfirm)
			.show(); 
					
		}
	};

	/**
	 * Loads the displayed week's seven login/logout pairs, from the local table when possible or
	 * from the server. It then fills the day fields, labels and insert/update flags, and rewrites
	 * the local rows.
	 */
	protected class getEmpShift extends AsyncTask<String, Void, String> {
		ProgressDialog dialog = new ProgressDialog(ScheduledTrips.this);		
		SQLiteDatabase sdb;
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfDate1 = new SimpleDateFormat("dd-MM-yyyy");
		/**
		 * These field initializers run when the task is created, on the UI thread; doInBackground
		 * recomputes both values from lastSunday.
		 */
		String sDate = sdfDate.format(lastSunday.getTime());
		String dateRange = "'"+sDate+"',";
		String selectQuery = "SELECT  schDate,loginShift,logoutShift from schedules where schDate";
		/**
		 * Starts as 6, the number of days after Sunday added to the date list, and is then reused
		 * to hold the row count of the local query.
		 */
		int cnt = 6;

		@Override
		protected void onPreExecute() {
			DbHelper dbh = new DbHelper(getApplicationContext());
	        AppConfig config = AppConfig.getInstance(getApplicationContext());
	        dbh.strVendPath = config.getPath();
	        sdb = dbh.openFutureDataBase(config.getPath() + "customerapp.sqlite");
			progressDialog = new CustomProgressDialog(ScheduledTrips.this,
					R.drawable.logo);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			Calendar today = Calendar.getInstance();
			// Moves today back to the Sunday of the real current week; only "Server" mode uses it.
			today.add(Calendar.DATE, -(today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
			String response = "";
			try {
				sDate = sdfDate.format(lastSunday.getTime());
				dateRange = "'"+sDate+"',";
					// "Server" mode appends the six days after the real current week's Sunday,
					// joined by commas with no trailing comma on the last one.
					if(params[0].equals("Server")){
						for(int i = 0; i < cnt;i++){
						  today.add(Calendar.DATE, 1);	
						  sDate = sdfDate.format(today.getTime());
						  if(i < cnt - 1)
						  dateRange =  dateRange + "'"+sDate+"',";
						  else
						  dateRange =  dateRange + "'"+sDate+"'";
						}
					}else {
						// "Local" mode walks the anchor forward one day at a time to list the
						// displayed week's other six days, then subtracts cnt to bring it back to
						// Sunday.
						for(int i = 0; i < cnt;i++){
							lastSunday.add(Calendar.DATE, 1);
							sDate = sdfDate1.format(lastSunday.getTime());
							if(i < cnt - 1)
							  dateRange =  dateRange + "'"+sDate+"',";
							  else
							  dateRange =  dateRange + "'"+sDate+"'";
						}
						lastSunday.add(Calendar.DATE, -cnt);
					}
				
				selectQuery = "SELECT  schDate,loginShift,logoutShift from schedules where schDate in ("+dateRange+") order by schDate";
				Cursor cCursor = sdb.rawQuery(selectQuery, null);
				cnt = cCursor.getCount();
				// The local rows are used only in "Local" mode and only when exactly seven rows
				// come back; otherwise the employee's schedule for the same date list is requested
				// from the server.
				if (cnt != 7 || !cCursor.moveToFirst() || !params[0].equals("Local")) {
					HashMap<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("customer", customer);
					nameValuePairs.put("empid", empid);
					nameValuePairs.put("daterange", dateRange);
				
					if (isNetworkAvailable() == true)
						response = NetworkUtil.postData(config.getServer()
								+ "track/pages/trk_get_schedule.php",
								nameValuePairs);
					else
						response = "Network not available";
				} else {

					// Local rows in date order become "login~logout;" records, the same shape
					// onPostExecute parses from the server.
					do {
						response += cCursor.getString(1) + "~"
								+ cCursor.getString(2) + ";";

					} while (cCursor.moveToNext());
				}
				cCursor.close();
			} catch (Exception ex) {
				// Any failure returns null, which onPostExecute reports as an application error.
				response = null;
			}

			return response;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Flags start false for the new week; only days with a parsed non-OFF time below set
			// them again.
			sunInsertUpdate = false;
			monInsertUpdate = false;
			tueInsertUpdate = false;
			wedInsertUpdate = false;
			thuInsertUpdate = false;
			friInsertUpdate = false;
			satInsertUpdate = false;
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
			String sDate = sdfDate.format(lastSunday.getTime());
            // A reply containing "Network" is treated as a connectivity failure; a null reply goes
            // to the general error alert.
            if (sdb != null && result != null && !result.contains("Network")) {
				
				if (result.length() > 0) {
					// Records are split on ";" and each is read as "open~close" with HH:mm:ss
					// times. For example, "08:00:00~17:30:00;OFF~OFF" sets Sunday to 08:00:00 -
					// 17:30:00 with its flag true and leaves Monday off with its flag false.
					String[] splitResult = result.split(";");
					Date date1, date2;
					SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
					String closeTime = "";
					String openTime = "";
					for (int i = 0; i < splitResult.length; i++) {
						openTime = "OFF";
						closeTime = "OFF";
						try {
							// A value that is not "OFF" and parses as a time marks the day as
							// already stored; a parse failure here is ignored and openTime stays
							// "OFF".
							if (!splitResult[i].split("~")[0].equals("OFF")) {
								date1 = sdfTime.parse(splitResult[i].split("~")[0]);
								openTime = sdfTime.format(date1);
								switch (i) {
								case 0:
									sunInsertUpdate = true;
									break;
								case 1:
									monInsertUpdate = true;
									break;
								case 2:
									tueInsertUpdate = true;
									break;
								case 3:
									wedInsertUpdate = true;
									break;
								case 4:
									thuInsertUpdate = true;
									break;
								case 5:
									friInsertUpdate = true;
									break;
								case 6:
									satInsertUpdate = true;
									break;
								}
							}
						} catch (Exception ex) {
						}
						// A record without "~" throws here, and the catch below clears that day's
						// flag even if the open time set it.
						try {
							if (!splitResult[i].split("~")[1].equals("OFF")) {
								date2 = sdfTime.parse(splitResult[i].split("~")[1]);
								closeTime = sdfTime.format(date2);
								switch (i) {
								case 0:
									sunInsertUpdate = true;
									break;
								case 1:
									monInsertUpdate = true;
									break;
								case 2:
									tueInsertUpdate = true;
									break;
								case 3:
									wedInsertUpdate = true;
									break;
								case 4:
									thuInsertUpdate = true;
									break;
								case 5:
									friInsertUpdate = true;
									break;
								case 6:
									satInsertUpdate = true;
									break;
								}
							}
							
						} catch (Exception ex) {

							switch (i) {
							case 0:
								sunInsertUpdate = false;
								break;
							case 1:
								monInsertUpdate = false;
								break;
							case 2:
								tueInsertUpdate = false;
								break;
							case 3:
								wedInsertUpdate = false;
								break;
							case 4:
								thuInsertUpdate = false;
								break;
							case 5:
								friInsertUpdate = false;
								break;
							case 6:
								satInsertUpdate = false;
								break;
							}
						}
						
						String query = "";
						try {
							// The record index picks the weekday. Each case sets that day's fields
							// and its label with a dd-MM-yyyy date, temporarily offsetting
							// lastSunday and subtracting the offset again.
							switch (i) {
							case 0:
								spinnerSunday = openTime;
								spinner2Sunday = closeTime;
								sDate = sdfDate.format(lastSunday.getTime());
								Sunday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								break;
							case 1:
							
								spinnerMonday = openTime;
								spinner2Monday = closeTime;
								lastSunday.add(Calendar.DATE, 1);
								sDate = sdfDate.format(lastSunday.getTime());
								Monday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -1);
								break;
							case 2:
								spinnerTuesday = openTime;
								spinner2Tuesday = closeTime;
								lastSunday.add(Calendar.DATE, 2);
								sDate = sdfDate.format(lastSunday.getTime());
								Tuesday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -2);
								break;
							case 3:
								spinnerWednesday = openTime;
								spinner2Wednesday = closeTime;
								lastSunday.add(Calendar.DATE, 3);
								sDate = sdfDate.format(lastSunday.getTime());
								Wednesday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -3);
								break;
							case 4:
								spinnerThursday = openTime;
								spinner2Thursday = closeTime;
								lastSunday.add(Calendar.DATE, 4);
								sDate = sdfDate.format(lastSunday.getTime());
								Thursday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -4);
								break;
							case 5:
								spinnerFriday = openTime;
								spinner2Friday = closeTime;
								lastSunday.add(Calendar.DATE, 5);
								sDate = sdfDate.format(lastSunday.getTime());
								Friday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -5);
								break;
							case 6:
								spinnerSaturday = openTime;
								spinner2Saturday = closeTime;
								lastSunday.add(Calendar.DATE, 6);
								sDate = sdfDate.format(lastSunday.getTime());
								Saturday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
								lastSunday.add(Calendar.DATE, -6);
								break;

							}

							// Each loaded day replaces its local row (delete, then insert), so the
							// table holds at most one row per date from this path.
							String
							      deleteQuery = "delete from schedules where schDate ='"+sDate+"'";
							sdb.execSQL(deleteQuery);
										
							query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
							sdb.execSQL(query);
							
							} catch (Exception ex) {
							
						}
						
					}
				} else {
					// An empty reply means no schedule exists, so all seven days are stored and
					// shown as OFF.
					String openTime = "OFF";
					String closeTime = "OFF";
					String query = "";
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Sunday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Monday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Tuesday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Wednesday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Thursday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
                    Friday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					lastSunday.add(Calendar.DATE, 1);
					sDate = sdfDate.format(lastSunday.getTime());
					Saturday.setText(String.format("%s\n%s - %s",sDate, openTime, closeTime));
					// The six single-day steps are undone here. Saturday's row still uses the
					// sDate computed before this rewind.
					lastSunday.add(Calendar.DATE, -6);
					query = String.format("insert into schedules values('%s','%s','%s')", sDate,openTime, closeTime);
					sdb.execSQL(query);
					sdb.close();
				}
			} else {
				// Connectivity failures get a specific prompt; every other failure gets the
				// generic application-error alert.
				if (result != null && result.contains("Network not available")) {
					AlertDialog.Builder confirm = new AlertDialog.Builder(
							ScheduledTrips.this);

					confirm.setTitle("Fatal");
					confirm.setMessage("Please connect to the internet");

					confirm.setNegativeButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					confirm.show();

				} else {
					AlertDialog.Builder confirm = new AlertDialog.Builder(
							ScheduledTrips.this);

					confirm.setTitle("Fatal");
					confirm.setMessage("There is an application error has happened, please contact support");

					confirm.setNegativeButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					confirm.show();
				}
			}
			sdb.close();
			// Load finished: edit state is cleared and firsttime is turned off, so later spinner
			// changes count as edits.
			isDirty = false;
			firsttime = false;
			progressDialog.dismiss();
		}
	}

	/**
	 * Turns the displayed week into seven SQL statements, one per day from Sunday, and queues each
	 * one as a separate message. The day's flag picks an update or an insert; after an insert the
	 * flag is set, so the next send for the same week updates instead.
	 */
	void sendShiftData() {
		
		
		
			try {
				String query;
				// the stored id and phone go into SQL text, so their quotes are doubled
				String empid = this.empid.replace("'", "''"), mobileno = this.mobileno.replace("'", "''");
				progressDialog = new CustomProgressDialog(ScheduledTrips.this,
						R.drawable.logo);
				progressDialog.show();
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
					String sDate = sdfDate.format(lastSunday.getTime());
					query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerSunday,spinner2Sunday,customer);
					// The update targets the row matching date, employee, phone and customer; the
					// insert adds such a row.
					if(sunInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerSunday,spinner2Sunday,sDate,empid,mobileno,customer);
					else sunInsertUpdate = true;
					// Each day's statement is handed to its own background task as soon as it is
					// built.
					new sendMessageAsync().execute(query);
					
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerMonday,spinner2Monday,customer);
						if(monInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerMonday,spinner2Monday,sDate,empid,mobileno,customer);
						else monInsertUpdate = true;
						new sendMessageAsync().execute(query);
						
						
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerTuesday,spinner2Tuesday,customer);
						if(tueInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerTuesday,spinner2Tuesday,sDate,empid,mobileno,customer);
						else tueInsertUpdate = true;
						new sendMessageAsync().execute(query);
						
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerWednesday,spinner2Wednesday,customer);
						if(wedInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerWednesday,spinner2Wednesday,sDate,empid,mobileno,customer);
						else wedInsertUpdate = true;
						new sendMessageAsync().execute(query);
						
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerThursday,spinner2Thursday,customer);
						if(thuInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerThursday,spinner2Thursday,sDate,empid,mobileno,customer);
						else thuInsertUpdate = true;
						new sendMessageAsync().execute(query);
						
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerFriday,spinner2Friday,customer);
						if(friInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerFriday,spinner2Friday,sDate,empid,mobileno,customer);
						else friInsertUpdate = true;
						new sendMessageAsync().execute(query);
						
						lastSunday.add(Calendar.DATE, 1);
						sDate = sdfDate.format(lastSunday.getTime());
						query = String.format("insert into trk_emp_schedule (empid,MobileNo,schDate,schLogin,schLogout,customer) values ('%s','%s','%s','%s','%s','%s')",empid,mobileno,sDate,spinnerSaturday,spinner2Saturday,customer);
						if(satInsertUpdate) query = String.format("update trk_emp_schedule set schLogin ='%s',schLogout='%s' where schDate = '%s' and empid = '%s' and mobileno = '%s' and customer = '%s'",spinnerSaturday,spinner2Saturday,sDate,empid,mobileno,customer);
						else satInsertUpdate = true;
						new sendMessageAsync().execute(query);
							
						// Six single-day steps were taken above, so subtracting 6 returns the
						// anchor to Sunday.
						lastSunday.add(Calendar.DATE, -6);
				

				

				isDirty = false;
				// Set by the close confirmation; the activity finishes once all seven messages
				// have been handed off.
				if (close == true)
					finish();
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
		

	}
	/**
	 * Sends one SQL statement as a queue message in the background and ignores the outcome.
	 */
	protected class sendMessageAsync extends AsyncTask<String, Void, String> {
          @Override
      protected String doInBackground(String... params) {
          // The queue name comes from the customer name in lower case with spaces removed, plus
          // "_tripdata_prod"; for example, "Blue Line" gives "blueline_tripdata_prod".
          SimpleQueue.sendMessage("https://sqs.us-east-1.amazonaws.com/YOUR_ACCOUNT_ID/" + customer.toLowerCase().replace(" ", "") + "_tripdata_prod", params[0]);
		  return "";
      }

      @Override
      protected void onPostExecute(String result) {
          super.onPostExecute(result);

      }
    }
	/**
	 * Builds a SOAP envelope for one request type and posts it to tmsLink. It returns a parsed
	 * login~logout pair for "empshift", refills the shift lists for "shiftdata", returns the raw
	 * body for other types, or returns the exception text on failure.
	 */
	public String sendSOAPUpdate(String empid, String Mobile, Calendar schDate,
			String type) {
		StringBuffer response = new StringBuffer();
		String SOAPRequestXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
		String SOAPRequestXML2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		if (type.equals("empshift")) {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
			String sDate = sdfDate.format(schDate.getTime());
			SOAPRequestXML += "<GetTMSEmpSchData xmlns=\"PROTMSWebService\"><EmpID>"
					+ empid.toUpperCase()
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>" + sDate + "</SchDate>";
			SOAPRequestXML += "</GetTMSEmpSchData>";
			SOAPRequestXML += "</soap:Body></soap:Envelope>";
		} else if (type.equals("optout")) {
			SOAPRequestXML += "<TMSEmpDeactivate xmlns=\"PROTMSWebService\"><EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo>";
			SOAPRequestXML += "</TMSEmpDeactivate>";
			SOAPRequestXML += "</soap:Body></soap:Envelope>";
		} else if (type.equals("shiftdata")) {
			// For this type, the empid parameter holds the campus name.
			SOAPRequestXML += "<GetTMSShiftData xmlns=\"PROTMSWebService\"><CampusName>"
					+ empid + "</CampusName>";
			SOAPRequestXML += "</GetTMSShiftData>";
			SOAPRequestXML += "</soap:Body></soap:Envelope>";
		} else if (type.equals("shiftsend")) {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
			// tmpDate is lastSunday itself, so the six forward steps below are matched by the
			// subtraction of 6 at the end.
			Calendar tmpDate = lastSunday;
			String sDate = "";
			
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML += "<TMSSchDataSync  xmlns=\"PROTMSWebService\">";
			SOAPRequestXML2 += "<inputString><EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerSunday + "</SchLogin><SchLogout>"
					+ spinner2Sunday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerMonday
					+ "</SchLogin><SchLogout>" + spinner2Monday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerTuesday
					+ "</SchLogin><SchLogout>" + spinner2Tuesday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerWednesday
					+ "</SchLogin><SchLogout>"
					+ spinner2Wednesday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerThursday
					+ "</SchLogin><SchLogout>" + spinner2Thursday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerFriday
					+ "</SchLogin><SchLogout>" + spinner2Friday + "</SchLogout>";
			tmpDate.add(Calendar.DATE, 1);
			sDate = sdfDate.format(tmpDate.getTime());
			SOAPRequestXML2 += "<EmpID>"
					+ empid
					+ "</EmpID><MobileNo>"
					+ Mobile
					+ "</MobileNo><SchDate>"
					+ sDate
					+ "</SchDate><SchLogin>"
					+ spinnerSaturday
					+ "</SchLogin><SchLogout>" + spinner2Saturday + "</SchLogout>";
			SOAPRequestXML2 += "</inputString>";
			tmpDate.add(Calendar.DATE, -6);
			SOAPRequestXML += SOAPRequestXML2;
			SOAPRequestXML += "</TMSSchDataSync>";
			SOAPRequestXML += "</soap:Body></soap:Envelope>";
		}
		try {
			URL url = new URL(tmsLink);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestProperty("content-type", "text/xml");

			// writeBytes writes one byte per char, so the character count used here equals the
			// number of bytes sent.
			connection.setRequestProperty("content-length",
					String.format("%d", SOAPRequestXML.length()));

			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send the request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			if (type.equals("shiftsend"))
				wr.writeBytes(SOAPRequestXML);
			else
				wr.writeBytes(SOAPRequestXML);
			wr.flush();
			wr.close();
			int rescode = connection.getResponseCode();
			InputStream is;
			BufferedReader rd;
			String line;

			// Status codes above 400 read the error stream into the response, which is then
			// returned at the end.
			if (rescode > 400) {
				is = connection.getErrorStream();
				rd = new BufferedReader(new InputStreamReader(is));
				response = new StringBuffer();
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}

				rd.close();
			} else {

				is = connection.getInputStream();
				try {
					rd = new BufferedReader(new InputStreamReader(is));
			
					
					StringBuffer result = new StringBuffer();
					
					
					// In the reply, a line containing ShiftTime is followed by a line holding
					// ShiftType, so the next line is read right away. The lists are rebuilt with
					// "OFF" first, the same way getShifts does it.
					if (type.contains("shiftdata")) {

						loginShift.clear();
						logoutShift.clear();
						loginShift.add("OFF");
						logoutShift.add("OFF");

						while ((line = rd.readLine()) != null) {
							Pattern pattern;
							Matcher matcher;
							if (line.contains("ShiftTime")) {
								String time = "", stype = "";
								line = line.replace("&lt;", "<")
										.replace("&gt;", ">");
								response.append(line);
								response.append('\r');

								pattern = Pattern
										.compile("<ShiftTime>(.*?)</ShiftTime>");
								matcher = pattern.matcher(line);
								while (matcher.find()) {
									time = matcher.group(1);
								}
								line = rd.readLine()
										.replace("&lt;", "<")
										.replace("&gt;", ">");
								pattern = Pattern
										.compile("<ShiftType>(.*?)</ShiftType>");
								matcher = pattern.matcher(line);
								while (matcher.find()) {
									stype = matcher.group(1);
								}

								Shift s = new Shift(time, stype);

								if (stype.contains("P")) {
									loginShift.add(time);
								} else {
									logoutShift.add(time);
								}
							}
						}

					} else if (type.contains("empshift")) {
						while ((line = rd.readLine()) != null) {

							Pattern pattern;
							Matcher matcher;
							// Only the first SchLogin line and the line after it are used; the
							// method returns as soon as that pair is built.
							if (line.contains("SchLogin")) {
								String loginTime = "", logoutTime = "";
								line = line.replace("&lt;", "<")
										.replace("&gt;", ">");
								response.append(line);
								response.append('\r');

								pattern = Pattern
										.compile("<SchLogin>(.*?)</SchLogin>");
								matcher = pattern.matcher(line);
								while (matcher.find()) {
									loginTime = matcher.group(1);
									// A space is put before the meridiem marker, for example
									// "08:00AM" becomes "08:00 AM".
									loginTime = loginTime.replace("AM", " AM").replace(
											"PM", " PM");
								}
								line = rd.readLine()
										.replace("&lt;", "<")
										.replace("&gt;", ">");
								pattern = Pattern
										.compile("<SchLogout>(.*?)</SchLogout>");
								matcher = pattern.matcher(line);
								while (matcher.find()) {
									logoutTime = matcher.group(1);
									logoutTime = logoutTime.replace("AM", " AM").replace(
											"PM", " PM");
								}
								result.append(loginTime);
								result.append("~");
								result.append(logoutTime);
								return result.toString();
							}
						}
					}

					else {
						is = connection.getInputStream();
						rd = new BufferedReader(new InputStreamReader(is));
						response = new StringBuffer();
						while ((line = rd.readLine()) != null) {
							response.append(line);
							response.append('\r');
						}

						rd.close();

						return response.toString();
					}
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad URL or an I/O error, is returned as the exception's text
			// instead of being thrown.
			return e.toString();
		}
		// Reached after the error-stream and shift-data paths, and also when an "empshift" reply
		// has no SchLogin line.
		return response.toString();

	}

	

}
