package com.zallara.android.custapplib.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.google.android.maps.GeoPoint;

import java.util.Calendar;

public class CreditCards extends AppCompatActivity {
    private static final int ONE_MINUTE = 60 * 1000;
    private static final int TEN_MINUTE = 10 * ONE_MINUTE;
    private Button btnBack, btnSearch;
    private ListView lvCards;

    private AutoCompleteTextView spnRoutes;
    private Spinner spnMonth, spnYear;
    private TextView txtCardNo;
    private int currentStopId = 0;
    private int refreshTime = 30 * 1000;
    /**
     * Built when the activity is created; its strVendPath is set in onCreate before any database
     * is opened.
     */
    DbHelper dbh = new DbHelper(this);
    ProgressDialog pdialog;
    SQLiteDatabase sdb;
    String strVendPath = "";
    boolean showAddressActive = false;
    /**
     * Position of the last tapped list row; -1 until a row is tapped, and the dialog listener does
     * nothing while it is negative.
     */
    int selectedItem = -1;
    String searchAddress = "";
    String selectedCard = "";
    /**
     * Set to 1 and not changed anywhere in this class, so rows open the Edit Card / Delete dialog.
     */
    int lvBusStopsType = 1;
    private double currLatitude = 0L;
    private double currLongitude = 0L;
    private float pickupLat, pickupLong;
    private Handler mHandler;
    private GeoPoint gp;
    private LocationManager locationMgr;
    private String vehicleid, latlongs;
    private boolean updating = false;

    private AppConfig config;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }


    /**
     * The order matters: initUI must create lvCards before it gets an adapter, and strVendPath
     * must be set before getCardNos builds the database path from it. Any exception while loading
     * shows an error alert instead of the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.creditcards);
        config = AppConfig.getInstance(this);
        mHandler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initUI();

        try {
            getIntent();


            strVendPath = config.getPath();
            dbh.strVendPath = strVendPath;
            String[] cardNumbers = getCardNos();
            ArrayAdapter cardsAdapter = new ArrayAdapter<String>(this,
                    R.layout.rowcard, R.id.label, cardNumbers);
            lvCards.setAdapter(cardsAdapter);
            lvCards.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            displayAlert("Error", "Error while loading cards");
        }

    }

    /**
     * Returns one masked label per row of the locations table, in the order the query returns
     * them. If opening or reading the database throws, the exception is dropped and the array is
     * either empty or partly filled.
     */
    public String[] getCardNos() {
        // Select All Query
        String[] mylist = new String[0];
        try {

            sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");

            String selectQuery = "SELECT  type,longno,expiry from locations";
            Cursor cursor = sdb.rawQuery(selectQuery, null);
            // The array is sized from the row count, so the counter i always stays within it.
            mylist = new String[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    // Shows twelve X's followed by the decoded number from index 12 onward. For
                    // example, a stored value of 4111112345679001 decodes to 4111111111111111, and
                    // the label becomes XXXXXXXXXXXX1111.
                    mylist[i] = "XXXXXXXXXXXX" + deobfuscateCard(cursor.getString(1)).substring(12);
                    i++;
                } while (cursor.moveToNext());

            }
            cursor.close();
            sdb.close();

        } catch (Exception e) {
        }

        sdb.close();

        return mylist;
    }

    /**
     * Binds the views and their listeners, and fills the expiry spinners with the months 01 to 12
     * and five years.
     */
    @SuppressLint("NewApi")
    private void initUI() {
        txtCardNo = (TextView) findViewById(R.id.txtCardNo);
        spnMonth = (Spinner) findViewById(R.id.spnMonth);
        spnYear = (Spinner) findViewById(R.id.spnYear);
        btnSearch = (Button) findViewById(R.id.btnSearch);

        lvCards = (ListView) findViewById(R.id.lvCards);
        lvCards.setOnItemClickListener(new MyEvent());
        lvCards.setOnItemLongClickListener(new MyEvent());
        btnSearch.setOnClickListener(mSearchListener);
        ArrayAdapter monthsAdapter = new ArrayAdapter<String>(this,
                R.layout.singlerow, R.id.label, months);
        spnMonth.setAdapter(monthsAdapter);
        // The list starts at the current year, so in year Y the choices are Y through Y+4.
        years = new String[5];
        int thisyear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < 5; i++) {

            years[i] = String.format("%s", thisyear + i);

        }
        ArrayAdapter yearsAdapter = new ArrayAdapter<String>(this,
                R.layout.singlerow, R.id.label, years);
        spnYear.setAdapter(yearsAdapter);


    }

    private final String months[] = { "01", "02", "03", "04", "05", "06", "07",
            "08", "09", "10", "11", "12" };
    private String years[];

    View.OnClickListener mSearchListener = new View.OnClickListener() {

        /**
         * Stores the entered card with the selected expiry, unless it is already saved.
         */
        @Override
        public void onClick(View v) {
            try {
                SQLiteDatabase sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
                // The check compares encoded values, so a number that is already stored counts as
                // a duplicate whatever its expiry. A quote in the input becomes a space, which
                // makes Long.parseLong throw; the catch then shows the adding-card error.
                String selectQuery = "SELECT  longno from locations where longno ='"
                        + obfuscateCard(txtCardNo.getText().toString().replace("'", " "))
                        + "'";
                Cursor cCursor = sdb.rawQuery(selectQuery, null);
                if (cCursor != null && cCursor.getCount() == 0) {
                    // Stores the encoded number and an expiry in MM/YYYY form, such as 03/
                    // followed by the year. The type column is not given a value.
                    selectQuery = "insert into locations(longno,expiry) values "
                            + String.format(
                            "('%s','%s')",
                            obfuscateCard(txtCardNo.getText().toString().replace("'", " ")),
                            spnMonth.getSelectedItem().toString() + "/"
                                    + spnYear.getSelectedItem().toString());
                    sdb.execSQL(selectQuery);
                    // getCardNos opens its own database handle, so the new card appears in the
                    // list right after the insert.
                    String[] cardNumbers = getCardNos();
                    ArrayAdapter cardsAdapter = new ArrayAdapter<String>(CreditCards.this,
                            R.layout.singlerow, R.id.label, cardNumbers);
                    lvCards.setAdapter(cardsAdapter);
                    displayAlert("Success","Card successfully added");
                } else {
                    displayAlert("Error","Card already exists");

                }

                cCursor.close();
                sdb.close();

            } catch (Exception e) {
                displayAlert("Error", "Error while adding card");
            }
        }
    };



    /**
     * One instance is attached for item clicks and another for long clicks. Only the item-click
     * handler does any work.
     */
    class MyEvent implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
            View.OnClickListener, AdapterView.OnItemLongClickListener {
        public MyEvent() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Returning false reports the long press as not handled.
            return false;

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.lvRoutes) {
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position,
                                   long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // Rows are handled only when the click comes from lvCards. The row position is stored
            // for dialogClickListenerCall, which reads it when a dialog button is pressed.
            int id1 = parent.getId();
            if (id1 == R.id.lvCards) {

                    try {
                        selectedItem = position;
                        if (lvBusStopsType == 1) {
                            new AlertDialog.Builder(CreditCards.this)
                                    .setMessage("What would you like to do?")
                                    .setPositiveButton("Edit Card",
                                            dialogClickListenerCall)
                                    .setNegativeButton("Delete",
                                            dialogClickListenerCall).show();

                        } else {

                            new AlertDialog.Builder(CreditCards.this)
                                    .setMessage("What would you like to do?")
                                    .setPositiveButton("Pick this Address",
                                            dialogClickListenerCall)
                                    .setNegativeButton("Back",
                                            dialogClickListenerCall).show();
                        }

                    } catch (Exception e) {
                    }

            }
        }
    }

    /**
     * Adds 1234567890 to the number and pads it on the left with spaces to 16 characters. For
     * example, 4111111111111111 becomes 4111112345679001. Input that is not digits, or that is too
     * large for a long, throws NumberFormatException.
     */
    String obfuscateCard(String cardno)
    {
        long cardlong = Long.parseLong(cardno) + 1234567890;
        return String.format("%16d",cardlong);
    }

    String deobfuscateCard(String cardno)
    {
        long cardlong = Long.parseLong(cardno.trim()) - 1234567890;
        return String.format("%16d",cardlong);
    }

    /**
     * The OK button only dismisses the dialog, and the activity stays open.
     */
    protected void displayAlert(String title, String message) {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(title);
        confirm.setMessage(message);
        confirm.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        confirm.show().show();
    }

    /**
     * Unlike displayAlert, pressing OK closes the whole activity.
     */
    protected void displayErrorAlert(String title, String message) {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(title);
        confirm.setMessage(message);
        confirm.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                finish();

            }
        });
        confirm.show().show();
    }

    /**
     * Both buttons of the row dialog share this listener, and which tells them apart. The negative
     * button deletes the row. The positive button sets the row's expiry to the month and year
     * chosen in the spinners.
     */
    DialogInterface.OnClickListener dialogClickListenerCall = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (selectedItem >= 0) {
                // This is the masked label, so it is used only in messages. The real stored number
                // is looked up by position below.
                selectedCard = lvCards.getAdapter().getItem(selectedItem).toString();
                try {

                    sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
                    // LIMIT 1 OFFSET position gets the row behind the tapped item. This works only
                    // because getCardNos reads the same table with the same unordered query, so
                    // row positions line up.
                    String selectQuery = "SELECT  longno from locations limit 1 offset ?";
                    Cursor cCursor = sdb.rawQuery(selectQuery, new String[] { String.valueOf(selectedItem) });
                    if (cCursor != null && cCursor.moveToFirst()) {
                        // The stored encoded value is bound as a parameter, so the delete or
                        // update matches that card exactly.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            sdb.execSQL("delete from locations where longno = ?", new Object[] { cCursor.getString(0) });
                        else
                            sdb.execSQL("update locations set expiry = ? where longno = ?", new Object[] {
                                    spnMonth.getSelectedItem().toString() + "/" +spnYear.getSelectedItem().toString(), cCursor.getString(0) });
                        displayAlert("Success", selectedCard + (which == DialogInterface.BUTTON_NEGATIVE ? " successfully deleted" : " successfully updated"));
                    } else {
                        displayAlert("Error", selectedCard + " not found");

                    }

                    cCursor.close();

                    sdb.close();

                    // The list is rebuilt after any delete or update so that row positions match
                    // the table again.
                    String[] cardNumbers = getCardNos();
                    ArrayAdapter cardsAdapter = new ArrayAdapter<String>(CreditCards.this,
                            R.layout.singlerow, R.id.label, cardNumbers);
                    lvCards.setAdapter(cardsAdapter);

                } catch (Exception e) {
                }
                // After an update, the positive button also shows a toast and rebuilds the list a
                // second time. The negative button does nothing more here.
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (lvBusStopsType == 1) {
                        Toast.makeText(CreditCards.this, "Card Updated", Toast.LENGTH_SHORT).show();

                        String[] cardNumbers = getCardNos();
                        ArrayAdapter cardsAdapter = new ArrayAdapter<String>(CreditCards.this,
                                R.layout.singlerow, R.id.label, cardNumbers);
                        lvCards.setAdapter(cardsAdapter);
                    }
                    break;

                }
            }
        }
    };
}
