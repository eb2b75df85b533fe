/*
 * Shows the jobs stored in fairmeter.sqlite as a list, filtered by a radio group into current,
 * past, future and cancelled. getBookingsWithAmount builds the rows for the checked filter and
 * refills bookingsList with the job ids in the same order. A row click looks up its id by position
 * into selectedBooking and offers either cancelling the booking or viewing its receipt. Cancelling
 * runs the cancelBooking task, which posts to the server, marks the booking cancelled in
 * customerapp.sqlite and rebuilds the list, so the click listener, the dialog listener and the
 * task all share selectedBooking.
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

public class DriverJobsList extends AppCompatActivity {

    private AppConfig config;
    /**
     * The click listener indexes this list by the clicked row position, so it has to be refilled
     * every time a new adapter is set.
     */
    List<String> bookingsList = new ArrayList<String>();
    RadioGroup bookingType;
    ListView jobsListView;
    /**
     * Reassigned by each method that reads or writes a database; each of them closes it when done
     * instead of keeping one connection open.
     */
    SQLiteDatabase sdb;
    /**
     * Built in a field initializer, so it receives the activity as its context before onCreate has
     * run.
     */
    DbHelper dbh = new DbHelper(this);
    String strVendPath = "";
    /**
     * Holds the job id of the last clicked row; the dialog listener and cancelBooking both read it
     * after the click has set it.
     */
    String selectedBooking = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookingslist);

        config = AppConfig.getInstance(this);
        config.getCustomer();
        // Every database file name is built from this prefix, so it must be set before the first
        // getBookingsWithAmount call at the end of onCreate.
        strVendPath = config.getPath();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        jobsListView = (ListView) findViewById(R.id.bookingsList);

        // The default is checked before the listener is attached, so that listener does not fire
        // for it; the first list is built at the end of onCreate instead.
        bookingType = (RadioGroup) findViewById(R.id.bookingType);
        //default button is current
        bookingType.check(R.id.current);
        ((RadioButton) findViewById(R.id.current)).setBackgroundColor(Color.WHITE);

        bookingType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When this callback runs, the radio group already reports the new checked id, so
                // getBookingsWithAmount filters for the tab just chosen.
                ArrayList<HashMap<String, String>> jobRows;
                jobRows = getBookingsWithAmount();
                // Maps "label" to the description view and "eta" to the formatted trip cost view
                // of each row.
                SimpleAdapter jobsAdapter = new SimpleAdapter(DriverJobsList.this, jobRows, R.layout.rowwithbuttons,
                        new String[] {"label","eta"}, new int[] {R.id.label, R.id.eta });
                jobsListView.setAdapter(jobsAdapter);

                // The chosen tab gets a white background and the three others get custcolor.
                if(checkedId==R.id.current){
                    ((RadioButton) findViewById(R.id.current)).setBackgroundColor(Color.WHITE);
                    ((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
                }
                else if(checkedId==R.id.past)
                {
                    ((RadioButton) findViewById(R.id.past)).setBackgroundColor(Color.WHITE);
                    ((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
                }
                else if(checkedId==R.id.future)
                {
                    ((RadioButton) findViewById(R.id.future)).setBackgroundColor(Color.WHITE);
                    ((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.cancelled)).setBackgroundResource(R.color.custcolor);
                }
                else if(checkedId==R.id.cancelled)
                {
                    ((RadioButton) findViewById(R.id.future)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.past)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.current)).setBackgroundResource(R.color.custcolor);
                    ((RadioButton) findViewById(R.id.cancelled)).setBackgroundColor(Color.WHITE);
                }
            }
        });

        ArrayList<HashMap<String, String>> jobRows;
        jobRows = getBookingsWithAmount();
        SimpleAdapter jobsAdapter = new SimpleAdapter(this, jobRows, R.layout.rowwithbuttons,
                new String[] {"label","eta"}, new int[] {R.id.label, R.id.eta });
        jobsListView.setAdapter(jobsAdapter);
        // Set on the ListView rather than the adapter, so it still applies after the filter and
        // cancel paths replace the adapter.
        jobsListView.setOnItemClickListener(mListViewClickListener);
    }

    /**
     * Reads every job from customerapp.sqlite into one line of text each; a row whose values
     * cannot be formatted is skipped.
     */
    private List<String> getBookings()
    {
        List<String> bookings = new ArrayList<String>();
        sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");

        String selectQuery = "SELECT  jobid,customername,address,pickupdatetime,tripcost from myJobs ";
        Cursor cursor = sdb.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                try{
                    // The cost is printed with one decimal, so 12.345 shows as "Amount: 12.3".
                    String tempString = String.format("%s to %s on %s Amount: %3.1f", cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getDouble(4));
                    bookings.add(tempString);
                }
                catch (Exception ex)
                {}
            } while (cursor.moveToNext());
        }
        return bookings;
    }

    /**
     * The SQL is chosen by the checked filter, then each row's pickup time is parsed and checked
     * against the time window in Java. An exception outside the per-row handler ends the read and
     * returns the rows collected so far.
     */
    public ArrayList<HashMap<String, String>> getBookingsWithAmount()
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        // job ids must stay aligned with the rows of the list being built
        bookingsList.clear();

        Calendar c = Calendar.getInstance();

        try {
            sdb = dbh.openFutureDataBase(strVendPath+ "fairmeter.sqlite");
            // Current and future share this unfiltered query; their time windows are applied per
            // row further down.
            String selectQuery = "SELECT jobid,customername,address,pickupdatetime,tripcost,1,0 from myjobs order by rowid desc ";
            String[] args = null;
            if (bookingType.getCheckedRadioButtonId() == R.id.past) {
                // past: pickups more than 120 minutes ago, before the current window
                selectQuery = "SELECT jobid,customername,address,pickupdatetime,tripcost,1,0 from myjobs where pickupdatetime < ? order by rowid desc ";
                // With the clock at 14:00 the cutoff becomes 12:00:00. The comparison in SQL is on
                // strings, which orders by time only because this pattern sorts the same way as
                // the dates it encodes.
                c.add(Calendar.MINUTE, -120);
                args = new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime())};
            } else if (bookingType.getCheckedRadioButtonId() == R.id.cancelled) {
                // cancelled: jobs whose booking cancelBooking marked in customerapp.sqlite
                dbh.openFutureDataBase(strVendPath + "customerapp.sqlite").close();
                // Attaching makes the tables of customerapp.sqlite reachable as app.*, so the
                // subquery can read bookings from the other file; the path is passed as a bound
                // argument.
                sdb.execSQL("attach database ? as app", new Object[] {strVendPath + "customerapp.sqlite"});
                selectQuery = "SELECT jobid,customername,address,pickupdatetime,tripcost,1,0 from myjobs where jobid in (select bookingid from app.bookings where cancelled = 1) order by rowid desc ";
            }
            Cursor bCursor = sdb.rawQuery(selectQuery, args);
            if (bCursor != null) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {

                    HashMap<String, String> map = new HashMap<String, String>();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yy hh:mm");
                    SimpleDateFormat sdfDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    try {
                        boolean addornot = false;
                        // A pickup time that does not parse throws here, so the row is skipped
                        // before anything is added to either list.
                        Date bookedDate = dateFormat.parse(bCursor.getString(3));
                        Date tmpDate = sdfDate1.parse(bCursor.getString(3));
                        // The display pattern uses a 12-hour clock with no AM/PM marker, so a
                        // pickup at 14:30 shows as 02:30.
                        String tempString = String.format("%s to %s on %s", bCursor.getString(1), bCursor.getString(2),sdfDate.format(bookedDate));
                        String tempString2 = String.format("%3.1f", bCursor.getDouble(4));
                        int checktype = bookingType.getCheckedRadioButtonId();

                        //current: bookings within two hours of now
                        if(checktype==R.id.current)
                        {
                            // Integer division truncates to whole minutes, so a pickup 90 minutes
                            // ahead or 90 minutes ago both give 90 and count as current, and 119.9
                            // minutes gives 119.
                            if (Math.abs(tmpDate.getTime()-date.getTime())/1000/60 < 120)
                            {
                                addornot = true;
                            }
                        }
                        else if(checktype==R.id.future)
                        {
                            // Only pickups more than 120 whole minutes ahead count. A pickup 120.5
                            // minutes ahead truncates to 120, which fails both this test and the
                            // current one, so it shows under neither filter.
                            if ((tmpDate.getTime()- date.getTime())/1000/60 > 120)
                            {
                                addornot = true;
                            }
                        }
                        //past and cancelled: every row their queries returned
                        else
                            addornot = true;

                        // The row map and its job id are added together, so index i of the
                        // returned list and of bookingsList always name the same job.
                        if (addornot) {
                            map.put("label", tempString);
                            map.put("eta", tempString2);
                            mylist.add(map);
                            bookingsList.add(bCursor.getString(0));
                        }
                    } catch (Exception pex) {
                    }
                    bCursor.moveToNext();
                }
            }
            if (bCursor.isClosed() == false)
                bCursor.close();
            // Closing the connection also ends the attachment made for the cancelled filter, so
            // every call attaches again.
            if(sdb!=null)
                sdb.close();
        } catch (Exception ex) {
        }
        return mylist;

    }

    /**
     * Loads the platform fade-out animation and starts it on the view; it returns at once, so a
     * caller that wants to wait has to use the returned animation.
     */
    public static Animation runFadeOutAnimationOn(Activity ctx,
                                                  View target) {
        Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        target.startAnimation(animation);
        return animation;
    }

    private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            HashMap<String, String> vals;
            // The item at this position is the same map built in getBookingsWithAmount.
            vals = (HashMap<String, String>) av.getAdapter().getItem(arg2);
            // Set before any dialog is shown, so the dialog buttons and the cancel task act on
            // this row.
            selectedBooking = bookingsList.get(arg2);
            // The tripcost is shown with %3.1f, so a cost of 0 reads "0.0".
            if(vals.get("eta").equals("0.0") && bookingType.getCheckedRadioButtonId()!=R.id.cancelled) {
                new AlertDialog.Builder(DriverJobsList.this)
                        .setMessage("What would you like to do?")
                        .setNegativeButton("Cancel Booking", dialogClickListenerCall)
                        .show();
            }
            else
            {
                if(bookingType.getCheckedRadioButtonId()!=R.id.cancelled) {
                    new AlertDialog.Builder(DriverJobsList.this)
                            .setMessage("What would you like to do?")
                            .setPositiveButton("View Receipt", dialogClickListenerCall)
                            .show();
                }
            }
        }
    };
    DialogInterface.OnClickListener dialogClickListenerCall = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The button constant chosen in onItemClick decides the path: positive opens the
            // receipt, negative starts the cancel task.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    try {
                        // The receipt page address takes the selected job id as its query value.
                        String url = "http://www.receipts.example/track/pages/trk_print_receipt.php?jobid=" + selectedBooking;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // With no app able to handle the link, startActivity throws and the toast
                        // below reports it.
                        startActivity(i);
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(DriverJobsList.this,"Not able to call customer" + ex.toString(),Toast.LENGTH_SHORT).show();
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    new cancelBooking().execute(selectedBooking);
                    break;

                default:
                    break;
            }
        }

        // Shows a titled message with a single OK button that only dismisses the dialog.
        protected void displayAlert(String title, String message) {
            AlertDialog.Builder confirm = new AlertDialog.Builder(DriverJobsList.this);
            confirm.setTitle(title);
            confirm.setMessage(message);
            confirm.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirm.show();
        }
    };

    /**
     * Runs the cancellation in order: onPreExecute blocks the screen with a progress dialog on the
     * UI thread, doInBackground does the network calls, and onPostExecute updates preferences, the
     * local database and the list on the UI thread.
     */
    protected class cancelBooking extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;
        String destination;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(DriverJobsList.this);
            dialog.setMessage("Cancelling please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String ret="";
            try {
                HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                // params[0] is the selectedBooking passed in by the dialog listener.
                nameValuePairs.put("bookingid", params[0]);
                // Without a network the result is "No network available", which contains none of
                // the markers checked in onPostExecute, so nothing changes locally.
                if(NetworkUtil.isNetworkAvailable()) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DriverJobsList.this);
                    // An empty default makes the length check below skip the second request.
                    String bookingurl = sharedPrefs.getString("bookingurl","");

                    // The server base comes from AppConfig and the relative page path is added to
                    // it.
                    ret = NetworkUtil.postData(config.getServer() + "track/pages/trk_cancelbooking.php", nameValuePairs);
                    // The second request runs only when the first reply contains "success" and a
                    // booking URL is stored in preferences; its reply is added to the first one.
                    if (ret.contains("success") && bookingurl.length() > 0) {
                        // The second service gets its own booking number ("GLA_123_4" sends "123"); an
                        // id without the prefix sends the part before the first underscore.
                        ret += NetworkUtil.getData(bookingurl + "Cancel.aspx?Creason=No+Vehicles+Found&bookno=" + selectedBooking.replace("GLA_", "").split("_")[0] );
                    }
                }
                else {
                    ret = "No network available";
                }
            } catch (NullPointerException pex) {
                // The error text becomes the result instead of escaping the background thread.
                ret = "Error - Post Data - Null Pointer Exception " + pex.toString();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is not cancelable, so it stays up until this point; after a
            // rotation its window is gone with the old activity.
            if (!isDestroyed())
                dialog.dismiss();
            // Any of these three substrings in the combined reply counts as a finished
            // cancellation and updates local state.
            if (result.contains("success") || result.contains("failed") || result.contains("not set to ")) {
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor1 = sharedPrefs.edit();
                    // The saved current booking and emergency number go only when that booking
                    // was the one cancelled.
                    if (selectedBooking.equals(sharedPrefs.getString("bookingid", ""))) {
                        editor1.putString("bookingid","");
                        editor1.putString("emergencyno","");
                    }
                    // commit writes synchronously on the UI thread; its boolean result is not
                    // checked.
                    editor1.commit();
                    // This marks the booking cancelled in the customerapp database, which only the
                    // cancelled filter reads; the other filters list the job as before.
                    sdb = dbh.openFutureDataBase(strVendPath+ "customerapp.sqlite");
                    String query = "update bookings set cancelled = 1  where bookingid = ?";
                    sdb.execSQL(query, new Object[] {selectedBooking});
                    sdb.close();
                    ArrayList<HashMap<String, String>> jobRows;
                    // The refresh uses the filter checked now and refills bookingsList alongside
                    // the rows, keeping positions aligned.
                    jobRows = getBookingsWithAmount();
                    SimpleAdapter jobsAdapter = new SimpleAdapter(DriverJobsList.this, jobRows, R.layout.rowwithbuttons,
                            new String[] {"label","eta"}, new int[] {R.id.label, R.id.eta });
                    jobsListView.setAdapter(jobsAdapter);
                }
                catch(Exception ex)
                {}
            }
        }

    }
    @Override
    protected void onDestroy() {
        // The fade is only started here; super.onDestroy runs right away without waiting for it to
        // finish.
        runFadeOutAnimationOn(this, getWindow().getDecorView());
        super.onDestroy();
    }
}
