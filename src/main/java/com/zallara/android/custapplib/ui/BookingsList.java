/*
 * Shows the customer's bookings from the local database under four tabs (Current, Past, Future,
 * Cancelled) and lets the user cancel a booking or open its receipt. getBookingsWithAmount builds
 * the rows for the checked tab and refills bookingsList with their booking ids in the same order,
 * so a tapped row position finds its id. A tap sets selectedBooking and offers a single dialog
 * action; the negative action starts cancelBooking, which posts to the server and, on a recognised
 * reply, marks the booking cancelled locally and reloads the list. The database is opened and
 * closed around each read or write.
 */
package com.zallara.android.custapplib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.zallara.android.custapplib.net.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BookingsList extends AppCompatActivity {

	/**
	 * Booking ids parallel to the adapter rows: index i holds the id of row i.
	 */
	List<String> bookingsList = new ArrayList<String>();
	ListView bookingsListView;
    DbHelper dbh = new DbHelper(this);
    SQLiteDatabase sdb;
    /**
     * Directory prefix for customerapp.sqlite, set from config in onCreate before the first load
     * reads it.
     */
    String strVendPath = "";
	RadioGroup bookingType;
	/**
	 * Id of the last tapped row, read later by the dialog listener and by cancelBooking in both
	 * doInBackground and onPostExecute.
	 */
	String selectedBooking = "" ;
	private AppConfig config;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookingslist);

        config = AppConfig.getInstance(this);
        config.getCustomer();
        strVendPath = config.getPath();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		bookingsListView = (ListView) findViewById(R.id.bookingsList);
		bookingType =(RadioGroup) findViewById(R.id.bookingType);
		// Current is checked before the listener is attached, so no reload happens here; the load
		// at the end of onCreate then uses this tab.
		bookingType.check(R.id.current);
		((RadioButton) findViewById(R.id.current)).setBackgroundColor(Color.WHITE);

		bookingType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// The group already reports checkedId as checked, so the reload picks the new
				// tab's query and filter before the colours change.
				ArrayList<HashMap<String, String>> bookingRows = getBookingsWithAmount();
				SimpleAdapter bookingsAdapter = new SimpleAdapter(BookingsList.this, bookingRows,
						R.layout.rowwithbuttons,
						new String[]{"label", "eta"}, new int[]{
						R.id.label, R.id.eta});
				bookingsListView.setAdapter(bookingsAdapter);
				// The checked tab turns white and the other three go back to the custom colour.
				if (checkedId == R.id.current) {
					((RadioButton) findViewById(R.id.current)).setBackgroundColor(Color.WHITE);
					((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
				}
				else if (checkedId == R.id.past)
				{
					((RadioButton) findViewById(R.id.past)).setBackgroundColor(Color.WHITE);
					((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
				}
				else if (checkedId == R.id.future)
				{
					((RadioButton) findViewById(R.id.future)).setBackgroundColor(Color.WHITE);
					((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
				}
				else if (checkedId == R.id.cancelled)
				{
					((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
					((RadioButton) findViewById(R.id.cancelled)).setBackgroundColor(Color.WHITE);
				}

			}
		});


		ArrayList<HashMap<String, String>> bookingRows = getBookingsWithAmount();
		SimpleAdapter bookingsAdapter = new SimpleAdapter(this, bookingRows, R.layout.rowwithbuttons,
				new String[]{"label", "eta"}, new int[]{
				R.id.label, R.id.eta});
		bookingsListView.setAdapter(bookingsAdapter);
		bookingsListView.setOnItemClickListener(mListViewClickListener);

	}
	
	
	/**
	 * Formats every booking as "pickup to drop on traveldate Amount: x.x"; a row that throws while
	 * formatting is skipped and the rest are kept.
	 */
	private List<String> getBookings(){
		
		List<String> bookings = new ArrayList<String>();
		String tempString = "";
		
		sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
        String selectQuery = "SELECT  bookingid,pickuparea,droparea,traveldate,amount from bookings";       
	    Cursor cursor = sdb.rawQuery(selectQuery, null);
		
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

            	try
            	{
            		tempString =String.format("%s to %s on %s Amount: %3.1f", cursor.getString(1),
		                    cursor.getString(2), cursor.getString(3), cursor.getDouble(4));

            		bookings.add(tempString);	
            	}
            	catch ( Exception e1)
            	{
            		
            	}
            		
            } while (cursor.moveToNext());
        }               	
    	
    	return bookings;	
		
	}


	/**
	 * Returns one map per shown booking, with "label" holding route and date and "eta" holding the
	 * amount, matching the keys bound to the row layout. The checked tab picks both the query and
	 * the time filter applied to each row. On a database error the rows gathered so far are
	 * returned.
	 */
	public ArrayList<HashMap<String, String>> getBookingsWithAmount()  {

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		// booking ids must stay aligned with the rows of the returned list
		bookingsList.clear();
		HashMap<String, String> map;
		Cursor bCursor;
		Calendar cal = Calendar.getInstance();

		try
		{
			sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
			// Current and Future share this query of open, uncancelled bookings; the time filter
			// below splits them.
			String selectQuery = "SELECT  bookingid,pickuparea,droparea,traveldate,amount,assigned,cancelled from bookings where endtime is null  and cancelled = 0  order by rowid desc ";
			String[] args = null;
			if (bookingType.getCheckedRadioButtonId() == R.id.cancelled)
			{
				selectQuery= "SELECT  bookingid,pickuparea,droparea,traveldate,amount,assigned,cancelled from bookings where cancelled = 1 order by rowid desc ";
			}
			else if (bookingType.getCheckedRadioButtonId() == R.id.past)
			{
				// Past: uncancelled bookings that have ended or whose travel time is more than 120
				// minutes ago, before the Current window.
				selectQuery= "SELECT  bookingid,pickuparea,droparea,traveldate,amount,assigned,cancelled from bookings where cancelled = 0 and (endtime is not null or traveldate < ?) order by rowid desc ";
				// Example: at 15:00 the cutoff is 13:00; SQLite compares the strings, which orders
				// correctly because this fixed-width format runs from year down to seconds.
				cal.add(Calendar.MINUTE, -120);
				args = new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()) };
			}
			bCursor = sdb.rawQuery(selectQuery, args);
			if (bCursor != null) {
				bCursor.moveToFirst();
				while (!bCursor.isAfterLast()) {

					map = new HashMap<String, String>();
					// Formatters are made for each row; dateFormat and sdfDate1 share a pattern,
					// so bookedDate and tmpDate are the same instant.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yy hh:mm");
					SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					Date bookedDate;
					Date tmpDate;
					boolean addornot = false;
					try {
						// A traveldate that does not parse throws here, and the row is dropped
						// without touching mylist or bookingsList.
						bookedDate = dateFormat.parse(bCursor.getString(3));
						tmpDate = sdfDate1.parse(bCursor.getString(3));
						String tempString = String.format("%s to %s on %s", bCursor.getString(1),
								bCursor.getString(2), sdfDate.format(bookedDate));
						// Amount with one decimal; an amount of 0 gives "0.0", the value the click
						// handler tests for.
						String tempString2 = String.format("%3.1f", bCursor.getDouble(4));
						int checktype=bookingType.getCheckedRadioButtonId();
						if (checktype == R.id.current)
						{
							// Current keeps travel times within 120 minutes either side of now.
							// Example: at 13:00, a 14:30 booking is 90 minutes away and shown,
							// while 15:30 is 150 away and left to Future.
							if (Math.abs((tmpDate.getTime() - date.getTime())) / 1000 / 60 < 120)    {
								addornot = true;
							}
						}
						else if (checktype == R.id.future)
						{
							// Future keeps only times more than 120 minutes ahead; since the
							// division truncates, a gap that truncates to exactly 120 appears in
							// neither tab.
							if ((tmpDate.getTime() - date.getTime()) / 1000 / 60 > 120)   {
								addornot = true;
							}
						}
						else
						{
							// Past and Cancelled accept every row their queries returned.
							addornot = true;
						}

						if (addornot) {
							map.put("label", tempString);
							map.put("eta", tempString2);
							mylist.add(map);

							bookingsList.add(bCursor.getString(0));
						}

					}
					catch ( Exception ex)
					{

					}

					bCursor.moveToNext();

				}


			}
			// Skipped if an exception happened earlier; the catch then closes the database.
			if (!bCursor.isClosed())
				bCursor.close();
			// The database is closed after the cursor, whichever query ran.
			if (sdb != null)
				sdb.close();
		}
		catch ( Exception e)
		{
			if (sdb != null)
				sdb.close();
		}

		return mylist;

	}

	@Override
	protected void onDestroy() {

		// Starts a fade-out on the window's root view before the activity is torn down.
		runFadeOutAnimationOn(this, getWindow().getDecorView());
		super.onDestroy();
	}

	/**
	 * Loads the platform fade-out animation, starts it on the target view and returns the started
	 * animation.
	 */
	public static Animation runFadeOutAnimationOn(Activity ctx, View target) {
		Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
		target.startAnimation(animation);
		return animation;
	}


	private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			// arg2 is the row position; it indexes both the adapter and bookingsList, so both
			// lists must match row for row.
			HashMap<String, String> item = (HashMap<String, String>) av.getAdapter().getItem(arg2);
			selectedBooking = bookingsList.get(arg2);
			// Rows whose amount reads "0.0" offer cancelling; others offer the receipt.
			if ( item.get("eta").equals("0.0") && bookingType.getCheckedRadioButtonId() != R.id.cancelled) {

				// The dialog has only a negative button, which the shared listener maps to
				// starting the cancel task.
				new AlertDialog.Builder(BookingsList.this)
						.setMessage("What would you like to do?")
						.setNegativeButton("Cancel Booking",
								dialogClickListenerCall).show();
			}
			else if (bookingType.getCheckedRadioButtonId() != R.id.cancelled) {
				// Only a positive button here, which the listener maps to opening the receipt;
				// rows in the Cancelled tab get no dialog at all.
				new AlertDialog.Builder(BookingsList.this).setMessage("What would you like to do?")
						.setPositiveButton("View Receipt",
								dialogClickListenerCall).show();

			}


		}
	};

	DialogInterface.OnClickListener dialogClickListenerCall = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which says which button was pressed: positive opens the receipt page in a browser
			// and negative cancels, both for selectedBooking.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {// yes button

					try {

						// The booking id goes into the query string unchanged.
						String url = "http://www.receipts.example/track/pages/trk_print_receipt.php?jobid=" + selectedBooking;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
					catch(Exception e) {
						// Reached when no app can handle the view intent; the toast shows the
						// exception text.
						Toast.makeText(BookingsList.this, "Not able to call customer" + e.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE://no button
				{
					new cancelBooking().execute(selectedBooking);

				}
				break;
			}
		}


		// Shows a titled message with one OK button that only dismisses the dialog.
		protected void displayAlert(String title, String message){

			AlertDialog.Builder confirm = new AlertDialog.Builder(BookingsList.this);
			confirm.setTitle(title);
			confirm.setMessage(message);
			confirm.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					//Close the dialog
					dialog.dismiss();
				}
			});
			confirm.show();
		}
	};

	/**
	 * Sends the cancel request off the main thread behind a progress dialog that cannot be
	 * dismissed by the user. doInBackground returns the server reply, or a short text when offline
	 * or after a null pointer exception, and onPostExecute decides from that text whether to mark
	 * the booking cancelled.
	 */
	protected class cancelBooking extends AsyncTask<String, Void, String> {


		ProgressDialog dialog;
		String destination;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BookingsList.this);
			dialog.setMessage("Cancelling please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String data;
			try {

				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("bookingid", params[0]);

				if (NetworkUtil.isNetworkAvailable()) {

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BookingsList.this);
					// An empty bookingurl means no second service is set, so only the main server
					// is told.
					String bookingurl = sharedPrefs.getString("bookingurl", "");

					// Posts only the booking id to the main server's cancel page.
					data = NetworkUtil.postData(config.getServer()+"track/pages/trk_cancelbooking.php", nameValuePairs);

					if (data.contains("success") && bookingurl.length() > 0 )
					{

						// The second service takes its own booking number: "GLA_123_4" sends "123",
						// and an id without the prefix sends the part before the first underscore.
						String bookurl = bookingurl + "Cancel.aspx?Creason=Customer+Cancelled&bookno=" + selectedBooking.replace("GLA_", "").split("_")[0];
						// The second service's reply is added to the main server's, so the
						// booking is marked cancelled locally whatever that service answers.
						data += NetworkUtil.getData(bookurl);
					}

				} else {


					// This text contains none of the words onPostExecute looks for, so nothing
					// changes locally.
					data="No network available";
				}

			} catch (NullPointerException e) {
				data="Error - Post Data - Null Pointer Exception " + e.toString();
			}

			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After a rotation the dialog's window is gone with the old activity.
			if (!isDestroyed())
				dialog.dismiss();
			// A reply containing "success", "failed" or "not set to " counts as handled, and the
			// booking is marked cancelled locally in each of these cases.
			if  (result.contains("success") || result.contains("failed") || result.contains("not set to ") ) {

				try {

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Clears the saved current booking and emergency number when that booking was
					// the one cancelled.
					if (selectedBooking.equals(sharedPrefs.getString("bookingid", ""))) {
						editor.putString("bookingid", "");
						editor.putString("emergencyno", "");
					}
					// commit writes synchronously and runs even when nothing was changed.
					editor.commit();

					// Setting cancelled = 1 moves the row out of the Current, Past and Future
					// queries and into Cancelled.
					sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
					String query = "update bookings set cancelled = 1  where bookingid = ?";
					sdb.execSQL(query, new Object[]{selectedBooking});
					sdb.close();
					// Reloads the rows for the tab still checked, which also rebuilds
					// bookingsList.
					ArrayList<HashMap<String, String>> bookingRows = getBookingsWithAmount();
					SimpleAdapter bookingsAdapter = new SimpleAdapter(BookingsList.this, bookingRows, R.layout.rowwithbuttons,
							new String[]{"label", "eta"}, new int[]{
							R.id.label, R.id.eta});
					bookingsListView.setAdapter(bookingsAdapter);
				}
				catch ( Exception e)
				{

				}
			}

		}

	}
	

}
