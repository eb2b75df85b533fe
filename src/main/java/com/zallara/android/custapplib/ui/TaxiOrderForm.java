/*
 * Collects a taxi order on one screen in three steps (quantity, pickup date, pickup time), showing
 * one input at a time and checking each before moving on. Pickup, drop-off, customer and payment
 * details come from the launching intent, and the customer, region, booking url and data path come
 * from config and preferences. After the user confirms, the inner submitBooking task sends one
 * booking per taxi, records each booking in a local SQLite table, and returns a result string.
 * That string decides whether the user sees an error, a success message, or an offer to send the
 * order by SMS. The fields set in onCreate and initUI are read later by the button listeners and
 * by the background task.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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

public class TaxiOrderForm extends AppCompatActivity {
	/**
	 * Whichever of txtQty, txtDate or txtTime is visible marks the current step, and both buttons
	 * branch on that. btnContinue's label switches between "Next" and "Send" as the steps change.
	 */
	Button btnContinue,btnPrev;
	private LocationManager locationMgr;
	private Location currLoc, gpsLoc, networkLoc;
	private static final int BACK_ID = Menu.FIRST,
			CLEAR_ID = Menu.FIRST + 1;
	private Handler mHandler = new Handler();
	private TextView tviewid;
	/**
	 * Milliseconds in one minute, used to turn a millisecond difference into whole minutes.
	 */
	private static final int ONE_MINUTE = 1000 * 60;
	/**
	 * Created in a field initializer with the activity as context, before onCreate runs.
	 * getZoneName and the booking task both open their databases through it.
	 */
	DbHelper dbh = new DbHelper(this);
	/**
	 * Today's date as captured in initUI; the date listener uses it as the lower bound and as the
	 * anchor for the one-month limit.
	 */
	int minDay, minYear, minMonth;
	private DatePicker txtDate;
	private TimePicker txtTime;
	private TextView txtQty;
	private String txtName, txtPhone, txtAddress, txtPostalCode, txtDestination;
	private String City, cartype;
	private String Country;
	private String paymenttype, cardno, amount;
	private AppConfig config;
	/**
	 * Holds whichever database was opened last, either the area table in getZoneName or the
	 * bookings table. Both are used one after the other on the task's background thread, and each
	 * use closes it.
	 */
	SQLiteDatabase sdb;
	/**
	 * Directory prefix for both SQLite files, read from config in onCreate.
	 */
	private String strVendPath="";
	/**
	 * bookingurl defaults to "", and in that case doInBackground posts only to the tracking server
	 * without first calling the booking url.
	 */
	String customer = "", region = "",bookingurl="";
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// Any failure while reading the intent is swallowed. The coordinates are read last, so a
		// missing latitude or a number that cannot be parsed leaves only currLoc unset.
		try {
			setContentView(R.layout.taxiorderform);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			config = AppConfig.getInstance(this);
			Intent intent = getIntent();
			txtName = intent.getStringExtra("name");
			txtPhone = intent.getStringExtra("phoneno");
			txtAddress = intent.getStringExtra("FullAddress");
			txtPostalCode = intent.getStringExtra("postalcode");
			// With no full address, the postal code is used as the pickup address that is shown,
			// sent and stored.
			if (txtAddress == null || txtAddress.length() == 0)
				txtAddress = txtPostalCode;
			txtDestination = intent.getStringExtra("destination");
			
			((TextView) this.findViewById(R.id.txtPickupArea)).setText(txtAddress);
			((TextView) this.findViewById(R.id.txtDropArea)).setText(txtDestination);

			City = intent.getStringExtra("City");
			Country = intent.getStringExtra("Country");
			cartype = intent.getStringExtra("cartype");
			paymenttype = intent.getStringExtra("paymenttype");
			cardno = intent.getStringExtra("cardno");
			amount = intent.getStringExtra("amount");
			
			double latitude = Double.parseDouble(intent
					.getStringExtra("latitude"));
			double longitude = Double.parseDouble(intent
					.getStringExtra("longitude"));
			currLoc = new Location("");
			currLoc.setLatitude(latitude);
			currLoc.setLongitude(longitude);
			
		} catch (Exception e) {
		}
		/* Initialize UI controls and buttons */
		initUI();
		tviewid = (TextView) findViewById(R.id.tViewId);
		tviewid.setText("How many taxi ?");
		// initUI has already hidden the date and time pickers, so the screen opens on the quantity
		// step.
		btnContinue = (Button) findViewById(R.id.orderbutton);
		btnContinue.setOnClickListener(mOrderButtonListener);
		btnContinue.setText("Next");
		btnPrev = (Button) findViewById(R.id.btnBack);
		btnPrev.setOnClickListener(mPrevButtonListener);
		btnPrev.setText("Prev");
		
        // customer and region are passed back to the splash screen when Prev leaves the first
        // step, and customer is also sent with each booking.
        customer = config.getCustomer();
        region = config.getRegion();
        bookingurl = PreferenceManager.getDefaultSharedPreferences(this).getString("bookingurl", "");
		strVendPath = config.getPath();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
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

	// initialize UI controls
	private void initUI() {
		// Sets the quantity to 1 and switches the time picker to 24-hour mode. It then picks a
		// default time and limits the date picker to a window starting today, before hiding both
		// pickers.
		txtQty = (TextView) this.findViewById(R.id.txtQty);
		txtTime = (TimePicker) this.findViewById(R.id.time);
		txtDate = (DatePicker) this.findViewById(R.id.dtPicker);
		txtQty.setText("1");
		txtTime.setIs24HourView(true);
		Calendar calendar = Calendar.getInstance();
		try {
			// Before minute 15, the picker keeps its hour and the minute moves 46 ahead, e.g.
			// 10:05 gives 10:51, which passes the 45-minute check made on Send. From minute 15 on,
			// the hour is advanced by one instead. Any exception thrown by the picker here is
			// swallowed.
			if (calendar.get(Calendar.MINUTE) < 15)
				txtTime.setCurrentMinute(calendar.get(Calendar.MINUTE) + 46);
			else {
				txtTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY) + 1);
				txtTime.setCurrentMinute(-2 );
			}
		} catch (Exception ex) {

		}
		// These values are captured once, so the window stays anchored to the day the screen was
		// opened.
		minYear = calendar.get(Calendar.YEAR);
		minMonth = calendar.get(Calendar.MONTH);
		minDay = calendar.get(Calendar.DAY_OF_MONTH);
		txtDate.init(minYear, minMonth, minDay,
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// These checks keep the picker inside a window that starts today. Earlier
						// dates snap back to today. Later months snap to the same day next month,
						// or next month's last day when it has fewer days. In the current month,
						// any day more than 7 days ahead is pulled back to today plus 7.
						Calendar next = Calendar.getInstance();
						// Calendar.add clamps the day, so from 31 January next becomes the last
						// day of February.
						next.set(minYear, minMonth, minDay);
						next.add(Calendar.MONTH, 1);
						if (year < minYear)
							view.updateDate(minYear, minMonth, minDay);

						if (monthOfYear < minMonth && year == minYear)
							view.updateDate(minYear, minMonth, minDay);

						if (dayOfMonth < minDay && year == minYear
								&& monthOfYear == minMonth)
							view.updateDate(minYear, minMonth, minDay);

						if (year > next.get(Calendar.YEAR) || year > minYear && monthOfYear > next.get(Calendar.MONTH))
							view.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));

						// A month exactly one ahead in the same year passes this check with any
						// day. In that case the 7-day limit is enforced only when Next is pressed.
						if (monthOfYear > minMonth + 1 && year == minYear)
							view.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));

						// Applies only inside the current month. With today on the 10th, choosing
						// the 20th snaps to the 17th.
						if (dayOfMonth > minDay + 7
								&& year == minYear
								&& monthOfYear == minMonth)
							view.updateDate(minYear, minMonth , minDay + 7);
					}
				});
		// Spinner-only date picker; the calendar view is turned off.
		txtDate.setVisibility(View.GONE);
		txtTime.setVisibility(View.GONE);
		txtDate.setCalendarViewShown(false);
	}

	/**
	 * Visibility is tested in order: quantity, then date, then time. From quantity the activity
	 * returns to OpeningSplash with customer, region and type "Taxi" and finishes. From date it
	 * goes back to quantity, and from time it goes back to date.
	 */
	View.OnClickListener mPrevButtonListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			 
			if (txtQty.getVisibility() == View.VISIBLE) {
				Intent intent = new Intent();
				intent.putExtra("customer", customer);
				intent.putExtra("region", region);
				intent.putExtra("type", "Taxi");
				intent.setClass(TaxiOrderForm.this, OpeningSplash.class);
				startActivity(intent);
				finish();
			}
			else if (txtDate.getVisibility() == View.VISIBLE) {
				txtQty.setVisibility(View.VISIBLE);
				txtDate.setVisibility(View.GONE);
				txtTime.setVisibility(View.GONE);
				txtQty.requestFocus();
				btnContinue.setText("Next");
			} else if (txtTime.getVisibility() == View.VISIBLE) {
				txtQty.setVisibility(View.GONE);
				txtDate.setVisibility(View.VISIBLE);
				txtTime.setVisibility(View.GONE);
				txtDate.requestFocus();
				btnContinue.setText("Next");
			}
			
		}
	};
	/**
	 * Moves quantity to date, then date to time, and on the time step validates the time and shows
	 * the confirmation dialog. Each step advances only when its own check passes.
	 */
	View.OnClickListener mOrderButtonListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			 
			if (txtQty.getVisibility() == View.VISIBLE) {
				
					
					 try {
				        	// Accepts 1 to 4. "5" fails the range check and gets the first
				        	// message; text that is not a number throws NumberFormatException and
				        	// gets the second.
				        	if (txtQty.getText().toString().length() > 0 && Integer.parseInt(txtQty.getText().toString()) > 0 && Integer.parseInt(txtQty.getText().toString()) < 5){
				        		txtQty.setVisibility(View.GONE);
								txtDate.setVisibility(View.VISIBLE);
								txtDate.requestFocus();
								tviewid.setText("Pickup Date (max. 7 days advance)?");
								// Hides any soft keyboard that typing the quantity opened.
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(txtQty.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				        	}
				        	else
				        		displayAlert("Error","You can order atleast one taxi and a maximum of 4 taxis?");
				        }
				        catch (Exception e) {
				        	displayAlert("Error","You can order only a maximum of 4 taxis?");
				        }
			} else if (txtDate.getVisibility() == View.VISIBLE) {
				
				SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd");
		    	Calendar selDate = Calendar.getInstance();
		    	// DatePicker months start at 0, hence the +1. The parsed value is midnight of the
		    	// chosen day; if parsing fails, selDate stays at the current moment.
		    	String selectedDate = String.format("%4d-%02d-%02d", txtDate.getYear(), txtDate.getMonth() + 1, txtDate.getDayOfMonth());
		    	
		    	try {
		    		selDate.setTime( sdfDate1.parse(selectedDate));
		    	}
		    	catch(Exception ex) { }
		    	
		    	Calendar nextDate = Calendar.getInstance();
		    	// At 10:00 on the 1st the bound is 10:00 on the 9th. The chosen day is compared at
		    	// midnight, so the 9th passes and the 10th is refused.
		    	nextDate.add(Calendar.DATE, 8);
		    
		    	if (selDate.before(nextDate)) {
		    		txtQty.setVisibility(View.GONE);
		    		txtDate.setVisibility(View.GONE);
		    		txtTime.setVisibility(View.VISIBLE);
		    		txtTime.requestFocus();
		    		// The time step is the last one, so the button label becomes "Send".
		    		btnContinue.setText("Send");
		    		tviewid.setText("What time?");
		    	}
		    	else
		    		displayAlert("Error","Maximum 7 days in Advance only");
		    	
			} else {
				// bookings must be at least 45 minutes in the future
				
				SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    	Calendar selDate = Calendar.getInstance();
		    	String selectedDate = String.format("%4d-%02d-%02d %02d:%02d", txtDate.getYear(), txtDate.getMonth() + 1, txtDate.getDayOfMonth(), txtTime.getCurrentHour(), txtTime.getCurrentMinute());
		    	
		        try {
		        	selDate.setTime( sdfDate1.parse(selectedDate));
		        	
		    	}
		    	catch(Exception ex) { }
		        
		        Calendar nextDate = Calendar.getInstance();    		    	
		    
		        // Integer division truncates. At 10:05:30, picking 10:50 gives 44.5 minutes, which
		        // becomes 44 and is refused; picking 10:51 gives 45 and is accepted.
		        long diffMins = ((selDate.getTime().getTime() - nextDate.getTime().getTime()) / ONE_MINUTE);
		        
		        if (diffMins >= 45)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(TaxiOrderForm.this);
					// The dialog shows the postal code as the pickup, not the full address. Both
					// buttons share one listener, and only Proceed does anything.
					builder.setMessage("Please verify the details\n\nName:" + txtName + "\n\nPhone:" + txtPhone + "\n\nPickup at: " + txtPostalCode + "\n\nDrop Area: " + txtDestination)
						    .setPositiveButton("Proceed", dialogClickListenerSubmit)
						    .setNegativeButton("Change", dialogClickListenerSubmit).show();
				}
				else
				{
					displayAlert("Error", "Advance bookings has to be atleast 45mins in the future");
			    }
				 
			}
		}
	};
	DialogInterface.OnClickListener dialogClickListenerSubmit = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        
	        switch (which){
	        	case DialogInterface.BUTTON_POSITIVE:
					try {
						// Any exception thrown while starting the task is swallowed, and no dialog
						// is shown.
						new submitBooking().execute(TaxiOrderForm.this.getApplicationContext());
					}
					catch (Exception ex)
					{
						
					}
	    			
	        		break;
	        	case DialogInterface.BUTTON_NEGATIVE:
	        		break;
	        	}
	    }
	};
	
	DialogInterface.OnClickListener dialogClickListenerSMS = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        
	        switch (which){
	        	case DialogInterface.BUTTON_POSITIVE:
	        		 // Offered only when submitBooking returned "Sms". The fields are joined with
	        		 // '[' in this order: name, destination, address, hour:minute, car type,
	        		 // postal code, dd-MM-yyyy date, a fixed label and city. Hour and minute are
	        		 // not zero-padded, so 09:05 is sent as 9:5.
	        		 Date date = new GregorianCalendar(txtDate.getYear(), txtDate.getMonth(), txtDate.getDayOfMonth()).getTime();
	 		         SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
	 		         SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd");
	 		         SimpleDateFormat sdfTime1 = new SimpleDateFormat("HH:mm");
		        	String messageText = txtName + "[" + txtDestination + "[" + txtAddress +  "["  + txtTime.getCurrentHour() + ":" + txtTime.getCurrentMinute() + "[" + cartype + "[" +
		        	txtPostalCode + "[" + sdfDate.format(date) + "[" + "Sample Cab Co" + "[" + City;
	        		
	        		placeSMS(messageText) ;
	    			break;
	        	case DialogInterface.BUTTON_NEGATIVE:
	        		
	        		break;
	        	}
	    }
	};
	
	/**
	 * Sends one text to a fixed number with the prefix "Taxi[" and no sent or delivery intents. It
	 * shows the success alert immediately, which finishes the activity on OK, and it always
	 * returns true.
	 */
	public boolean placeSMS (String message ) {
		
		TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		SmsManager smsManager = SmsManager.getDefault();
		
		smsManager.sendTextMessage("55501", null, "Taxi[" + message, null, null);
		
		 displayAlert("Success","Message Sent, please check your message inbox for response");
		
		return true;
		
	}
	
	
	/**
	 * onPreExecute reads the pickers on the UI thread into the task's fields and shows a progress
	 * dialog. doInBackground uses those fields to send the bookings, filling in jobids and result.
	 * onPostExecute dismisses the dialog and chooses the message to show.
	 */
	private class submitBooking extends AsyncTask<Context, Void, String>    
	{

		ProgressDialog dialog;
		String jobid = "", dateTime = "", timeRequired = "";
		int quantity =1;
		String selectedDate ="", tariff = "";
		String jobids="";
		String result = "";
		
		@Override
	    protected void onPreExecute() 
		{
			
		 	       // Formatted as yyyy-MM-dd HH:mm:00. It is parsed again in doInBackground and
		 	       // stored with every booking.
		 	       dateTime = String.format("%d-%02d-%02d %02d:%02d:00", txtDate.getYear(), txtDate.getMonth() + 1, txtDate.getDayOfMonth() , txtTime.getCurrentHour(), txtTime.getCurrentMinute());
		 	        
		 	       Calendar Cal = Calendar.getInstance();
		 	       int currentHour24 = Cal.get(Calendar.HOUR_OF_DAY);
		 	       int currentMinute = Cal.get(Calendar.MINUTE);
		 	       // A name "Robert" gives "GLARober125" followed by the Unix time in seconds. A
		 	       // name "Ann" keeps only 2 characters, "An". The phone part, substring(5, 5),
		 	       // adds no characters.
		 	       int length = 5; 
		 	        
		 	       if (txtName.length() < 5)
		 	    	   length = txtName.length() - 1;
		 	        
		 	       jobid = "GLA" + txtName.substring(0 ,length) + txtPhone.substring(5, 5) + "125" + System.currentTimeMillis() / 1000;
		 	        
		 	        // Already checked to be 1 to 4 by the quantity step; it sets how many times
		 	        // the send loop runs.
		 	        quantity = Integer.parseInt(txtQty.getText().toString());
		 	        timeRequired = String.format("%02d:%02d", txtTime.getCurrentHour(), txtTime.getCurrentMinute());
		 	        
		 	       // Day-first form sent as Date_Required, e.g. 05-03-2025.
		 	       selectedDate = String.format("%02d-%02d-%04d", txtDate.getDayOfMonth() , txtDate.getMonth() + 1, txtDate.getYear());
		 	        
		 	       
		 	      Date date = new Date();
		   	      SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		         SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		         SimpleDateFormat sdfTime1 = new SimpleDateFormat("HH:mm");
		       
			  	try {
					  // Not cancelable, so the dialog stays until onPostExecute dismisses it.
					  dialog = new ProgressDialog(TaxiOrderForm.this);
					  this.dialog.setMessage (getString(R.string.booking));
					  this.dialog.setCancelable (false);
					  this.dialog.show();
			  	} catch(Exception ex)
			  	{
			  		displayAlert("Error", "Date issue");
			  	}
	    }

		@Override
		protected String doInBackground(Context... key) {

			// The string "0.0" is sent for both coordinates when there is no location.
			String Latitude = "0.0", Longitude = "0.0";

	        if (currLoc != null) {
	            Latitude = Double.toString(currLoc.getLatitude ());
	            Longitude = Double.toString(currLoc.getLongitude ());
	        }
	        
	        // With no location there is no zone to look up.
	        String Zoneid = currLoc == null ? "" : getZoneName(currLoc.getLatitude (), currLoc.getLongitude ());
	        
	        String DZoneid = "";
	        // Pickup time for the booking url, with a short month name in the default locale.
	        SimpleDateFormat sdfDateDot = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
	        SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	         
	        Date date = null;
			 
			try {
				// On a parse failure date stays null. Formatting it on the booking-url path then
				// throws NullPointerException, which returns s.
				date = sdfDate1.parse(dateTime);
			} catch (ParseException ex) {
				ex.printStackTrace();
			} 
			// Returned from the NullPointerException catch; its "Internal" text makes
			// onPostExecute show an error.
			String s = "Internal Error.  Try again";
			try {
				
					/* One booking request per ordered taxi */
					for( int j = 0; j< quantity; j++) {
						// A fresh map is built for each taxi, with jobid suffixed by the loop
						// index, so three taxis give _0, _1 and _2.
						HashMap<String, String> nameValuePairs = new HashMap<String, String>();
						
						 nameValuePairs.put("loc_lat", Latitude);
						 nameValuePairs.put("loc_long", Longitude);
						 nameValuePairs.put("Address", txtAddress);
						 nameValuePairs.put("Destination", txtDestination);
						 nameValuePairs.put("Name" ,txtName);
						 nameValuePairs.put("Phone", txtPhone);
						 nameValuePairs.put("Date_Required", selectedDate);
						 nameValuePairs.put("Time_Required", timeRequired);
						 nameValuePairs.put("Date_Time", dateTime);
						 nameValuePairs.put("Taxi_Type", cartype);
						 nameValuePairs.put("PickupArea", txtPostalCode);
						 nameValuePairs.put("customer", customer);
						 nameValuePairs.put("city", City);
						 nameValuePairs.put("jobid", jobid + "_" + j);
						 nameValuePairs.put("packagetype", tariff);
						 nameValuePairs.put("paymenttype", paymenttype);
						 nameValuePairs.put("cardno", cardno);
						 nameValuePairs.put("fixedfare", amount);
							 
						// Any active network, connected or not, counts here. With none, every pass
						// sets result to "Sms" and onPostExecute offers SMS.
						if (isNetworkAvailable()) {
							if (bookingurl.length() > 0)
							{
								// Name, pickup time, address and postal code are URL-encoded.
								// Phone, zone, coordinates, tariff and car type are appended as
								// they are.
								String bookingReply = NetworkUtil.getData(bookingurl + "MAPP/Default.aspx?" + "Name=" + URLEncoder.encode(txtName, "UTF-8") + "&MobileNo=" + txtPhone + "&PickupDatetime=" + URLEncoder.encode(sdfDateDot.format(date), "UTF-8") + "&FlatNo=&Street=" + 
				                   URLEncoder.encode(txtAddress, "UTF-8") + "&LandMark=" + URLEncoder.encode(txtPostalCode, "UTF-8") + "&ZoneId=" + Zoneid + "&PickUpLat=" + Latitude + "&PickupLOng=" + Longitude +
				                   "&Tariff=" + tariff + "&DzoneId=" + DZoneid + "&pSuburb=&Vehicle=" + cartype);
								
								// A reply is taken as a booking only if it is non-empty, lacks
								// "101" and "String or binary", and splits on '<' into more than
								// one part. The text before the first '<' is the job number.
								if (!bookingReply.contains("101") && bookingReply.length() > 0)
								{
								
									String[] splitString = bookingReply.split("<");
									if (splitString.length > 1 && !bookingReply.contains("String or binary"))
									{
										// Replaces the generated id with the server's number for
										// this pass. jobids collects the raw numbers for the
										// success message.
										jobid = "GLA_" + splitString[0];
										nameValuePairs.put("jobid", jobid + "_" + j);
										 
										jobids = jobids + splitString[0] + "\n";
										 
										// Each tracking-server reply is appended, so result grows
										// by one reply per taxi.
										result = result + NetworkUtil.postData(config.getServer()+"track/pages/trk_send_app_request.php", nameValuePairs);
										
										try {
											// Row stored with a null endtime and cancelled 0. A
											// failure only shows a toast on the UI thread and does
											// not turn the result into a failure.
											sdb = dbh.openFutureDataBase(strVendPath+ "customerapp.sqlite");
											 
											String query = "insert into bookings(endtime,bookingid,address,pickuparea, droparea,traveldate,cancelled) values (null,?,?,?,?,?,0)";
									
											sdb.execSQL(query, new Object[] { jobid + "_" + j, txtAddress, txtPostalCode, txtDestination, dateTime });
											sdb.close();
											
											} catch (Exception e) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(TaxiOrderForm.this,"Error saving the job on your phone...",Toast.LENGTH_SHORT).show();
													}
												});
											}
									}
									else
										result = "failed";
								}
								else
									result = "failed";
								
							}
							else
							{
								 
								 nameValuePairs.put("jobid", jobid.replace(" ", "") + "_" + j);
								 
								 // With no booking url, the generated id with its index suffix is
								 // what jobids lists and what the local row stores.
								 jobids = jobids + jobid + "_" + j + "\n";
								 
								 // No reply means nothing was booked: the null goes to the
								 // NullPointerException catch before the booking is stored.
								 result = result + Objects.requireNonNull(NetworkUtil.postData(config.getServer()+"track/pages/trk_send_app_request.php", nameValuePairs));
								 
								 try {
									 sdb = dbh.openFutureDataBase(strVendPath+ "customerapp.sqlite");
						    			 
										String query = "insert into bookings(endtime,bookingid,address,pickuparea, droparea,traveldate,cancelled) values (null,?,?,?,?,?,0)";
								
									 sdb.execSQL(query, new Object[] { jobid + "_" + j, txtAddress, txtPostalCode, txtDestination, dateTime });
									 sdb.close();
									 
									 } catch (Exception e) {
										 runOnUiThread(new Runnable() {
											 @Override
											 public void run() {
											 	Toast.makeText(TaxiOrderForm.this,"Error saving the job on your phone...", Toast.LENGTH_SHORT).show();
											 }
										 });
									 }
								 
							}
						}
						else
							result = "Sms";
					}
				
				} catch(NullPointerException ex) {
					return s;
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					return "Internal error" + ex.toString();
				}
				
			// An empty result, e.g. from empty tracking replies, falls through to the success
			// branch in onPostExecute.
			s = result;
			return s;
		}
		
		
	    @Override
	    protected void onPostExecute(String result ) {
	    
	    // Dismissed before any message is shown, matching the non-cancelable dialog opened in
	    // onPreExecute.
	    dialog.dismiss();
	    	// The checks run in order: "failed" or an internal error takes priority over "Sms", and
	    	// anything else is reported as success.
	    	if (result.contains("failed") || result.contains("Internal"))
	    	{
	        	displayAlert("Error","Error sending the booking, please try again..." + result) ;
	    	}
	    	else if (!result.contains("Sms"))
	    		displayAlert("Success","Booking ID(s): " + jobids +  "\nVehicle will be assigned 45mins before the pickup time based on the availability of the vehicles at the time.");
	    	else {
	    		 new AlertDialog.Builder(TaxiOrderForm.this).setMessage("Cannot detect Data Connection, do you want to send via SMS?")
				    .setPositiveButton("Yes", dialogClickListenerSMS).setNegativeButton("No", dialogClickListenerSMS).show();
	    		
	    	}
	    	
	    }
	    }

	/**
	 * Returns true when the active network is Wi-Fi. Otherwise it returns true only for the seven
	 * mobile network types listed, and false for unknown or any other type.
	 */
	protected boolean isNetwork3G () {
		 ConnectivityManager connectivityManager =
		         (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		 if (activeNetInfo != null && activeNetInfo.getType() ==
		         android.net.ConnectivityManager.TYPE_WIFI) {
		    return true;
		 } else {
		    TelephonyManager teleMan = (TelephonyManager)
		            getSystemService(Context.TELEPHONY_SERVICE);
		    boolean isConnected;
		    switch (teleMan.getNetworkType()) {
		        case  TelephonyManager.NETWORK_TYPE_CDMA:
		            isConnected = true; // ~ 14-64 kbps
		            break; 
		        case  TelephonyManager.NETWORK_TYPE_HSDPA:
		            isConnected = true; // ~ 2-14 Mbps
		            break; 
		        case  TelephonyManager.NETWORK_TYPE_HSPA:
		            isConnected = true; // ~ 700-1700 kbps
		            break; 
		        case  TelephonyManager.NETWORK_TYPE_HSUPA:
		            isConnected = true; // ~ 1-23 Mbps
		            break; 
		        case  TelephonyManager.NETWORK_TYPE_UMTS:
		            isConnected = true; // ~ 400-7000 kbps
		            break;
		          case  TelephonyManager.NETWORK_TYPE_IDEN:
		            isConnected = true; // ~25 kbps 
		            break; 
		          case  TelephonyManager.NETWORK_TYPE_LTE:
		            isConnected = true; // ~ 10+ Mbps
		            break;
		        // Unknown
		          case  TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        default:
		        	isConnected = false;
		            break;
		    }
		    return isConnected;
		 }
		
		}
	
	/**
	 * Checks only that an active network exists; it does not check whether that network is
	 * connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	// show a message box
	
	protected void displayAlert(String title, String message) {
		// Titles containing "Success" finish the activity when OK is pressed, so a successful
		// booking or SMS closes the form. Any other title only closes the dialog.
		AlertDialog.Builder confirm = new AlertDialog.Builder (this);
		
		confirm.setTitle(title);
		confirm.setMessage(message);
		if (title.contains("Success")) {
		      confirm.setNegativeButton("OK",new DialogInterface.OnClickListener() {
		      @Override
			  public void onClick(DialogInterface dialog, int which)
		         {
		            dialog.dismiss();
		            finish();	           	
		         }   
		      }); 
		 }
		else {
		confirm.setNegativeButton("OK",new DialogInterface.OnClickListener() {
		      @Override
			  public void onClick(DialogInterface dialog, int which)
		         {
					dialog.dismiss();
		         }
		      }); 
		}
		confirm.show().show();
	}
	
	/**
	 * The OK handler is empty; the dialog closes on its own when its button is pressed.
	 */
	protected void displayErrorAlert(String title, String message) {
		AlertDialog.Builder confirm = new AlertDialog.Builder (this);
		
		confirm.setTitle(title);
		confirm.setMessage(message);
		
		confirm.setNegativeButton("OK",new DialogInterface.OnClickListener() {
		      @Override
			  public void onClick(DialogInterface dialog, int which)
		         {
		         }   
		      }); 
		confirm.show().show();
	}
	
	/**
	 * Searches a box of ±0.005 degrees around the point, e.g. latitude 10.000 covers 9.995 to
	 * 10.005. If nothing matches, it widens to ±0.010. It returns the zoneid found, or "" when
	 * there is no match, the zone is empty, or an exception occurs.
	 */
	public String getZoneName(double latitude, double longitude) {
	 	try
	 	{
	 		sdb =  dbh.openFutureDataBase(strVendPath+ "areaNames.sqlite");
		 	
		 	String selectQuery = "select zoneid ,City from areaNames where latitude between " + (latitude - 0.005) + " and " + (latitude + 0.005) + " and longitude between " + (longitude - 0.005)+ " and " + (longitude + 0.005) + " limit 1";
		 	Cursor cursor = sdb.rawQuery(selectQuery, null);
		 	
		 	if (cursor.getCount() == 0)
			{
				selectQuery = "select zoneid,City from areaNames where latitude between " + (latitude - 0.010) + " and " + (latitude + 0.010) + " and longitude between " + (longitude - 0.010)+ " and " + (longitude + 0.010) + " limit 1";
			 	cursor = sdb.rawQuery(selectQuery, null);
			}
			
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
	    	    			do {
	    	    				// With "limit 1" at most one row is read, so an empty zoneid ends
	    	    				// the loop and "" is returned.
	    	    				if (cursor.getString(0).length() > 0)
	    	    				{
	    	    					sdb.close();
	   	    					 return cursor.getString(0);
	    	    				}
	    	    			} while(cursor.moveToNext());
	    	    		}
			else
				sdb.close();
			}
			catch (Exception ex)
			{
				if (sdb != null)
				sdb.close();
				
				return "";
			}
		
		// Reached when no row matched or the matched row had an empty zoneid.
		sdb.close();
		return "";

	}
	/**
	 * Starts the platform fade-out animation on the target view and returns the Animation.
	 */
	public static Animation runFadeOutAnimationOn(Activity ctx, View target)
	{
	    Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
	    target.startAnimation(animation);
	    return animation;
	}
	
	@Override
	protected void onDestroy() {
	   // The fade-out starts on the window's decor view before the superclass tears the activity
	   // down.
	   runFadeOutAnimationOn(this,getWindow().getDecorView());
	   super.onDestroy();
	
	}
}
