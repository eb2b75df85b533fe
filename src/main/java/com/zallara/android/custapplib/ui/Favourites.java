/*
 * Lets the user browse saved favourite places, search for new ones by geocoding typed text, save a
 * result under a short tag, delete a favourite or return one to the calling activity. Favourites
 * are rows of the areaNames table whose city is 'favourite', in the customerapp.sqlite file under
 * the configured path. getAreaNames loads them and fills parallel arrays of names and coordinates.
 * Typing more than three non-space characters starts a background geocoder search; its results
 * replace those arrays and, through a main-thread Handler message, the list. Tapping a row records
 * its position and opens a dialog whose listener reads the shared arrays, so list contents and
 * arrays must be replaced together.
 */
package com.zallara.android.custapplib.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen launched for a result: picking a favourite returns latitude, longitude, the caller's
 * "txtbox" extra and the address name through setResult, then finishes.
 */
public class Favourites extends AppCompatActivity {
    private static final int TEN_MINUTE= 600000;
    private static final int ONE_MINUTE= 60000;
    private Button btnBack,btnSearch;
    private int currentStopId=0;
    private AutoCompleteTextView spnRoutes;
    private ListView lvBusStops;
    private int refreshTime=30000;
    private GeoPoint gp;
    private String latlongs;
    private AppConfig config;
    private String vehicleid;

    private LocationManager locationMgr;

    /**
     * Helper built at field initialisation with the activity as context; its strVendPath is set in
     * onCreate before any favourite query.
     */
    DbHelper dbh=new DbHelper(this);

    SQLiteDatabase sdb;
    /**
     * Directory prefix for the customerapp.sqlite file, read from AppConfig in onCreate; empty
     * until then.
     */
    String strVendPath="";
    private float pickupLat=0;
    private float pickupLong=0;
    /**
     * Guard set by the search thread while a geocoder lookup runs and cleared by the handler, so
     * typing during a lookup starts no second search.
     */
    boolean showAddressActive=false;
    /**
     * Position of the last tapped list row, -1 until a row is tapped; the dialog listener ignores
     * clicks while it is negative and uses it to index the parallel coordinate arrays.
     */
    int selectedItem=-1;
    /**
     * Text captured when a search starts; the thread geocodes it and the handler passes it to
     * updateUIAddress.
     */
    String searchAddress="";
    /**
     * Text of the tapped row, set by the dialog listener on each click.
     */
    String address="";
    /**
     * What the list shows: 0 for saved favourites from getAreaNames, 1 for geocoder results from
     * updateUIAddress; it decides which dialog buttons a tap offers and what the positive button
     * does.
     */
    int lvBusStopsType=0;
    /**
     * Caller's position from the intent extras, 0 when absent; it centres the geocoder search box,
     * narrows getCurrCity and must be positive before a favourite can be saved.
     */
    private double currLatitude=0;
    private double currLongitude=0;
    private boolean updating=false;
    private Handler mHandler;

    ProgressDialog pdialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy (){
        super.onDestroy();

    }
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        config=AppConfig.getInstance(this);
        mHandler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initUI must run before the try block, because it looks up lvBusStops, which the block
        // then fills.
        initUI();
        try {
            Intent intent=getIntent();
            config.getCustomer();
            // Missing extras default to 0, which leaves currLatitude non-positive, so saving a new
            // favourite is refused later.
            currLatitude=intent.getDoubleExtra("latitude",0);
            currLongitude=intent.getDoubleExtra("longitude",0);
            strVendPath = config.getPath();
            dbh.strVendPath=strVendPath;
            String[] areaNames = getAreaNames();
            ArrayAdapter areasAdapter = new ArrayAdapter(this,R.layout.rowblack,R.id.label, areaNames);
            lvBusStops.setAdapter(areasAdapter);
            lvBusStops.setVisibility(View.VISIBLE);
        } catch(Exception err) {
            // Any failure while reading config or loading rows ends here, leaving the list without
            // the favourites adapter.
            displayAlert("Error", "Error while loading favourites");
        }


    }

    /**
     * Parallel arrays behind the list rows: entry i holds the name and coordinates of row i,
     * whether the rows are favourites or geocoder results.
     */
    String[] tmpAddresslist;
    double[] tmpLatitude;
    double[] tmpLongitude;
    /**
     * Reads every favourite row and builds display strings of tag, newline and name; for example
     * tag "Home" and name "12 Main St" give "Home\n12 Main St", and a null zoneid reads as empty
     * through ifnull. It refills the parallel arrays from the same rows and resets lvBusStopsType
     * to 0, so callers must set the returned array as the list adapter to keep rows and arrays
     * aligned. If opening or querying fails before the arrays are sized, the exception is
     * swallowed and an empty array is returned.
     */
    public String[] getAreaNames()
    {
    	String[] mylist={};
        try {
            sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
            String selectQuery = "SELECT  areaName,latitude,longitude,ifnull(zoneid,'') from areaNames where city ='favourite' ";
            Cursor cursor = sdb.rawQuery(selectQuery, null);
            // The arrays are sized from the cursor count, so index i matches cursor row i.
            mylist=new String[cursor.getCount()];
            tmpAddresslist=new String[cursor.getCount()];
            tmpLatitude=new double[cursor.getCount()];
            tmpLongitude=new double[cursor.getCount()];
        	int i=0;

            if (cursor.moveToFirst()) {
            	do {
            		mylist[i]=cursor.getString(3)+"\n"+cursor.getString(0);
            		tmpAddresslist[i]=cursor.getString(0);
            		tmpLatitude[i]=cursor.getDouble(1);
            		tmpLongitude[i]=cursor.getDouble(2);
            		i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            sdb.close();
        	} catch (Exception e) {	
        	
        	}
		sdb.close();
		lvBusStopsType=0;
		return mylist;
    }

    /**
     * Returns the first column of the first row, or an empty string when there are no rows. With a
     * positive latitude it takes distinct cities whose stored latitude lies within 0.009 degrees;
     * for example 12.500 matches rows from 12.491 to 12.509. Otherwise the query lists area names,
     * so the result is the first area name.
     */
    public String getCurrCity()
    {
        String City="";
        try {
            sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
            String selectQuery = "SELECT  areaName from areaNames ";
            if (currLatitude>0)
                selectQuery ="SELECT  distinct City from areaNames where latitude between "+(currLatitude-0.009)+" and "+(currLatitude+0.009);
            Cursor cursor = sdb.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                City=cursor.getString(0);
        }
            sdb.close();
        } catch (Exception e) {

        }
        sdb.close();
        return City;
    }

    /**
     * Converts geocoder results into display strings by joining each result's address lines with
     * ", ", and removes apostrophes from the shown text. It refills the parallel arrays with the
     * unmodified text and coordinates. For an empty list it leaves a single "No address found"
     * entry in tmpAddresslist, while the returned array stays empty.
     */
    public String[] getAddresses(List<Address> addresses)
    {
        String[] mylist=new String[addresses.size()];

        String City=getCurrCity();
        if (addresses != null && addresses.size() > 0) {
            tmpAddresslist=new String[addresses.size()];
            tmpLatitude=new double[addresses.size()];
            tmpLongitude=new double[addresses.size()];
            sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
            for (int i = 0; i < addresses.size(); i++) {
                tmpAddresslist[i] = addresses.get(i).getAddressLine(0);
                for (int idx = 1; idx < addresses.get(i).getMaxAddressLineIndex(); idx++) {
                    tmpAddresslist[i] += ", " + addresses.get(i).getAddressLine(idx);
                }
                tmpLatitude[i] = addresses.get(i).getLatitude();
                tmpLongitude[i] = addresses.get(i).getLongitude();
                mylist[i] = tmpAddresslist[i].replace("'", "");
            }
        }
        else {
            try{
                tmpAddresslist=new String[1];
                tmpAddresslist[0]="No address found";
            }catch (Exception ex) {
            }
        }
        sdb.close();
        return mylist;
    }


    /**
     * Binds the buttons, the search box and the list; lvBusStops is looked up here, which is why
     * onCreate calls this before setting its adapter.
     */
    @SuppressLint("NewApi")
	private void initUI() {
 		btnSearch = (Button)findViewById(R.id.btnSearch);
 		btnBack=(Button)findViewById(R.id.btnPrevious);
 		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
        spnRoutes=(AutoCompleteTextView)findViewById(R.id.lvRoutes);
        spnRoutes.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Spaces are stripped before counting: "ab cd" becomes "abcd", four characters, so
                // a search starts, while "ab c" gives three and does not. Clearing the box reloads
                // favourites through getAreaNames, which also switches lvBusStopsType back to 0.
                try {
                    // Search the geocoder once enough text is typed; show the saved favourites when cleared
                    if (s.toString().replace(" ", "").length() > 3 && !showAddressActive) {
                        searchAddress=spnRoutes.getText().toString();
                        searchAddressInThread();

                    }
                    else if (s.toString().replace(" ", "").length()==0) {
                        String[] areaNames = getAreaNames();
                        ArrayAdapter areasAdapter;
                    areasAdapter = new ArrayAdapter(Favourites.this, R.layout.rowblack, R.id.label, areaNames);
                    lvBusStops.setAdapter(areasAdapter);
                    lvBusStops.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
 		lvBusStops=(ListView)findViewById(R.id.lvBusStops);
 		 // Each listener slot gets its own MyEvent instance; only item clicks on lvBusStops act,
 		 // and long clicks return false so they are not consumed.
 		 spnRoutes.setOnItemClickListener(new MyEvent());
 		 lvBusStops.setOnItemClickListener(new MyEvent());
 		 lvBusStops.setOnItemLongClickListener(new MyEvent());
 		 btnSearch.setOnClickListener(mSearchListener);
	}

	/**
	 * Shared listener class in which onItemClick is the only handler with behaviour.
	 */
	class MyEvent implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener, View.OnClickListener,AdapterView.OnItemLongClickListener{


		@SuppressWarnings("deprecation")
		public void onClick(View src) {
 			if (src.getId() == R.id.lvRoutes) {
 			}
		}

	 public void onItemSelected(AdapterView<?> adapter, View v, int position,long id) {

	  	}

		/** Offers the available actions for the tapped list entry **/
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id check ignores taps from other adapter views, such as autocomplete
			// suggestions. Geocoder results (type 1) offer adding a favourite, and saved
			// favourites offer picking or deleting; every button goes to dialogClickListenerCall,
			// which reads selectedItem.
			int viewId = parent.getId();
			try {
                if (viewId == R.id.lvBusStops) {
                        selectedItem=position;

                        if (lvBusStopsType==1)
                        {
                            new AlertDialog.Builder(Favourites.this)
                                    .setMessage("What would you like to do?")
                                    .setPositiveButton("Add to Favourite", dialogClickListenerCall)
                                    .setNegativeButton("Back", dialogClickListenerCall).show();
                        }
                        else
                            new AlertDialog.Builder(Favourites.this)
                                    .setMessage("What would you like to do?")
                                    .setPositiveButton("Pick this Address", dialogClickListenerCall)
                                    .setNeutralButton("Delete", dialogClickListenerCall).
                                    setNegativeButton("Back", dialogClickListenerCall).show();

                }
            } catch (Exception err) {

            }

		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                return false;
            }
        }

		 /**
		  * Handles every button of the row dialogs. Negative does nothing; neutral deletes the
		  * tapped favourite; positive, depending on lvBusStopsType, either asks for a tag and
		  * saves a geocoder result or returns a favourite to the caller.
		  */
		 DialogInterface.OnClickListener dialogClickListenerCall = new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog,int which) {
				 if (selectedItem>=0)  {
                     // The row text is read back from the adapter, so for a favourite it is
                     // "tag\nname" and the name is the part after the newline.
                     address=lvBusStops.getAdapter().getItem(selectedItem).toString();

					 switch(which){
						 case DialogInterface.BUTTON_NEGATIVE:
                             break;

                         case DialogInterface.BUTTON_NEUTRAL:
                             try {

                                 sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
                                 // Apostrophes become spaces before matching, the same replacement
                                 // used when the favourite was inserted, so stored and looked-up
                                 // names agree.
                                 String selectQuery = "SELECT  areaName from areaNames where city = 'favourite' and areaName ='"+address.replace("'", " ").split("\n")[1]+"'";
                                 Cursor cCursor = sdb.rawQuery(selectQuery, null);
                                 if (cCursor != null && cCursor.getCount() > 0) {
                                     // The delete runs only when the lookup found the row, so the
                                     // alert reports whether anything matched.
                                     selectQuery = "delete from areaNames where city ='favourite' and areaName="+String.format("'%s'",address.replace("'", " ").split("\n")[1]);
                                     sdb.execSQL(selectQuery);
                                     displayAlert("Success",address + " successfully deleted");
                                 }
                                 else
                                     displayAlert("Error", address + " was not able to delete");
                                 cCursor.close();
                                 sdb.close();
                                 // Reloading rebuilds both the adapter and the parallel arrays,
                                 // keeping positions aligned after a row disappears.
                                 String[] areaNames = getAreaNames();

                                 ArrayAdapter areasAdapter = new ArrayAdapter(Favourites.this,R.layout.rowblack,R.id.label, areaNames);
                                 lvBusStops.setAdapter(areasAdapter);
                             }
                             catch (Exception ex)
                             {

                             }


                             break;
						 case DialogInterface.BUTTON_POSITIVE:
                             // Type 1 means the row is a geocoder result. It is saved only after
                             // the user gives a tag, which is stored in zoneid and later shown as
                             // the first line of the favourite.
                             if (lvBusStopsType==1)
                             {
                                 AlertDialog.Builder alert = new AlertDialog.Builder(Favourites.this);
                                 alert.setTitle("Favourites");
                                 alert.setCancelable(false);
                                 alert.setMessage("Tag this location with a short name(eg. Home, Office)");
                                 Context context = getApplicationContext();
                                 LinearLayout layout1 = new LinearLayout(context);
                                 layout1.setOrientation(LinearLayout.VERTICAL);
                                 final EditText tagInput = new EditText(getApplicationContext());
                                 tagInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                 tagInput.setTextColor(Color.BLACK);
                                 layout1.addView(tagInput);
                                 alert.setView(layout1);
                                 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         // Saving needs a non-empty tag, a non-empty address and a
                                         // positive current latitude; otherwise the user is asked
                                         // for a name again.
                                         if (tagInput.getText().toString().length()>0 && address.length()>0 && currLatitude>0){
                                            String zone=tagInput.getText().toString();
                                            try {
                                                sdb = dbh.openFutureDataBase(strVendPath + "customerapp.sqlite");
                                                String selectQuery = "SELECT  areaName from areaNames where city = 'favourite' and areaName ='" + address.replace("'", " ") + "'";
                                                Cursor cCursor = sdb.rawQuery(selectQuery, null);
                                                // The insert runs only when no favourite with this
                                                // name exists, so a duplicate name reports "already
                                                // exists" instead of adding a second row.
                                                if (cCursor != null && cCursor.getCount() == 0) {
                                                    selectQuery = "insert into areaNames(areaName,City,latitude,longitude,zoneid) values (?,?,?,?,?)";
                                                    // Coordinates come from the parallel arrays at
                                                    // selectedItem, which still index the geocoder
                                                    // results shown when the row was tapped; apostrophes
                                                    // are replaced with spaces to match the lookup
                                                    // above.
                                                    sdb.execSQL(selectQuery, new Object[] {address.replace("'", " "), "favourite", tmpLatitude[selectedItem], tmpLongitude[selectedItem], zone.replace("'"," ")});
                                                    displayAlert("Success", address + " successfully added");
                                                } else
                                                    displayAlert("Error", address + " already exists");
                                                cCursor.close();
                                                sdb.close();
                                                // getAreaNames switches the list back to favourites,
                                                // so further taps act on saved rows.
                                                String[] areaNames = getAreaNames();

                                                ArrayAdapter areasAdapter = new ArrayAdapter(Favourites.this, R.layout.rowblack, R.id.label, areaNames);
                                                lvBusStops.setAdapter(areasAdapter);
                                            }
                                            catch (Exception ex)
                                            {

                                            }
                                         }
                                         else
                                            displayAlert("Error","Please type a name for your favourite");
                                     }
                                 });
                                 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         // Cancelling saves nothing and only shows this message.
                                         displayAlert("Error","Name cannot be empty, please try again");
                                     }
                                 });
                                 alert.show();
                             }
                             else{
                             // Returns the favourite to the caller: coordinates from the parallel
                             // arrays, the caller's own "txtbox" extra passed back unchanged, and
                             // the name without its tag line.
                             Intent intent = new Intent();
                             intent.putExtra("latitude",tmpLatitude[selectedItem]);
                             intent.putExtra("longitude",tmpLongitude[selectedItem]);
                             intent.putExtra("txtbox", getIntent().getStringExtra("txtbox"));
                             intent.putExtra("address", address.replace("'", " ").split("\n")[1]);
                             setResult(RESULT_OK, intent);
                             finish(); }
							 break;


					 }
				 }

		    	}


    		};

    /**
     * Refuses service on Saturday and Sunday unless the device line number contains the exempted
     * digits; a null number counts as not exempt. Otherwise it looks up, in the main database, the
     * route whose name equals the search text. It then sets schStart to today's date with the
     * route's stored start time, moved five minutes earlier; for example "07:30:00" gives 07:25:00
     * today.
     */
    Button.OnClickListener mSearchListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            Calendar now = Calendar.getInstance();
            Calendar schStart = Calendar.getInstance();
            Date today = new Date();
            TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String phoneno=tMgr.getLine1Number();
            // No service on weekends, except for the exempted number (a phone without a number is not it)
            if ((now.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) && (phoneno == null || !phoneno.contains("55500100")))
                displayAlert("Information","Thank you for using our App.  There is no service over weekends");
            else {
                // The button is re-enabled in the error branches below, when no route matches or
                // the time cannot be parsed.
                btnSearch.setEnabled(false);
                sdb = dbh.openDataBase();
                String query = "select Routeid,schStart from routes where RouteName=?";
                Cursor bCursor = sdb.rawQuery(query, new String[]{spnRoutes.getText().toString()});
                List<String> listData = new ArrayList<String>();
                if (bCursor != null && bCursor.moveToFirst()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    SimpleDateFormat sdfdate = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        // Today's date is formatted as dd-MM-yyyy and joined with the stored time,
                        // so the whole string parses with the dd-MM-yyyy HH:mm:ss pattern.
                        schStart.setTime(sdf.parse(sdfdate.format(today) + " " + bCursor.getString(1)));
                        schStart.add(Calendar.MINUTE, -5);

                    } catch (ParseException err) {
                        displayAlert("Error", "Error determining start time...");
                        btnSearch.setEnabled(true);

                    }
                } else {
                    displayAlert("Error", "Error determining start time...");
                    btnSearch.setEnabled(true);

                }
                bCursor.close();
                sdb.close();
            }
		}
	};


	
	/**
	 * Runs the geocoder off the main thread, then posts message 1 to handler so the list is
	 * updated on the thread that owns the views.
	 */
	void searchAddressInThread()
	{
		Thread t = new Thread() {

		    public void run() {
		       List<Address> addresses=null;
		       Geocoder geocoder = new Geocoder(Favourites.this, Locale.getDefault());
		       
		       // The flag is checked and set inside the thread, which stops a second lookup while
		       // one is running; the handler clears it.
		       if (showAddressActive)
		    	   return;
		       showAddressActive=true;
		       try {
                   // The search is limited to a box 0.2 degrees on each side of the caller's
                   // position, for example latitude 12.5 gives 12.3 to 12.7, and to at most 10
                   // results.
                   double lowerLeftLatitude=currLatitude-0.2;
                   double upperRightLatitude=currLatitude+0.2;
                   double lowerLeftLongitude=currLongitude-0.2;
                   double upperRightLongitude=currLongitude+0.2;
		    	   addresses = geocoder.getFromLocationName(searchAddress,10,lowerLeftLatitude,lowerLeftLongitude,upperRightLatitude,upperRightLongitude);
		       } catch (IOException e) {
                   e.printStackTrace();
               }
		       try {
		    	   
		    	   // When the lookup fails or finds nothing, the previous arrays are kept, so the
		    	   // list shows the old rows again.
		    	   if (addresses != null && addresses.size() > 0) 
		    	   {
		    		   tmpAddresslist=new String[addresses.size()];
		    		   tmpLatitude=new double[addresses.size()];
		    		   tmpLongitude=new double[addresses.size()];
		    		   
		    		   for (int i = 0; i < addresses.size(); i++) 
		    		   {
		    			   String tmpAddress=addresses.get(i).getAddressLine(0);
		    			   for (int idx=1;idx<addresses.get(i).getMaxAddressLineIndex();idx++)
		    			   {
		    				   tmpAddress += ", " + addresses.get(i).getAddressLine(idx);
		    			   }
		    			   tmpAddresslist[i] = tmpAddress;
		    			   tmpLatitude[i] = addresses.get(i).getLatitude();
		    			   tmpLongitude[i] = addresses.get(i).getLongitude();
		    		   }
		    	   }
		    	   
		       } catch (Exception e) {
		       }
		       // The message is sent whether or not results were found, so the handler clears the
		       // flag after an empty search too.
		       Message msg = handler.obtainMessage();
			   msg.what = 1;
			   handler.sendMessage(msg);		       
		     }
		  };
		 try
		 {
			t.start();
		 }
		 catch(Exception err)
		 {
			 
		 }
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	final Handler handler = new Handler() {
			@Override

			public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what==1)
			{
				// Clearing the flag here lets the next typed change start a new search.
				showAddressActive=false;
				updateUIAddress(searchAddress);
			}
			
		}
	};

	/**
	 * Search text containing "nearby" leaves the list unchanged. Otherwise the parallel arrays
	 * become the rows, and lvBusStopsType is set to 1 so taps offer adding a favourite.
	 */
	void updateUIAddress(String searchAddress)
	{
		if (!searchAddress.contains("nearby") && tmpAddresslist!=null)
		{
		    ArrayAdapter adapter1 = new ArrayAdapter(this, R.layout.rowblack, R.id.label, tmpAddresslist);
            lvBusStopsType=1;
			lvBusStops.setAdapter(adapter1);
			lvBusStops.setVisibility(View.VISIBLE);
		}
	}


      @Override
      public void onConfigurationChanged(Configuration newConfig) {
    	  
      }

    /**
     * Informational dialog whose OK button only dismisses it.
     */
    protected void displayAlert(String title,String message) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setTitle(title);
			confirm.setMessage(message);
		    confirm.setNegativeButton("OK",new DialogInterface.OnClickListener(){
		    	public void onClick (DialogInterface dialog,int which) {
		    		dialog.dismiss();
		           }
		    		});
			confirm.show().show();
    }

    /**
     * Error dialog whose OK button closes the activity.
     */
    protected void displayErrorAlert(String title,String message) {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(title);
        confirm.setMessage(message);
        confirm.setNegativeButton("OK",new DialogInterface.OnClickListener(){
            public void onClick (DialogInterface dialog,int which) {
                finish();
            }
        });
        confirm.show().show();
    }

}
