/*
 * Drives a passenger sign-up and profile-edit screen. It loads corporate, department and manager
 * lists from the server, validates the form, registers or updates the user, and for the Taxi type
 * confirms the phone with a four-character OTP. onCreate wires the views and starts
 * getCorporateData, whose result chooses the Proceed handler by the configured type and prefills
 * fields from AppConfig. Picking a corporate chains getDepartmentsData, and picking a department
 * chains getManagersData. In Tracking mode Proceed runs checkCustomerData before register, while
 * other modes run register directly. The tasks share the activity's fields and save their outcomes
 * to the AppConfig singleton.
 */
package com.zallara.android.custapplib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.core.CountryCodes;
import com.zallara.android.custapplib.core.SimpleQueue;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.net.AmazonClientManager;
import com.zallara.android.custapplib.net.NetworkUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expects the launching intent to carry a "launchtype" extra, because several branches call
 * contains on launchType. Any value containing "NEW" skips every prefill from stored settings, so
 * the form starts blank.
 */
public class OfficialUserRegistration extends AppCompatActivity {

    /**
     * Assigned only when the verification dialog decides a registration is needed. The register
     * task gets its token through InstanceID, not through this field.
     */
    GoogleCloudMessaging gcm;
    /**
     * Default alert distance and event list. register overwrites both from the distance spinner
     * and the checkboxes, and the Tracking prefill restores them from AppConfig.
     */
    private String notifydist = "200";
    private String notifylist = "Notified-Boarded-Dropped-Reached";
    private Spinner spnCorporates;
    private Spinner spnManagers;
    private Spinner spnDepartments;

    /**
     * searchAddress fills this on a worker thread. The address picker's click handler then uses
     * the same index into addresses and addressList to read the chosen coordinates.
     */
    List<Address> addresses;
    private LinearLayout layoutAlerts;

    private LinearLayout layoutOTP, layoutDetails;
    /**
     * Static, so it is shared by every instance. This class only ever sets it to true, in onStop
     * and in the verification dialog.
     */
    public static Boolean inBackground = true;
    AppConfig config;
    String[] addressList;

    private Button btnProceed, btnBack, btnOTP;
    private TextView tView;
    private EditText txtName, txtEmailId, txtEmpID, txtPhone, txtPassword;
    private EditText txtOTP;
    private AutoCompleteTextView txtEmpAddress, txtEmpAddress2;
    private RadioGroup gender;
    private CheckBox chkArrival, chkReached, chkBoarded, chkDeviation;
    /**
     * Coordinates of the address picked in searchAddress. checkOTP writes them into the pickup
     * update query, so they are 0.0 unless an address was chosen first.
     */
    private double empLat, empLong;

    boolean isAddressShowing = false;
    boolean isAddressSelected = false;
    int addressLength = 0;
    String customer = "";
    String region = "";
    String campusName = "";
    String transportDesk = "";
    String type = "";
    String tms = "";
    String url = "";
    String launchType = "";
    /**
     * Sent to the server as the "type" parameter, and it also picks between the NewUser and
     * UpdateUser XML layouts. It becomes "UPDATE" when a stored profile is prefilled.
     */
    String insertupdate = "INSERT";
    /**
     * Replaced by the configured digit count in onCreate. Validation requires at least phonedigits
     * + 3 characters; with 10 that is 13, as in "+" plus a two-digit code plus ten digits.
     */
    int phonedigits = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.officialuserregistration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitleColor(Color.BLUE);

        // The queue client has to exist before checkOTP or register send messages, so it is
        // created before any task starts.
        SimpleQueue.clientManager = new AmazonClientManager();
        config = AppConfig.getInstance(this);
        customer = config.getCustomer();
        region = config.getRegion();
        type = config.getType();
        url = config.getUrl();
        // Read only here. onNewIntent replaces the stored intent but does not read this value
        // again.
        launchType = getIntent().getStringExtra("launchtype");
        phonedigits = config.getDigits();


        tView = (TextView) findViewById(R.id.txtPhoneLabel);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtName = (EditText) findViewById(R.id.txtName);
        txtEmailId = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtName = (EditText) findViewById(R.id.txtName);
        txtEmpID = (EditText) findViewById(R.id.txtEmpID);
        txtEmpAddress = (AutoCompleteTextView) findViewById(R.id.txtAddress);
        txtEmpAddress2 = (AutoCompleteTextView) findViewById(R.id.txtAddress2);
        layoutOTP = (LinearLayout) findViewById(R.id.layoutOTP);
        layoutAlerts = (LinearLayout) findViewById(R.id.layoutAlerts);
        txtOTP = (EditText) findViewById(R.id.txtOTP);
        spnCorporates = (Spinner) findViewById(R.id.spnCorporates);
        spnCorporates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 does nothing, so only a later entry fetches that corporate's
                // departments. The task reads the chosen corporate text in its onPreExecute.
                if (position > 0) {
                    new getDepartmentsData().execute(OfficialUserRegistration.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnDepartments = (Spinner) findViewById(R.id.spnDepartments);
        spnDepartments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pattern one level down: choosing a department beyond position 0 fetches the
                // managers for the current corporate and department pair.
                if (position > 0) {
                    new getManagersData().execute(OfficialUserRegistration.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnManagers = (Spinner) findViewById(R.id.spnManagers);
        TextView mTnC = (TextView) findViewById(R.id.txtTnC);
        mTnC.setOnClickListener(mLaunchTNC);
        ((CheckBox) findViewById(R.id.chkAutoLogin)).setChecked(config.getAutoLogin());
        txtOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Fires on every edit that leaves exactly four characters. Typing the fourth digit
                // sends the OTP, and deleting one and retyping sends it again. After a rejected
                // OTP, checkOTP clears the field.
                if (cs.length() == 4) {
                    new checkOTP().execute(OfficialUserRegistration.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        layoutDetails = (LinearLayout) findViewById(R.id.layoutDetails);
        txtEmpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        gender = (RadioGroup) findViewById(R.id.layoutGender);
        chkArrival = (CheckBox) findViewById(R.id.chkArrival);
        chkBoarded = (CheckBox) findViewById(R.id.chkBoarded);
        chkDeviation = (CheckBox) findViewById(R.id.chkDeviation);
        chkReached = (CheckBox) findViewById(R.id.chkReached);


        tView.setMovementMethod(new ScrollingMovementMethod());
        btnProceed = (Button) findViewById(R.id.btnProceed);
        btnOTP = (Button) findViewById(R.id.btnOTP);
        btnBack = (Button) findViewById(R.id.btnPrevious);
        // Back and the OTP button share one listener, which validates the form and re-runs
        // register. In Taxi mode register is the OTP request.
        btnBack.setOnClickListener(mProceedListener3);
        btnOTP.setOnClickListener(mProceedListener3);
        txtPhone.setVisibility(View.VISIBLE);
        // Started last, after every view reference is set, because its completion handler touches
        // most of them.
        new getCorporateData().execute(OfficialUserRegistration.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent for later callers.
        setIntent(intent);
    }

    View.OnClickListener mLaunchTNC = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the configured terms URL with whichever app handles ACTION_VIEW. An unparsable
            // URL, or no app able to open it, ends in the catch and shows an alert instead.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            } catch (Exception e) {
                displayAlert("Error", "Terms & Conditions link not found");
            }
        }
    };
    /**
     * Proceed handler installed in Tracking mode. After validation it looks up the employee on the
     * server instead of registering straight away.
     */
    View.OnClickListener mProceedListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (validatePersonalDetails()) {
                new checkCustomerData().execute(OfficialUserRegistration.this);

            }
        }
    };
    View.OnClickListener mProceedListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (validatePersonalDetails())
                new register().execute(OfficialUserRegistration.this);

        }
    };

    /**
     * Proceed handler for the other modes, and for Tracking once checkCustomerData succeeds. When
     * validation fails it shows name, phone, email and password again so the user can fix entries
     * that checkCustomerData may have hidden.
     */
    View.OnClickListener mProceedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            if (validatePersonalDetails()) {
                new register().execute(OfficialUserRegistration.this);
            } else {
                txtName.setVisibility(View.VISIBLE);
                txtPhone.setVisibility(View.VISIBLE);
                txtEmailId.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
                gender.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Checks run in a fixed order, and the first failure shows its own alert and returns false.
     * The result is true only when every check passes. Example with phonedigits 10:
     * "+919876543210" has 13 characters and starts with "+", so it passes. "9876543210" fails both
     * tests. The manager spinner is checked, but the department spinner is not.
     */
    boolean validatePersonalDetails() {
        boolean proceed = true;

        String EMAIL_PATTERN = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
        try {
            Pattern pattern;
            Matcher matcher;
            pattern = Pattern.compile(EMAIL_PATTERN);
            // The email is lowercased before matching, so the lowercase-only character classes
            // also accept capitals. If the matcher throws, the exception is ignored and the check
            // counts as passed.
            matcher = pattern.matcher(txtEmailId.getText().toString().toLowerCase());
            if (!matcher.matches()) {
                displayAlert("Error", "Please enter a valid email id");
                proceed = false;
                return proceed;
            }

        } catch (Exception e) {

        }
        try {

            String personNamePattern = "^([a-z]+[,.]?[ ]?|[a-z]+['-]?)+$";

            Pattern pattern4;
            Matcher matcher4;
            pattern4 = Pattern.compile(personNamePattern);
            matcher4 = pattern4.matcher(txtName.getText().toString().toLowerCase());
            // The name format is enforced only when type equals "Taxi" exactly, while the length
            // check below uses contains. Names such as "o'neil" or "smith, j." pass, and any name
            // with a digit fails.
            if (!matcher4.matches() && type.equals("Taxi")) {
                displayAlert("Error", "Please enter a valid name with no numbers in it");
                proceed = false;
                return proceed;
            }
        } catch (Exception e) {

        }

        // An entry is rejected when nothing is selected, when its text is shorter than 3
        // characters, or when it contains "Choose".
        if (spnCorporates.getSelectedItem() == null || spnCorporates.getSelectedItem().toString().length() < 3 || spnCorporates.getSelectedItem().toString().contains("Choose")) {
            displayAlert("Error", "Please choose the corporate");
            proceed = false;
            return proceed;
        }
        if (spnManagers.getSelectedItem() == null || spnManagers.getSelectedItem().toString().length() < 3 || spnManagers.getSelectedItem().toString().contains("Choose")) {
            displayAlert("Error", "Please choose your manager");
            proceed = false;
            return proceed;
        }

        if (txtName.getText().toString().length() < 3 && type.contains("Taxi")) {
            displayAlert("Error", "Please enter a name more than 3 characters");
            proceed = false;
            return proceed;
        } else if (txtPhone.getText().length() < phonedigits + 3 || ! txtPhone.getText().toString().startsWith("+")) {
            displayAlert("Error", "Please enter a " + phonedigits + " digit Phone no with country code eg.(+91 for India, +60 for Malaysia)");
            proceed = false;
            return proceed;
        } else if (txtPassword.getText().length() < 6 || txtPassword.getText().length() > 12) {
            displayAlert("Error", "Please enter a 6 to 12 character (alphabets, numbers and special characters) password");
            proceed = false;
            return proceed;

        } else if (txtEmpID.getText().length() < 4) {
            displayAlert("Error", "Please enter a valid employee id");
            proceed = false;
            return proceed;
        } else if (!((CheckBox) findViewById(R.id.chkTnC)).isChecked()) {
            displayAlert("Error", "Please accept the terms and conditions");
            proceed = false;
            return proceed;
        }


        return proceed;
    }


    /**
     * Single-button dialog that validation and the tasks use to report failures.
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
     * Loads the platform fade-out animation, starts it on target and returns it to the caller.
     * onDestroy runs it on the window's decor view before super.onDestroy.
     */
    public static Animation runFadeOutAnimationOn(Activity ctx, View target) {

        final Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        target.startAnimation(animation);
        return animation;
    }

    @Override
    protected void onDestroy() {
        runFadeOutAnimationOn(this, this.getWindow().getDecorView());
        super.onDestroy();
    }

    /**
     * Fetches the departments of the selected corporate and fills spnDepartments. That spinner's
     * listener then chains getManagersData.
     */
    protected class getDepartmentsData extends AsyncTask<Context, Void, String> {
        ProgressDialog dialog;
        String corporateid = "";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            dialog.setMessage("Retrieving Departments...");
            dialog.setCancelable(false);
            dialog.show();
            // Read on the UI thread before doInBackground, so the worker never touches the
            // spinner. It needs a selection, which the caller guarantees by acting only on
            // position > 0.
            corporateid = spnCorporates.getSelectedItem().toString();
        }

        @Override
        protected String doInBackground(Context... params) {

            // Stays as this text when the request throws a NullPointerException, so the failure
            // alert shows it.
            String result = "Null pointer exception";
            try {
                HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("corporate", corporateid);
                if (NetworkUtil.isNetworkAvailable())
                    result = NetworkUtil.postData(config.getServer() + "track/pages/trk_get_departments_data.php", nameValuePairs);
                else
                    result = "Network unavailable";

            } catch (NullPointerException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);

            // A usable reply contains no "error" and at least one "~". "A~B~C" splits into three
            // entries, while a single name with no "~" is reported as a failure.
            if (result != null && !result.contains("error") && result.contains("~")) {
                String[] departments = result.split("~");

                ArrayAdapter<String> departmentsAdapter = new ArrayAdapter<String>(OfficialUserRegistration.this, R.layout.rowgeneral, R.id.label, departments);
                spnDepartments.setAdapter(departmentsAdapter);

                // For a stored, non-NEW profile, the saved department is selected again in the
                // fresh list. getPosition gives -1 when that value is missing.
                if (config.getPhone().length() > 0 && !launchType.contains("NEW")) {
                    Spinner s = (Spinner) findViewById(R.id.spnDepartments);
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) s.getAdapter();
                    int pos = adapter.getPosition(config.getDepartment());
                    ((Spinner) findViewById(R.id.spnDepartments)).setSelection(pos);
                }

            } else displayAlert("Failed", result);
        }
    }

    /**
     * Loads the managers for the selected corporate and department. register later saves the
     * chosen entry as the HOD email and sends it as hodEmail.
     */
    protected class getManagersData extends AsyncTask<Context, Void, String> {
        ProgressDialog dialog;
        String corporateid = "";
        String department = "";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            dialog.setMessage("Retrieving Managers...");
            dialog.setCancelable(false);
            dialog.show();
            // Both spinner values are captured on the UI thread, and both need a selection.
            corporateid = spnCorporates.getSelectedItem().toString();
            department = spnDepartments.getSelectedItem().toString();
        }

        @Override
        protected String doInBackground(Context... params) {

            String result = "Null pointer exception";
            try {
                HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("corporate", corporateid);
                nameValuePairs.put("department", department);
                if (NetworkUtil.isNetworkAvailable())
                    result = NetworkUtil.postData(config.getServer() + "track/pages/trk_get_managers_data.php", nameValuePairs);
                else
                    result = "Network unavailable";

            } catch (NullPointerException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);

            if (result != null && !result.contains("error") && result.contains("~")) {
                String[] managers = result.split("~");

                ArrayAdapter<String> managersAdapter = new ArrayAdapter<String>(OfficialUserRegistration.this, R.layout.rowgeneral, R.id.label, managers);
                spnManagers.setAdapter(managersAdapter);

                if (config.getPhone().length() > 0 && !launchType.contains("NEW")) {
                    Spinner s = (Spinner) findViewById(R.id.spnManagers);
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) s.getAdapter();
                    // The stored manager is looked up by the saved HOD email, so it is found only
                    // if the server returns the same string register stored.
                    int pos = adapter.getPosition(config.getHODEmail());
                    ((Spinner) findViewById(R.id.spnManagers)).setSelection(pos);
                }

            } else displayAlert("Failed", result);
        }
    }

    /**
     * Started from onCreate. Besides filling the corporates list, its completion sets the form
     * layout and the Proceed handler, and that part runs even when the fetch fails.
     */
    protected class getCorporateData extends AsyncTask<Context, Void, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            dialog.setMessage("Retrieving Companies...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Context... params) {

            String result = "Null pointer exception";
            try {
                HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("customer", customer);
                if (NetworkUtil.isNetworkAvailable())
                    result = NetworkUtil.postData(config.getServer() + "track/pages/trk_get_corporates_data.php", nameValuePairs);
                else
                    result = "Network unavailable";

            } catch (NullPointerException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();
            super.onPostExecute(result);

            if (result != null && !result.contains("error") && result.contains("~")) {
                String[] corporates = result.split("~");

                ArrayAdapter<String> corporatesAdapter = new ArrayAdapter<String>(OfficialUserRegistration.this, R.layout.rowgeneral, R.id.label, corporates);
                spnCorporates.setAdapter(corporatesAdapter);

            } else displayAlert("Failed", result);
            // Tracking shows employee id and address, routes Proceed through checkCustomerData,
            // and forces auto-login on with its checkbox hidden. Other types register directly and
            // show name, email and password.
            if (type.contains("Tracking")) {
                txtEmpID.setVisibility(View.VISIBLE);
                txtEmpAddress.setVisibility(View.VISIBLE);
                btnProceed.setOnClickListener(mProceedListener2);
                ((CheckBox) findViewById(R.id.chkAutoLogin)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkAutoLogin)).setChecked(true);

            } else {
                btnProceed.setOnClickListener(mProceedListener);
                txtName.setVisibility(View.VISIBLE);
                txtEmailId.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
            }

            // Branches are tried in order. An authenticated stored profile opens for editing. An
            // unauthenticated Taxi profile asks for an OTP at once. An unauthenticated Tracking
            // profile restores its alert settings. Anything else is a new user. An authenticated
            // Tracking user takes the first branch, so the alert checkboxes keep their layout
            // defaults.
            if (config.getPhone().length() > 0 && config.getAuth() && !launchType.contains("NEW")) {
                txtName.setText(config.getName());
                txtEmailId.setText(config.getEmail());
                txtEmpAddress.setText(config.getEmpAddress());
                txtPassword.setText(config.getPassword());
                txtPhone.setText("+" + config.getPhone());
                txtEmpID.setText(config.getEmpID());
                txtEmpID.setVisibility(View.VISIBLE);
                gender.setVisibility(View.GONE);
                tView.setText("Passenger Profile");
                tView.setVisibility(View.VISIBLE);
                btnProceed.setText("Submit");
                layoutOTP.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.VISIBLE);
                Spinner s = (Spinner) findViewById(R.id.spnCorporates);
                @SuppressWarnings("unchecked")
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) s.getAdapter();
                // The adapter is null when the corporate fetch failed, because setAdapter runs
                // only on success; the position is then -1.
                int pos = adapter == null ? -1 : adapter.getPosition(config.getCorpCustomer());
                ((Spinner) findViewById(R.id.spnCorporates)).setSelection(pos);
                insertupdate = "UPDATE";
            } else if (type.contains("Taxi") && config.getPhone().length() > 3 && !config.getAuth() && !launchType.contains("NEW")) {
                txtName.setText(config.getName());
                txtEmailId.setText(config.getEmail());
                txtEmpID.setText(config.getEmpID());
                txtEmpID.setVisibility(View.VISIBLE);
                txtPassword.setText(config.getPassword());
                txtPhone.setText("+" + config.getPhone());
                tView.setText("Enter the OTP");
                tView.setVisibility(View.VISIBLE);
                txtOTP.setVisibility(View.VISIBLE);
                layoutDetails.setVisibility(View.VISIBLE);
                btnProceed.setVisibility(View.GONE);
                insertupdate = "UPDATE";
                // Registers again at once with the stored details so the server issues a new OTP.
                // register's success handler then shows the OTP box.
                new register().execute(OfficialUserRegistration.this);
            } else if (type.contains("Tracking") && config.getPhone().length() > 0 && !launchType.contains("NEW")) {
                txtName.setText(config.getName());
                txtEmailId.setText(config.getEmail());
                txtEmpAddress.setText(config.getEmpAddress());
                txtPassword.setText(config.getPassword());
                txtPhone.setText("+" + config.getPhone());
                txtEmpID.setText(config.getEmpID());
                txtEmpID.setVisibility(View.VISIBLE);
                txtEmpAddress.setVisibility(View.VISIBLE);
                tView.setText("Passenger Profile");
                tView.setVisibility(View.VISIBLE);
                btnProceed.setText("Submit");
                layoutOTP.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.VISIBLE);
                insertupdate = "UPDATE";
                notifydist = config.getNotifyDist();
                notifylist = config.getNotifyList();
                // Each checkbox is matched by substring against the stored list. For example,
                // "Notified-Reached-Dropped-" ticks Arrival and Reached and clears Boarded and
                // Deviation.
                if (notifylist.contains("Notified"))
                    chkArrival.setChecked(true);
                else chkArrival.setChecked(false);
                if (notifylist.contains("Reached"))
                    chkReached.setChecked(true);
                else chkReached.setChecked(false);
                if (notifylist.contains("Boarded"))
                    chkBoarded.setChecked(true);
                else chkBoarded.setChecked(false);
                if (notifylist.contains("Deviation"))
                    chkDeviation.setChecked(true);
                else chkDeviation.setChecked(false);
            } else {
                // Builds CountryCodes before the static lookups, then maps the SIM's country ISO
                // code to a dialling prefix. The prefix seeds both the phone field and AppConfig.
                // An index below 0 leaves both unchanged.
                new CountryCodes(OfficialUserRegistration.this);
                TelephonyManager man = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                int index = CountryCodes.getIndex(man.getSimCountryIso());
                if (index >= 0) {
                    config.setCountryCode(CountryCodes.getCode(index));
                    txtPhone.setText(CountryCodes.getCode(index));
                }
                if (type.contains("Tracking")) {
                    txtName.setVisibility(View.GONE);
                }
                txtEmpAddress.setVisibility(View.GONE);
                gender.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Geocodes a typed address and offers up to five matches in a single-choice dialog. Picking
     * one stores its text and coordinates. If the form then validates, the pick asks for
     * confirmation through dialogClickListenerSubmit.
     */
    protected class searchAddress extends AsyncTask<String, Void, String> {
        AlertDialog.Builder builder = new AlertDialog.Builder(OfficialUserRegistration.this);
        ProgressDialog progress = new ProgressDialog(OfficialUserRegistration.this);

        @Override
        protected void onPreExecute() {
            progress.setMessage("Searching addresss...");
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String locationName = params[0];
            String result = "";

            if (NetworkUtil.isNetworkAvailable()) {
                try {
                    Geocoder gc = new Geocoder(OfficialUserRegistration.this, Locale.getDefault());
                    addresses = gc.getFromLocationName(locationName, 5);
                    // When the platform Geocoder finds nothing, a web lookup through NetworkUtil
                    // is tried. If both are empty, the result is "No address found" plus the
                    // query.
                    if (addresses.size() == 0) addresses = NetworkUtil.getAddrByWeb(NetworkUtil.getLocationInfo(locationName));
                    if (!addresses.isEmpty()) {
                        addressList = new String[addresses.size()];
                        for (int l = 0; l < addresses.size(); l++) {
                            addressList[l] = "";
                            for (int m = 0; m < addresses.get(l).getMaxAddressLineIndex(); m++) {
                                addressList[l] += addresses.get(l).getAddressLine(m) + ",";
                            }
                        }
                        // The dialog is configured here on the worker thread. It is shown only in
                        // onPostExecute, and only when the result contains "Success".
                        builder.setTitle("Select Address");
                        builder.setSingleChoiceItems(addressList, -1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        isAddressShowing = false;
                                        if (which >= 0) {
                                            dialog.dismiss();
                                            txtEmpAddress.setText(addressList[which]);
                                            empLat = addresses.get(which).getLatitude();
                                            empLong = addresses.get(which).getLongitude();
                                            btnProceed.setText("Submit");

                                            // On a failed validation the alert panel is hidden and
                                            // every input is shown again for correction.
                                            if (!validatePersonalDetails()) {
                                                layoutAlerts.setVisibility(View.GONE);
                                                txtName.setVisibility(View.VISIBLE);
                                                txtPhone.setVisibility(View.VISIBLE);
                                                txtEmailId.setVisibility(View.VISIBLE);
                                                txtEmpID.setVisibility(View.VISIBLE);
                                                txtPassword.setVisibility(View.VISIBLE);
                                                txtEmpAddress.setVisibility(View.VISIBLE);
                                                gender.setVisibility(View.GONE);
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(OfficialUserRegistration.this);
                                                builder.setMessage("Please verify the details\n" + "\n" +
                                                        "Name:" + txtName.getText().toString() + "\n" +
                                                        "\n" + "Phone:" + txtPhone.getText().toString() + "\n" +
                                                        "\n" + "Email ID:" + txtEmailId.getText().toString()).setPositiveButton("Proceed", dialogClickListenerSubmit)
                                                        .setNegativeButton("Change", dialogClickListenerSubmit).show();
                                            }
                                        }
                                    }
                                });

                        result = "Success";
                    } else result = "No address found " + locationName;
                } catch (NullPointerException e) {
                    result = "There was an error" + e.toString();
                } catch (IllegalArgumentException e) {
                    result = "There was an error" + e.toString();
                } catch (IndexOutOfBoundsException e) {
                    result = "There was an error" + e.toString();
                } catch (Exception e) {
                    result = "There was an error" + e.toString();
                }
            } else {
                result = "No network";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            if (result.contains("Success"))
                builder.show();
            else {
                displayAlert("Info", result);
            }
        }
    }

    /**
     * Handles the Proceed and Change buttons of the verification dialog. Change only lets the
     * dialog close.
     */
    DialogInterface.OnClickListener dialogClickListenerSubmit = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        Boolean registeron = false;
                        // A new registration runs when no password is stored, when name, email,
                        // phone (compared with a leading "+") or password differ from the stored
                        // values, or in any Tracking case. Otherwise only the auto-login choice is
                        // saved and the screen closes.
                        if (config.getPassword().length() > 0) {
                            if(!txtName.getText().toString().equals(config.getName())) registeron = true;
                            if(!txtEmailId.getText().toString().equals(config.getEmail())) registeron = true;
                            if(!txtPhone.getText().toString().equals("+" + config.getPhone())) registeron = true;
                            if(!txtPassword.getText().toString().equals(config.getPassword())) registeron = true;
                            if(type.contains("Tracking")) registeron = true;
                        } else
                            registeron = true;
                        if (registeron) {
                            gcm = GoogleCloudMessaging.getInstance(getBaseContext());
                            inBackground = true;
                            new register().execute(OfficialUserRegistration.this);
                        } else {
                            if (((CheckBox) findViewById(R.id.chkAutoLogin)).isChecked())
                                config.setAutoLogin(true);
                            else config.setAutoLogin(false);
                            finish();
                        }

                    } catch (Exception e) {
                        Toast.makeText(OfficialUserRegistration.this, "Error while registering" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Sends the typed OTP and the user's details for checking. In Tracking mode it first queues an
     * update of the employee's pickup coordinates.
     */
    public class checkOTP extends AsyncTask<Context, Void, String> {

        ProgressDialog dialog;
        String name = "";
        String phoneno = "";
        String emailid = "";
        String password = "";
        String otp = "";
        String empid = "";

        @Override
        protected void onPreExecute() {
            name = txtName.getText().toString();
            emailid = txtEmailId.getText().toString();
            // Drops the first character, the "+" that validation requires, so "+919876543210" is
            // sent as "919876543210".
            phoneno = txtPhone.getText().toString().substring(1);
            password = txtPassword.getText().toString();
            empid = txtEmpID.getText().toString();
            otp = txtOTP.getText().toString();
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            dialog.setMessage("Validating OTP...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Context... params) {

            String result = "";

            try {
                try {

                    HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                    nameValuePairs.put("name", name);
                    nameValuePairs.put("mobileno", phoneno);
                    nameValuePairs.put("emailid", emailid);
                    nameValuePairs.put("customer", customer);
                    nameValuePairs.put("otp", otp);
                    if (NetworkUtil.isNetworkAvailable()) {
                        if (type.contains("Tracking")) {
                            // Single quotes are doubled so the values stay inside their SQL literals
                            String pickupQuery = String
                                    .format(
                                            "update trk_emp_Details set pickupLat1 =%f, pickupLong1 = %f where empid = '%s' and MobileNo = '%s' and customer ='%s'",
                                            empLat, empLong, empid.replace("'", "''"), phoneno.replace("'", "''"),
                                            customer.replace("'", "''"));

                            // The queue name is built from the customer in lowercase with spaces
                            // removed, e.g. "City Tech" gives "citytech_tripdata_prod".
                            SimpleQueue.sendMessage(
                                    "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/"
                                            + customer
                                            .toLowerCase().replace(" ", "")
                                            + "_tripdata_prod", pickupQuery);
                        }
                        // Same endpoint register uses, but the request carries "otp" and no
                        // password or type.
                        result = NetworkUtil.postData(config.getServer() + "track/pages/trk_check_passenger_details.php", nameValuePairs);
                    } else {
                        result = "No network available";
                    }

                } catch (Exception e) {
                    result = "Error - Post Data - Null Pointer Exception " + e.toString();
                }
            } catch (Exception e) {
                if (e.toString().contains("exists")) {
                    result = "Success";
                } else {
                    result = "Error, an unknown error has happened";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
            // Any reply lacking "Error" and "No network" is accepted as a valid OTP. Auth is then
            // stored as true and the screen closes, with OpeningSplash started first for Taxi.
            if (result == null || result.contains("Error") || result.contains("No network")) {
                displayAlert("Error", "Please enter a valid OTP");
                txtOTP.setText("");
            } else {
                config.setAuth(true);
                if (type.contains("Taxi")) {
                    Intent intent = new Intent(OfficialUserRegistration.this, OpeningSplash.class);
                    intent.putExtra("customer", customer);
                    intent.putExtra("region", region);
                    intent.putExtra("type", "Taxi");
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    /**
     * Posts the form as an insert or update. On a success reply it queues the same details as XML
     * on the customer's users queue and creates a queue for the phone number. A Taxi success then
     * waits for the OTP; other types finish.
     */
    public class register extends AsyncTask<Context, Void, String> {

        ProgressDialog dialog;
        String name = "";
        String phoneno = "";
        String emailid = "";
        String password = "";
        String oldname = "";
        String oldphoneno = "";
        String oldemailid = "";
        String endPointArn = "";
        String token = "";
        /**
         * Passed with scope to InstanceID.getToken. The resulting token is sent as msgid and as
         * MsgID.
         */
        String authorizedEntity = "YOUR_GCM_SENDER_ID";
        String scope = "GCM";
        String empid = "";
        String manager = "";
        String corporate = "";

        @Override
        protected void onPreExecute() {

            // Old name, phone and email are captured only when a phone is stored. They go into the
            // UpdateUser block alongside the new values.
            if (config.getPhone().length() > 0) {
                oldname = config.getName();
                oldphoneno = config.getPhone();
                oldemailid = config.getEmail();
            }
            name = txtName.getText().toString();
            emailid = txtEmailId.getText().toString();
            empid = txtEmpID.getText().toString();
            // Either spinner may have no selection. The catch then leaves the value empty instead
            // of failing the task.
            try {
                manager = spnManagers.getSelectedItem().toString();
                corporate = spnCorporates.getSelectedItem().toString();
            } catch (Exception e) {

            }

            phoneno = txtPhone.getText().toString().substring(1);
            // Validation guarantees at least 6 characters, so the substrings below stay in range.
            // Example: "abcdefgh" (length 8) becomes substring(3,7) "defg" plus substring(0,4)
            // "abcd", which gives "defgabcd". AppConfig stores the typed text on success.
            String tmpassword = txtPassword.getText().toString();
            // Rearrange the halves of the password before it is sent
            password = tmpassword.substring(tmpassword.length() / 2 - 1, tmpassword.length() - 1) + tmpassword.substring(0, tmpassword.length() / 2);
            // The alert list is built from the checkboxes; with all four ticked it is
            // "Notified-Boarded-Deviation-Reached-Dropped-". It is saved to AppConfig before the
            // request, so it stays saved even if registration fails.
            notifydist = ((Spinner) findViewById(R.id.spnDistance)).getSelectedItem().toString();
            notifylist = "";
            if (chkArrival.isChecked()) notifylist = "Notified-";
            if (chkBoarded.isChecked()) notifylist = notifylist + "Boarded-";
            if (chkDeviation.isChecked()) notifylist = notifylist + "Deviation-";
            if (chkReached.isChecked()) notifylist = notifylist + "Reached-Dropped-";
            config.setNotifyList(notifylist);
            config.setNotifyDist(notifydist);
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            if (type.contains("Taxi")) {
                dialog.setMessage("Requesting for an OTP...");
            } else {
                dialog.setMessage("Registering...");
            }
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Context... params) {
            String result = "";

            try {
                try {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    // If the token fetch throws IOException, the token stays empty and
                    // registration continues without it.
                    token = instanceID.getToken(authorizedEntity, scope);

                } catch (IOException e) {
                    e.printStackTrace();

                }
                try {

                    HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                    nameValuePairs.put("name", name);
                    nameValuePairs.put("mobileno", phoneno);
                    nameValuePairs.put("emailid", emailid);
                    nameValuePairs.put("password", password);
                    nameValuePairs.put("customer", customer);
                    nameValuePairs.put("msgid", token);
                    nameValuePairs.put("notifylist", notifylist);
                    nameValuePairs.put("notifydist", notifydist);
                    nameValuePairs.put("type", insertupdate);
                    if (NetworkUtil.isNetworkAvailable()) {


                        result = NetworkUtil.postData(config.getServer() + "track/pages/trk_check_passenger_details.php", nameValuePairs);
                        // Only a "Success" reply produces queue messages. "User Already Exists"
                        // counts as success for Tracking without queueing anything, but is an
                        // error for a Taxi insert.
                        if (result.contains("Success")) {
                            String xmlString = "<User>";
                            xmlString += "<NewUser>";
                            // An update throws away the NewUser opening and starts again with
                            // UpdateUser plus the old values. The closing tag at the end follows
                            // the same test.
                            if (insertupdate.contains("UPDATE")) {
                                xmlString = "<User>";
                                xmlString += "<UpdateUser>";
                                xmlString += "<OldName>" + TextUtils.htmlEncode(oldname) + "</OldName>";
                                xmlString += "<OldPhone>" + TextUtils.htmlEncode(oldphoneno) + "</OldPhone>";
                                xmlString += "<OldEmailId>" + TextUtils.htmlEncode(oldemailid) + "</OldEmailId>";

                            }

                            xmlString += "<Name>" + TextUtils.htmlEncode(name) + "</Name>";
                            xmlString += "<Phone>" + TextUtils.htmlEncode(phoneno) + "</Phone>";
                            xmlString += "<EmailId>" + TextUtils.htmlEncode(emailid) + "</EmailId>";
                            // User-entered text is HTML-encoded so the XML stays well formed.
                            // Customer and token are inserted as they are. The remaining fields
                            // are fixed empty or "0" values.
                            xmlString += "<Customer>" + customer + "</Customer>";
                            xmlString += "<Password>" + TextUtils.htmlEncode(password) + "</Password>";
                            xmlString += "<MsgID>" + token + "</MsgID>";
                            xmlString += "<empid>" + TextUtils.htmlEncode(empid) + "</empid>";
                            xmlString += "<address>" + "</address>";
                            xmlString += "<homelandmark>" + "</homelandmark>";
                            xmlString += "<offaddress>" + "</offaddress>";
                            xmlString += "<offlandmark>" + "</offlandmark>";
                            xmlString += "<gender>" + "0" + "</gender>";
                            xmlString += "<corpCustomer>" + TextUtils.htmlEncode(corporate) + "</corpCustomer>";
                            xmlString += "<costcode>" + "</costcode>";
                            xmlString += "<department>" + "</department>";
                            xmlString += "<branch>" + "</branch>";
                            xmlString += "<secyPhone>" + "</secyPhone>";
                            xmlString += "<secyEmail>" + "</secyEmail>";
                            xmlString += "<hodEmail>" + TextUtils.htmlEncode(manager) + "</hodEmail>";
                            xmlString += "<emplat>" + "0" + "</emplat>";
                            xmlString += "<emplong>" + "0" + "</emplong>";
                            xmlString += "<offlat>" + "0" + "</offlat>";
                            xmlString += "<offlong>" + "0" + "</offlong>";
                            xmlString += "<manager>" + "0" + "</manager>";
                            if (insertupdate.contains("UPDATE"))
                                xmlString += "</UpdateUser>";
                            else
                                xmlString += "</NewUser>";
                            xmlString += "</User>";
                            SimpleQueue.sendMessage("https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/" + customer.toLowerCase().replace(" ", "") + "_users_prod", xmlString);
                            // Queue named after the phone digits with spaces removed, e.g.
                            // "919876543210_prod".
                            SimpleQueue.createQueue(phoneno.replace(" ", "") + "_prod");
                            result = "Success";

                        } else if (result.contains("User Already Exists") && insertupdate.equals("INSERT") && type.contains("Taxi")) {
                            result = "Error, a passenger already exists with the credentials provided";
                        } else if (result.contains("User Already Exists") && type.contains("Tracking")) {
                            result = "Success";
                        } else {
                            result = "Error with passenger details" + result;
                        }

                    } else {
                        result = "No network available";
                    }
                } catch (Exception e) {
                    result = "Error - Post Data - Null Pointer Exception " + e.toString();
                }
            } catch (Exception e) {
                if (e.toString().contains("exists")) {
                    result = "Success";
                } else {
                    result = "Error, an unknown error has happened, check your details";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
            // Failure re-enables the inputs and restores the details view with Proceed visible,
            // which undoes the Taxi lock applied on success.
            if (result.contains("Error") || result.contains("No network")) {
                displayAlert("Error", result);
                txtName.setEnabled(true);
                txtEmailId.setEnabled(true);
                txtPassword.setEnabled(true);
                txtPhone.setEnabled(true);
                layoutDetails.setVisibility(View.VISIBLE);
                layoutOTP.setVisibility(View.GONE);
                btnProceed.setVisibility(View.VISIBLE);
            } else {
                // A Taxi success is not authenticated yet. checkOTP sets auth to true once the OTP
                // is accepted.
                if (type.contains("Taxi"))
                    config.setAuth(false);
                else config.setAuth(true);
                if (((CheckBox) findViewById(R.id.chkAutoLogin)).isChecked())
                    config.setAutoLogin(true);
                else config.setAutoLogin(false);
                // The phone is stored without "+", and the country code is its first three
                // characters, e.g. "+919876543210" gives "919876543210" and "+91".
                config.setPhone(txtPhone.getText().toString().substring(1));
                config.setCountryCode(txtPhone.getText().toString().substring(0, 3));
                config.setName(txtName.getText().toString());
                config.setEmail(txtEmailId.getText().toString());
                config.setPassword(txtPassword.getText().toString());
                config.setEmpID(txtEmpID.getText().toString());
                config.setEmpAddress(txtEmpAddress.getText().toString());
                config.setGender(gender.indexOfChild(findViewById(gender.getCheckedRadioButtonId())));
                config.setCampus(campusName);
                config.setTransportDesk(transportDesk);
                // Any spinner without a selection throws here, which skips the remaining saves in
                // this block.
                try {
                    config.setCorpCustomer(spnCorporates.getSelectedItem().toString());
                    config.setHODEmail(spnManagers.getSelectedItem().toString());
                    config.setDepartment(spnDepartments.getSelectedItem().toString());
                } catch (Exception e) {

                }

                // Taxi locks the fields, shows the OTP layout and focuses the OTP box. Its watcher
                // sends the code once four characters are entered.
                if (type.contains("Taxi")) {
                    txtName.setEnabled(false);
                    txtEmailId.setEnabled(false);
                    txtPassword.setEnabled(false);
                    txtPhone.setEnabled(false);
                    layoutDetails.setVisibility(View.VISIBLE);
                    layoutOTP.setVisibility(View.VISIBLE);
                    btnProceed.setVisibility(View.GONE);
                    txtOTP.requestFocus();
                } else finish();
            }
        }
    }

    /**
     * Tracking-mode lookup of the employee record by employee id, name and mobile. A found record
     * fills the form, hides the inputs behind the alert panel and switches Proceed to register.
     */
    protected class checkCustomerData extends AsyncTask<Context, Void, String> {
        ProgressDialog dialog = new ProgressDialog(OfficialUserRegistration.this);
        String empid = "", name = "", mobileno = "";

        @Override
        protected void onPreExecute() {
            empid = txtEmpID.getText().toString();
            mobileno = txtPhone.getText().toString().substring(1);
            name = txtName.getText().toString();
            dialog = new ProgressDialog(OfficialUserRegistration.this);
            dialog.setMessage("Retrieving your data...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Context... params) {
            String result = "";
            try {
                HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                // The configured customer name is sent under the "campusname" key.
                nameValuePairs.put("campusname", customer);
                nameValuePairs.put("name", name);
                nameValuePairs.put("empid", empid);
                nameValuePairs.put("mobile", mobileno);

                if (NetworkUtil.isNetworkAvailable())
                    result = NetworkUtil.postData(config.getServer() + "track/pages/trk_get_empdata.php", nameValuePairs);
                else
                    result = "No network available";

            } catch (NullPointerException e) {
                result = "Error - Post Data - Null Pointer Exception " + e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any exception while parsing the reply or filling the form is swallowed, and no
            // message is shown.
            try {
                dialog.dismiss();
                String empIDResult = "";
                String nameResult = "";
                String phoneResult = "";
                String emailResult = "";
                String addressResult = "";
                String genderResult = "";

                // Each tag is read with a non-greedy regex, and the loop keeps the last match. A
                // reply with two MobileNo elements therefore yields the second, and a missing tag
                // leaves the value empty.
                Pattern r = Pattern.compile("<MobileNo>(.*?)</MobileNo>");
                Matcher m = r.matcher(result);
                while (m.find()) {
                    phoneResult = m.group(1);
                }

                Pattern r2 = Pattern.compile("<EmployeeID>(.*?)</EmployeeID>");
                Matcher m2 = r2.matcher(result);
                while (m2.find()) {
                    empIDResult = m2.group(1);
                }

                Pattern r3 = Pattern.compile("<EmployeeName>(.*?)</EmployeeName>");
                Matcher m3 = r3.matcher(result);
                while (m3.find()) {
                    nameResult = m3.group(1);
                }

                Pattern r6 = Pattern.compile("<Email>(.*?)</Email>");
                Matcher m6 = r6.matcher(result);
                while (m6.find()) {
                    emailResult = m6.group(1);
                }

                Pattern r7 = Pattern.compile("<Address>(.*?)</Address>");
                Matcher m7 = r7.matcher(result);
                while (m7.find()) {
                    addressResult = m7.group(1);
                }

                Pattern r8 = Pattern.compile("<Gender>(.*?)</Gender>");
                Matcher m8 = r8.matcher(result);
                while (m8.find()) {
                    genderResult = m8.group(1);
                }

                Pattern r9 = Pattern.compile("<CampusName>(.*?)</CampusName>");
                Matcher m9 = r9.matcher(result);
                while (m9.find()) {
                    campusName = m9.group(1);
                }

                Pattern r10 = Pattern.compile("<TransportDesk>(.*?)</TransportDesk>");
                Matcher m10 = r10.matcher(result);
                while (m10.find()) {
                    transportDesk = m10.group(1);
                }

                // The reply's Customer replaces the configured customer both in this field and in
                // AppConfig, so later requests and queue names use it.
                Pattern r11 = Pattern.compile("<Customer>(.*?)</Customer>");
                Matcher m11 = r11.matcher(result);
                while (m11.find()) {
                    customer = m11.group(1);
                    config.setCustomer(customer);
                }
                // A record counts as found when EmployeeID is non-empty. A gender containing "M"
                // selects the first radio button, and anything else selects the second.
                if (empIDResult.length() > 0) {
                    txtName.setText(nameResult);
                    txtPhone.setText(phoneResult);
                    txtEmailId.setText(emailResult);
                    txtEmpAddress.setText(addressResult);
                    if (genderResult.contains("M"))
                        gender.check(gender.getChildAt(0).getId());
                    else
                        gender.check(gender.getChildAt(1).getId());


                    layoutAlerts.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.GONE);
                    txtPhone.setVisibility(View.GONE);
                    txtEmailId.setVisibility(View.GONE);
                    txtEmpID.setVisibility(View.GONE);
                    txtPassword.setVisibility(View.GONE);
                    txtEmpAddress.setVisibility(View.GONE);
                    gender.setVisibility(View.GONE);
                    // The next Proceed tap validates and then registers directly, skipping this
                    // lookup.
                    btnProceed.setOnClickListener(mProceedListener);
                    isAddressSelected = false;

                } else {
                    displayAlert("Error", "The phone no. employee id combination did not work, please try again");
                }

            } catch (Exception e) {

            }
        }

    }


}
