/*
 * Collects a passenger's profile, checks it locally, registers it with the server and, for Taxi
 * setups, verifies a four-digit OTP before the app continues. onCreate reads AppConfig and the
 * "launchtype" extra and picks one of four screen setups: edit an authenticated profile, resume a
 * pending OTP, edit a Tracking profile, or register from scratch. Buttons start AsyncTasks:
 * checkCustomerData fetches an employee record for Tracking setups, register posts the details and
 * sends an XML message to a per-customer queue, and checkOTP confirms the code. These tasks share
 * the activity's fields (customer, insertupdate, notifylist, notifydist, empLat, empLong,
 * campusName, transportDesk) and persist results into config. Order matters: a successful register
 * stores the phone and other details and, for Taxi, shows the OTP field; typing four digits then
 * runs checkOTP, which sets auth and finishes.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class UserRegistration extends AppCompatActivity {
	
	/**
	 * Assigned only in the confirmation dialog's Proceed branch, just before register is started.
	 */
	GoogleCloudMessaging gcm;
	
	private Button btnProceed;
	private Button btnOTP;
	private Button btnBack;


	private RadioGroup gender;
	private AutoCompleteTextView txtEmpAddress;
	private AutoCompleteTextView txtEmpAddress2;
	private EditText txtPhone;
	private EditText txtName;
	private EditText txtEmailId;
	private EditText txtPassword;
	private EditText txtEmpID;
	private EditText txtOTP;
	private TextView tView;
	private CheckBox chkArrival;
	private CheckBox chkDeviation;
	private CheckBox chkBoarded;
	private CheckBox chkReached;

	private LinearLayout layoutDetails;
	private LinearLayout layoutOTP;
	private LinearLayout layoutAlerts;

	/**
	 * Defaults for the alert distance and the dash-separated alert tokens. onCreate overwrites
	 * them from config when a stored profile is shown, and register.onPreExecute rebuilds them
	 * from the spinner and checkboxes.
	 */
	private String notifydist = "200";
	private String notifylist = "Notified-Boarded-Dropped-Reached";

	AppConfig config;
	/**
	 * Static, so every instance shares it; onStop and the confirmation dialog's Proceed branch set
	 * it to true.
	 */
	public static Boolean inBackground = true;

	/**
	 * Cleared when an address is picked in the searchAddress dialog; isAddressSelected is reset
	 * after checkCustomerData loads a record.
	 */
	boolean isAddressShowing = false;
	boolean isAddressSelected = false;

	int addressLength = 0;
	
	/**
	 * Coordinates of the address picked in searchAddress's dialog; checkOTP sends them in the
	 * pickup update for Tracking setups. Both stay 0.0 if no address was picked.
	 */
	private double empLat;
	private double empLong;

	String customer = "";
	String region = "";
	String campusName = "";
	String transportDesk = "";
	String type = "";
	String tms = "";
	String url = "";
	String launchType ="";
	/**
	 * Becomes "UPDATE" when onCreate finds a stored profile to edit. register sends it as the
	 * "type" field and uses it to choose between the NewUser and UpdateUser XML wrappers.
	 */
	String insertupdate = "INSERT";
	
	/**
	 * Index-aligned with addressList: the row picked in the dialog selects the text from
	 * addressList and the coordinates from addresses.
	 */
	List<Address> addresses;
	
	String[] addressList;
	
	/**
	 * Local digit count expected after the country code. Validation requires at least phonedigits
	 * + 3 characters, so with 10 that is 13, as in "+919876543210".
	 */
	int phonedigits = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregistration);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitleColor(Color.BLUE);

		// Static client for SimpleQueue, set here so later sendMessage and createQueue calls in
		// register and checkOTP have one to use.
		SimpleQueue.clientManager = new AmazonClientManager();

		this.config = AppConfig.getInstance(this);
		customer = config.getCustomer();
		region = config.getRegion();
		type = config.getType();
		url = config.getUrl();
		// A value containing "NEW" skips the three prefill branches below and leads to the
		// blank-registration branch.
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

		// Tapping the terms text opens the configured url through mLaunchTNC.
		TextView tmpView = (TextView) findViewById(R.id.txtTnC);
		tmpView.setOnClickListener(mLaunchTNC);

		CheckBox tmpBox = (CheckBox) findViewById(R.id.chkAutoLogin);
		// Preloaded from the stored setting; register and the confirmation dialog write the
		// checkbox state back to config.
		tmpBox.setChecked(this.config.getAutoLogin());

		txtOTP.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			//Check for otp as soon as all four digits are entered
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// This fires whenever the length becomes exactly four, including after deleting a
				// fifth character. checkOTP clears the field on an error, so the next four digits
				// trigger a fresh check.
				if (s.length() == 4) {
					new checkOTP().execute(UserRegistration.this);
				}
			}
		});

		layoutDetails = (LinearLayout) findViewById(R.id.layoutDetails);


		txtEmpAddress.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});


		gender=(RadioGroup)findViewById(R.id.layoutGender);
		chkArrival = (CheckBox) findViewById(R.id.chkArrival);
		chkBoarded = (CheckBox) findViewById(R.id.chkBoarded);
		chkDeviation = (CheckBox) findViewById(R.id.chkDeviation);
		chkReached = (CheckBox) findViewById(R.id.chkReached);
		tView.setMovementMethod(new ScrollingMovementMethod());
		
		
		btnProceed = (Button) findViewById(R.id.btnProceed);
		btnOTP = (Button) findViewById(R.id.btnOTP);
		btnBack = (Button) findViewById(R.id.btnPrevious);
		btnBack.setOnClickListener(mProceedListener3);
		btnOTP.setOnClickListener(mProceedListener3);

		txtPhone.setVisibility(View.VISIBLE);
		
		// A type containing "Tracking" adds the employee-id lookup step through mProceedListener2
		// and forces auto-login on while hiding it. Any other type registers directly through
		// mProceedListener.
		if (type.contains("Tracking")) {
			txtEmpID.setVisibility(View.VISIBLE);
			txtEmpAddress.setVisibility(View.VISIBLE);
			btnProceed.setOnClickListener(mProceedListener2);
			((CheckBox) findViewById(R.id.chkAutoLogin)).setVisibility(View.GONE);
			((CheckBox) findViewById(R.id.chkAutoLogin)).setChecked(true);

		} else {
			txtEmpID.setVisibility(View.GONE);
			btnProceed.setOnClickListener(mProceedListener);
			txtName.setVisibility(View.VISIBLE);
			txtEmailId.setVisibility(View.VISIBLE);
			txtPassword.setVisibility(View.VISIBLE);
		}

		// The first matching branch wins. Here a stored phone plus a true auth flag, without a
		// "NEW" launch, opens the profile for editing: fields are filled, the OTP area is hidden,
		// alert options are restored and insertupdate becomes "UPDATE".
		if ((config.getPhone().length() > 0) && config.getAuth()  &&  !launchType.contains("NEW") ) {
			txtName.setText(config.getName());
			txtEmailId.setText(config.getEmail());
			txtEmpAddress.setText(config.getEmpAddress());
			txtPassword.setText(config.getPassword());
			txtPhone.setText("+" + config.getPhone());
			if (type.contains("Tracking")) {
				txtEmpID.setText(config.getEmpID());
				txtEmpID.setVisibility(View.VISIBLE);
				txtEmpAddress.setVisibility(View.VISIBLE);
			} else {
				txtEmpAddress2.setVisibility(View.GONE);
				txtEmpAddress.setVisibility(View.GONE);
			}

			gender.setVisibility(View.GONE);
			tView.setText("Passenger Profile");
			tView.setVisibility(View.VISIBLE);
			btnProceed.setText("Submit");
			layoutOTP.setVisibility(View.GONE);
			layoutDetails.setVisibility(View.VISIBLE);
			notifydist = config.getNotifyDist();
			notifylist = config.getNotifyList();
			// Tokens are matched with contains. For example, "Notified-Boarded-Dropped-Reached"
			// checks Arrival, Reached and Boarded and leaves Deviation unchecked.
			if (notifylist.contains("Notified"))
				chkArrival.setChecked(true);
			else
				chkArrival.setChecked(false);
			if (notifylist.contains("Reached"))
				chkReached.setChecked(true);
			else
				chkReached.setChecked(false);
			if (notifylist.contains("Boarded"))
				chkBoarded.setChecked(true);
			else
				chkBoarded.setChecked(false);
			if (notifylist.contains("Deviation"))
				chkDeviation.setChecked(true);
			else
				chkDeviation.setChecked(false);
			// Restores the spinner to the stored distance. ArrayAdapter.getPosition gives -1 when
			// that text is not among the items.
			ArrayAdapter<String> myAdap = (ArrayAdapter<String>) ((Spinner) findViewById(R.id.spnDistance))
					.getAdapter();

			int spinnerPosition = myAdap.getPosition(notifydist);

			((Spinner) findViewById(R.id.spnDistance))
					.setSelection(spinnerPosition);
			insertupdate = "UPDATE";
		} else if (type.contains("Taxi") && config.getPhone().length() > 3 && !config.getAuth() && !launchType.contains("NEW")) {
			txtName.setText(config.getName());
			txtEmailId.setText(config.getEmail());
			txtEmpAddress.setText(config.getEmpAddress());
			txtPassword.setText(config.getPassword());
			txtPhone.setText("+" + config.getPhone());
			tView.setText("Enter the OTP");
			tView.setVisibility(View.VISIBLE);
			txtOTP.setVisibility(View.VISIBLE);
			layoutDetails.setVisibility(View.VISIBLE);
			btnProceed.setVisibility(View.GONE);
			insertupdate = "UPDATE";
			new register().execute(this);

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
			if (notifylist.contains("Notified"))
				chkArrival.setChecked(true);
			else
				chkArrival.setChecked(false);
			if (notifylist.contains("Reached"))
				chkReached.setChecked(true);
			else
				chkReached.setChecked(false);
			if (notifylist.contains("Boarded"))
				chkBoarded.setChecked(true);
			else
				chkBoarded.setChecked(false);
			if (notifylist.contains("Deviation"))
				chkDeviation.setChecked(true);
			else
				chkDeviation.setChecked(false);

		} else {
			// The instance is not kept; it is constructed before the static lookups that map the
			// SIM's ISO country to a dialling code.
			new CountryCodes(this);
			TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int index = CountryCodes.getIndex(man.getSimCountryIso());
			// An unknown SIM country gives a negative index, which leaves both the phone field and
			// the stored country code untouched.
			if (index >= 0) {
				config.setCountryCode(CountryCodes.getCode(index));
				txtPhone.setText(CountryCodes.getCode(index));
			}

			// Tracking registration hides the name field, so checkCustomerData sends whatever text
			// it holds, which is empty on a fresh screen.
			if (type.contains("Tracking"))
			{
				
				txtName.setVisibility(View.GONE);
			}
			txtEmpAddress.setVisibility(View.GONE);
			gender.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks the app as backgrounded whenever this screen stops.
		UserRegistration.inBackground = true;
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
		// Replaces the stored intent so later getIntent calls see the newest extras. launchType
		// itself is read only in onCreate.
		setIntent(intent);
	}




	/**
	 * Opens the configured terms url with ACTION_VIEW. A failure such as a malformed url or no app
	 * to handle it is shown as an alert instead of crashing.
	 */
	OnClickListener mLaunchTNC = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				displayAlert("Error", "Terms & Conditions link not found");
			}
		}
	};

	/**
	 * First Proceed step for Tracking setups: once the local checks pass, it fetches the employee
	 * record that fills the form.
	 */
	OnClickListener mProceedListener2 = new OnClickListener() {
		public void onClick(View v) {

			if (validatePersonalDetails()) {

				new checkCustomerData().execute(UserRegistration.this);
			}
		};

	};
	
	/**
	 * Shared by the OTP and Back buttons. Both re-run register with the current fields and no
	 * local checks, which for Taxi requests another OTP.
	 */
	OnClickListener mProceedListener3 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			new register().execute(UserRegistration.this);
			
		}
	};

	/**
	 * Proceed handler for non-Tracking setups, and for Tracking after checkCustomerData swaps it
	 * in. On failed checks it re-shows the fields that checkCustomerData hides.
	 */
	OnClickListener mProceedListener = new OnClickListener() {
		public void onClick(View v) {

			boolean isValid = validatePersonalDetails();

			if (isValid) {
					new register().execute(UserRegistration.this);
			} else {
				txtName.setVisibility(View.VISIBLE);
				txtPhone.setVisibility(View.VISIBLE);
				txtEmailId.setVisibility(View.VISIBLE);
				txtPassword.setVisibility(View.VISIBLE);
				gender.setVisibility(View.GONE);
			}
		};

	};

	/**
	 * Checks the form in a fixed order and stops at the first failure, showing one alert. The
	 * order is email pattern, name pattern (Taxi only), name length, phone, password length, then
	 * terms acceptance. Exceptions inside the two regex blocks are swallowed, so those checks then
	 * count as passed.
	 */
	boolean validatePersonalDetails() {

		boolean proceed = true;

		try {

			String EMAIL_PATTERN = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher matcher = pattern.matcher(txtEmailId.getText().toString()
					.toLowerCase());
			if (!matcher.matches()) {
				displayAlert("Error", "Please enter a valid email id");
				return false;
			}
		} catch (Exception e) {
		}

		try {

			Pattern pattern = Pattern
					.compile("^([a-z]+[,.]?[ ]?|[a-z]+['-]?)+$");
			Matcher matcher = pattern.matcher(txtName.getText().toString()
					.toLowerCase());
			// The name pattern is enforced only when type equals "Taxi" exactly. "mary-jane
			// o'neil" matches as "mary-", "jane ", "o'" and "neil", while "john2" fails.
			if (!matcher.matches() && type.equals("Taxi")) {
				displayAlert("Error",
						"Please enter a valid name with no numbers in it");
				return false;
			}
		} catch (Exception e) {
		}

		// Three or more characters pass, so "Ali" passes and "Al" fails. This check applies only
		// when type contains "Taxi".
		if (txtName.getText().toString().length() < 3 && type.contains("Taxi")) {
			proceed = false;
			displayAlert("Error", "Please enter a name more than 3 characters");

		} else if (txtPhone.getText().length() < (phonedigits + 3)
				|| !txtPhone.getText().toString().startsWith("+")) {
			// The length counts the whole text, '+' included. With ten digits, "+919876543210" (13
			// characters) passes, while "919876543210" fails for lacking the '+'.
			proceed = false;
			displayAlert("Error", "Please enter a " + phonedigits + " digit Phone no with country code eg.(+91 for India, +60 for Malaysia)");

		} else if (txtPassword.getText().length() < 6
				|| txtPassword.getText().length() > 12) {

			proceed = false;
			displayAlert("Error", "Please enter a 6 to 12 character (alphabets, numbers and special characters) password");

		} else {

			CheckBox chkBox = (CheckBox) findViewById(R.id.chkTnC);
			if (!chkBox.isChecked()) {
				proceed = false;
				displayAlert("Error", "Please accept the terms and conditions");
			}
		}


		return proceed;
	}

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
	 * Starts the fade on the target at once and returns the animation so a caller can attach
	 * listeners.
	 */
	public static Animation runFadeOutAnimationOn(Activity ctx,
			final View target) {
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_out);
		target.startAnimation(animation);
		return animation;
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, then single quotes are doubled; for example O'Brien
		// becomes O''Brien.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	protected void onDestroy() {

		// The fade on the whole window is started before the superclass tears the activity down.
		View view = getWindow().getDecorView();
		runFadeOutAnimationOn(this, view);
		super.onDestroy();
	}

	/**
	 * Turns typed text into up to five candidate addresses and offers them in a single-choice
	 * dialog. The dialog is built in doInBackground but shown only from onPostExecute on the UI
	 * thread when the result is "Success"; any other result is shown as an Info alert.
	 */
	protected class searchAddress extends AsyncTask<String, Void, String> {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UserRegistration.this);
		ProgressDialog progress = new ProgressDialog(
				UserRegistration.this);

		@Override
		protected void onPreExecute() {
			progress.setMessage("Searching addresss...");
			progress.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			String locationName = arg0[0];

			if (NetworkUtil.isNetworkAvailable()) {
				try {

					Geocoder gc = new Geocoder(
							UserRegistration.this,
							Locale.getDefault());
					addresses = gc.getFromLocationName(locationName,
							5);
					// When the platform Geocoder finds nothing, a web lookup through NetworkUtil
					// supplies the list instead.
					if(addresses.size() == 0)
					{
						addresses = NetworkUtil.getAddrByWeb(NetworkUtil.getLocationInfo(locationName));
					}
					if (!addresses.isEmpty()) {
						addressList = new String[addresses.size()];
						// Each entry joins the lines with index below getMaxAddressLineIndex(),
						// each followed by a comma. For example, a maximum index of 2 gives line0
						// + "," + line1 + ",".
						for (int l = 0; l < addresses.size(); l++) {
							addressList[l] = "";

							for (int m = 0; m < addresses.get(l)
									.getMaxAddressLineIndex(); m++) {
								addressList[l] += addresses.get(l)
										.getAddressLine(m)
										+ ",";

							}

						}
						builder.setTitle("Select Address");
						builder.setSingleChoiceItems(addressList, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Picking a row stores its text and coordinates, relabels
										// Proceed as "Submit" and re-validates. Invalid input
										// reveals the fields again; valid input asks for
										// confirmation through dialogClickListenerSubmit.
										isAddressShowing = false;
										if (which >= 0) {
											dialog.dismiss();
											txtEmpAddress
													.setText(addressList[which]);
								
											empLat = addresses
													.get(which)
													.getLatitude();
											empLong = addresses
													.get(which)
													.getLongitude();

											btnProceed
													.setText("Submit");
											boolean isValid = validatePersonalDetails();
											if (!isValid) {
												layoutAlerts
														.setVisibility(View.GONE);
												txtName.setVisibility(View.VISIBLE);
												txtPhone.setVisibility(View.VISIBLE);
												txtEmailId.setVisibility(View.VISIBLE);
												txtEmpID.setVisibility(View.VISIBLE);
												txtPassword.setVisibility(View.VISIBLE);
												txtEmpAddress.setVisibility(View.VISIBLE);
												gender.setVisibility(View.GONE);
											} else {
												AlertDialog.Builder builder2 = new AlertDialog.Builder(
														UserRegistration.this);
												String message = "Please verify the details"
														+ "\n\n"
														+ "Name:"
														+ txtName.getText()
																.toString()
														+ "\n\n"
														+ "Phone:"
														+ txtPhone.getText()
																.toString()
														+ "\n\n"
														+ "Email ID:"
														+ txtEmailId.getText()
																.toString();
												builder2.setMessage(message)
														.setPositiveButton(
																"Proceed",
																dialogClickListenerSubmit)
														.setNegativeButton(
																"Change",
																dialogClickListenerSubmit)
														.show();
											}
										

										}

									}
								});

						// This value is the only one onPostExecute treats as success.
						result = "Success";

					} else {
						result = "No address found " + locationName;
					}

				} catch (NullPointerException npe) {
					// Every caught exception becomes a message starting "There was an error",
					// shown in the Info alert.
					result = "There was an error" + npe.toString();
				} catch (IllegalArgumentException iae) {
					result = "There was an error" + iae.toString();
				} catch (IndexOutOfBoundsException ioobe) {
					result = "There was an error" + ioobe.toString();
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
			if (result.contains("Success")) {
				builder.show();

			} else {
				displayAlert("Info", result);
			}

		}

	}


	/**
	 * Confirmation handler for the verify-details dialog. Proceed re-registers when nothing is
	 * stored yet (empty stored password), when any of name, email, phone or password differs from
	 * config, or always for Tracking. Otherwise it only saves auto-login and closes. Change does
	 * nothing beyond closing the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListenerSubmit = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					boolean registeron = false;
					if (config.getPassword().length() > 0) {
						if (!txtName.getText().toString()
								.equals(config.getName())) {
							registeron = true;

						}

						if (!txtEmailId.getText().toString()
								.equals(config.getEmail())) {
							registeron = true;

						}

						// config keeps the phone without its '+', so one is prefixed for the
						// comparison.
						if (!txtPhone.getText().toString()
								.equals("+" + config.getPhone())) {
							registeron = true;
							
						}
						if (!txtPassword.getText().toString()
								.equals(config.getPassword())) {
							registeron = true;
							
						}
						if(type.contains("Tracking")){
						
							registeron = true;
						
					
						}
					} else {
						registeron = true;
				
					}
				

					if (registeron) {
						gcm = GoogleCloudMessaging.getInstance(getBaseContext());
						UserRegistration.inBackground = true;
						new register().execute(UserRegistration.this);
					} else {
						CheckBox chkBox = (CheckBox) findViewById(R.id.chkAutoLogin);
						// No change was found, so only the auto-login choice is saved before the
						// screen closes.
						if (chkBox.isChecked())
							config.setAutoLogin(true);
						else
							config.setAutoLogin(false);
						finish();
					}

				} catch (Exception e) {
					Toast.makeText(UserRegistration.this,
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
	 * Employee lookup for Tracking setups. It posts campus, name, employee id and mobile to the
	 * server, pulls tag values out of the reply with regexes, fills and hides the form, shows the
	 * alert options and switches Proceed to mProceedListener.
	 */
	protected class checkCustomerData extends AsyncTask<Context, Void, String> {
		ProgressDialog dialog = new ProgressDialog(UserRegistration.this);
		String empid = "";
		String name = "";
		String mobileno = "";


		@Override
		protected void onPreExecute() {
			empid = txtEmpID.getText().toString();
			// Drops the leading '+' that validation required, so "+919876543210" is sent as
			// "919876543210".
			mobileno = txtPhone.getText().toString().substring(1);
			
			name = txtName.getText().toString();
			// Replaces the dialog created by the field initializer with a fresh one before
			// configuring and showing it.
			dialog = new ProgressDialog(UserRegistration.this);
			dialog.setMessage("Retrieving your data...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected String doInBackground(Context... params) {
			// Returned unchanged only if nothing below assigns a result. Only NullPointerException
			// is caught here.
			String result = "Error Data posting failed";
			try {
				HashMap<String,String> nameValuePairs = new HashMap<String,String>();
				nameValuePairs.put("campusname", customer);
				nameValuePairs.put("name", name);
				nameValuePairs.put("empid", empid);
				nameValuePairs.put("mobile", mobileno);

				if (NetworkUtil.isNetworkAvailable()) {


					result = NetworkUtil.postData(
							config.getServer()
									+ "track/pages/trk_get_empdata.php",
									nameValuePairs);

				} else {
					result = "No network available";
				}

			} catch (NullPointerException e) {

				result = "Error - Post Data - Null Pointer Exception "
						+ e.toString();

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
				Pattern regex;
				Matcher matcher;
				String empIDResult = "";
				String nameResult = "";
				String phoneResult = "";
				String emailResult = "";
				String addressResult = "";
				String genderResult = "";


				// Each tag loop keeps the last match, and a missing tag leaves "". For example,
				// "<MobileNo>1</MobileNo><MobileNo>2</MobileNo>" yields "2".
				regex = Pattern.compile("<MobileNo>(.*?)</MobileNo>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					phoneResult = matcher.group(1);
				}

				regex = Pattern.compile("<EmployeeID>(.*?)</EmployeeID>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					empIDResult = matcher.group(1);
				}
				
				regex = Pattern.compile("<EmployeeName>(.*?)</EmployeeName>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					nameResult = matcher.group(1);
				}
				
				
				
				regex = Pattern.compile("<Email>(.*?)</Email>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					emailResult = matcher.group(1);
				}
				
				regex = Pattern.compile("<Address>(.*?)</Address>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					addressResult = matcher.group(1);
				}
				
				regex = Pattern.compile("<Gender>(.*?)</Gender>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					genderResult = matcher.group(1);
				}

				// Campus and transport desk go into activity fields that register.onPostExecute
				// later stores in config.
				regex = Pattern.compile("<CampusName>(.*?)</CampusName>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					campusName = matcher.group(1);
				}
				regex = Pattern.compile("<TransportDesk>(.*?)</TransportDesk>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					transportDesk = matcher.group(1);

				}

				// Overwrites the customer field and config, so register's form data and queue
				// names use the server's customer value.
				regex = Pattern.compile("<Customer>(.*?)</Customer>");
				matcher = regex.matcher(result);
				while (matcher.find()) {
					customer = matcher.group(1);
					config.setCustomer(customer);

				}

				// A non-empty employee id is the only success signal; everything else gets the
				// combination-failed alert.
				if (empIDResult.length() > 0) {
						
					txtName.setText(nameResult);

					txtPhone.setText(phoneResult);
					txtEmailId.setText(emailResult);
					txtEmpAddress.setText(addressResult);
					
					// Any gender text containing "M" selects the first radio child, and every
					// other value, empty included, selects the second.
					if(genderResult.contains("M"))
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
					// The next Proceed press goes straight to register through mProceedListener,
					// skipping this lookup.
					btnProceed.setOnClickListener(mProceedListener);
					isAddressSelected = false;

				} else {
					displayAlert(
							"Error",
							"The phone no. employee id combination did not work, please try again");
				}
			} catch (Exception e) {
				

			}

		}
	}

	/**
	 * Registers the form. onPreExecute snapshots fields on the UI thread; doInBackground gets a
	 * messaging token, posts the details and, on "Success", sends an XML user message to the
	 * customer's users queue and creates a per-phone queue. onPostExecute either restores the form
	 * on an error or persists everything to config and moves Taxi users to the OTP step.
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
		String authorizedEntity = "YOUR_GCM_SENDER_ID"; // GCM sender id
		String scope = "GCM";

		@Override
		protected void onPreExecute() {

			// Previous values are captured only when a phone is stored; the UpdateUser XML sends
			// them so the earlier record can be matched.
			if (config.getPhone().length() > 0) {
				oldname = config.getName();
				oldphoneno = config.getPhone();
				oldemailid = config.getEmail();

			}
			name = txtName.getText().toString();
			emailid = txtEmailId.getText().toString();
			phoneno = txtPhone.getText().toString().substring(1);
			// Worked example of the rearrangement below: "abcdefgh" (8 characters) takes
			// substring(3,7) "defg" then substring(0,4) "abcd", giving "defgabcd". This is the
			// value posted and later stored in config.
			String tmpassword = txtPassword.getText().toString();
			// The settings keep the password in the server's form, so an unchanged one goes as it is.
			password = tmpassword.equals(config.getPassword()) ? tmpassword : tmpassword.substring(tmpassword.length() / 2 - 1,
					tmpassword.length() - 1)
					+ tmpassword.substring(0, tmpassword.length() / 2);
			// The distance is the spinner's displayed text. With Arrival and Reached checked, the
			// list becomes "Notified-Reached-Dropped-". Both are saved before the request, so they
			// persist even if registration fails.
			notifydist = ((Spinner) findViewById(R.id.spnDistance))
					.getSelectedItem().toString();
			notifylist = "";
			if (chkArrival.isChecked())
				notifylist = "Notified-";
			if (chkBoarded.isChecked())
				notifylist += "Boarded-";
			if (chkDeviation.isChecked())
				notifylist += "Deviation-";
			if (chkReached.isChecked())
				notifylist += "Reached-Dropped-";

			config.setNotifyList(notifylist);
			config.setNotifyDist(notifydist);

			dialog = new ProgressDialog(UserRegistration.this);
			if (type.contains("Taxi")) {
				dialog.setMessage("Requesting for an OTP...");
			} else {
				dialog.setMessage("Registering...");
			}
			dialog.setCancelable(false);
			dialog.show();
		}

		protected String doInBackground(Context... params) {
			String result = "Error Data posting failed";
			try {
				try {
					// On IOException the trace is printed and token stays "", which is still sent
					// as msgid.
					token = InstanceID.getInstance(getApplicationContext())
							.getToken(authorizedEntity, scope);

				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					HashMap<String,String> nameValuePairs = new HashMap<String,String>();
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

						String response = NetworkUtil.postData(config.getServer()
								+ "track/pages/trk_check_passenger_details.php",
								nameValuePairs);
						// Only a reply containing "Success" builds the queue message. Name, email
						// and password are HTML-encoded, while phone, customer and token are
						// inserted as they are. The remaining profile tags are sent empty or as 0.
						if (response.contains("Success")) {
							
							String xmlString = "<User><NewUser>";
							if (insertupdate.contains("UPDATE")) {

								xmlString = "<User><UpdateUser>";
								xmlString += "<OldName>" + TextUtils.htmlEncode(oldname) + "</OldName>";
								xmlString += "<OldPhone>" + oldphoneno
										+ "</OldPhone>";
								xmlString += "<OldEmailId>" + TextUtils.htmlEncode(oldemailid)
										+ "</OldEmailId>";

							}
							xmlString += "<Name>" + TextUtils.htmlEncode(name) + "</Name>";
							xmlString += "<Phone>" + phoneno + "</Phone>";
							xmlString += "<EmailId>" + TextUtils.htmlEncode(emailid) + "</EmailId>";
							xmlString += "<Customer>^" + customer + "</Customer>";
							xmlString += "<Password>^" + TextUtils.htmlEncode(password) + "</Password>";
							xmlString += "<MsgID>^" + token + "</MsgID>";
							xmlString += "<empid>" + "</empid>";
							xmlString += "<address>" + "</address>";
							xmlString += "<homelandmark>" + "</homelandmark>";
							xmlString += "<offaddress>" + "</offaddress>";
							xmlString += "<offlandmark>" + "</offlandmark>";
							xmlString += "<gender>" + 0 + "</gender>";
							xmlString += "<corpCustomer>" + "</corpCustomer>";
							xmlString += "<costcode>" + "</costcode>";
							xmlString += "<department>" + "</department>";
							xmlString += "<branch>" + "</branch>";
							xmlString += "<secyPhone>" + "</secyPhone>";
							xmlString += "<secyEmail>" + "</secyEmail>";
							xmlString += "<hodEmail>" + "</hodEmail>";
							xmlString += "<emplat>" + 0 + "</emplat>";
							xmlString += "<emplong>" + 0 + "</emplong>";
							xmlString += "<offlat>" + 0 + "</offlat>";
							xmlString += "<offlong>" + 0 + "</offlong>";
							xmlString += "<manager>" + 0 + "</manager>";
	               
							if (insertupdate.contains("UPDATE")) {
								
								xmlString += "</UpdateUser></User>";

								
							} else {
								
								xmlString += "</NewUser></User>";

							
							}
							
							// The queue name comes from the customer, lowercased with spaces
							// removed, so "North Campus" gives "northcampus_users_prod".
							SimpleQueue.sendMessage("https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/"
											+ customer.toLowerCase().replace(" ","")
											+ "_users_prod", xmlString);
							
							// A per-user queue is named from the phone digits, for example
							// "919876543210_prod".
							SimpleQueue.createQueue(phoneno.replace(" ", "") + "_prod");
			
							result = "Success";
						
							
						
						}
						else if(response.contains("User Already Exists") && insertupdate.equals("INSERT") && type.contains("Taxi"))
						{
							result = "Error, a passenger already exists with the credentials provided";
						}
						else if(response.contains("User Already Exists") && type.contains("Tracking"))
						{
							result = "Success";
						}
						
						else

						{
			
							result = "Error with passenger details"+response;
						}
					} else {
						result = "No network available";
					}

				} catch (Exception e) {

					// Any exception from building or posting the request gets this same text,
					// whatever its actual type.
					result = "Error - Post Data - Null Pointer Exception "
							+ e.toString();

				}
			} catch (Exception e) {
				// The outer handler treats an exception whose text contains "exists" as success.
				if(e.toString().contains("exists"))
				{
					result = "Success";
				}
				else
					result = "Error, an unknown error has happened, check your details";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onPostExecute(result);
			
			// Any result containing "Error" re-enables and shows the form and hides the OTP area
			// so the user can correct and resubmit.
			if (result.contains("Error")) {
				displayAlert("Error", result);
				txtName.setEnabled(true);
				txtEmailId.setEnabled(true);
				txtPassword.setEnabled(true);
				txtPhone.setEnabled(true);
				layoutDetails.setVisibility(View.VISIBLE);
				layoutOTP.setVisibility(View.GONE);
				btnProceed.setVisibility(View.VISIBLE);

			} else {
				// Taxi users stay unauthenticated until checkOTP succeeds; other types are
				// authenticated as soon as registration succeeds.
				if (type.contains("Taxi")) {
					config.setAuth(false);
				} else {
	
					config.setAuth(true);
				}
				if (((CheckBox) findViewById(R.id.chkAutoLogin)).isChecked())
					config.setAutoLogin(true);
				else
					config.setAutoLogin(false);
				// The phone is stored without its '+', and the country code is taken as the first
				// three characters, so "+919876543210" stores "+91".
				config.setPhone(txtPhone.getText().toString().substring(1));
				config.setCountryCode(txtPhone.getText().toString()
						.substring(0, 3));
				config.setName(txtName.getText().toString());
				config.setEmail(txtEmailId.getText().toString());
				config.setPassword(password);
				config.setEmpID(txtEmpID.getText().toString());
				config.setEmpAddress(txtEmpAddress.getText().toString());
				// Stores the checked button's position within the RadioGroup, so the first child
				// gives 0 and the second gives 1.
				config.setGender(gender.indexOfChild(findViewById(gender.getCheckedRadioButtonId())));
				config.setCampus(campusName);
				config.setTransportDesk(transportDesk);
				// Taxi users now see the form locked and the OTP field focused; other types close
				// the screen.
				if (type.contains("Taxi")) {
					txtName.setEnabled(false);
					txtEmailId.setEnabled(false);
					txtPassword.setEnabled(false);
					txtPhone.setEnabled(false);
					layoutDetails.setVisibility(View.VISIBLE);
					layoutOTP.setVisibility(View.VISIBLE);
					btnProceed.setVisibility(View.GONE);
					txtOTP.requestFocus();

				} else {
					finish();
 
				}
			}
		}

	}

	/**
	 * Verifies the typed OTP with the server. For Tracking setups it also queues a
	 * pickup-coordinate update built from empLat and empLong. A reply containing "~" means
	 * success, and its second "~"-separated part is stored as the allowed class.
	 */
	public class checkOTP extends AsyncTask<Context, Void, String> {
		ProgressDialog dialog;
		String name = "";
		String phoneno = "";
		String emailid = "";
		String password = "";
		String otp = "";
		String empid ="";
		@Override
		protected void onPreExecute() {

			name = txtName.getText().toString();
			emailid = txtEmailId.getText().toString();
			phoneno = txtPhone.getText().toString().substring(1);
			password = txtPassword.getText().toString();
			empid = txtEmpID.getText().toString();
			otp = txtOTP.getText().toString();

			dialog = new ProgressDialog(UserRegistration.this);
			dialog.setMessage("Validating OTP...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected String doInBackground(Context... params) {
			String result = "Error Data posting failed";
			try {
				try {
					HashMap<String,String> nameValuePairs = new HashMap<String,String>();
					nameValuePairs.put("name", name);
					nameValuePairs.put("mobileno", phoneno);
					nameValuePairs.put("emailid", emailid);
					nameValuePairs.put("customer", customer);
					nameValuePairs.put("otp", otp);

					if (NetworkUtil.isNetworkAvailable()) {

					if (type.contains("Tracking")) {
						// Locale.US keeps '.' as the decimal separator, and %f writes six
						// decimals, so 12.9716 becomes "12.971600". Text values pass through
						// escapeSqlLiteral.
						String pickupQuery = String.format(Locale.US, "update trk_emp_Details set pickupLat1 =%f, pickupLong1 = %f where empid = '%s' and MobileNo = '%s' and customer ='%s'", empLat, empLong, escapeSqlLiteral(empid), escapeSqlLiteral(phoneno), escapeSqlLiteral(customer));
						SimpleQueue.sendMessage("https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/"
								+ customer.toLowerCase().replace(" ","")
								+ "_tripdata_prod", pickupQuery);
						}		
					
						result = NetworkUtil.postData(config.getServer()
								+ "track/pages/trk_check_passenger_details.php",
								nameValuePairs);

					} else {
						result = "No network available";
					}

				} catch (Exception e) {
					result = "Error - Post Data - Null Pointer Exception "
							+ e.toString();
				}
			} catch (Exception e) {
				if(e.toString().contains("exists"))
				{
					result = "Success";
				}
				else
					result = "Error, an unknown error has happened";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onPostExecute(result);
			// Clearing the field lets the next four typed digits trigger a new check through the
			// TextWatcher.
			if (result.contains("Error")) {
				displayAlert("Error", "Please enter a valid OTP");
				txtOTP.setText("");
			} else if (result.contains("~")) {
				config.setAuth(true);
				// Takes the second "~"-separated part of the reply, so "Success~A,B" stores "A,B".
				config.setClassAllowed(result.split("~")[1]);
				// Only Taxi setups go on to OpeningSplash with customer, region and type "Taxi";
				// every success path closes this screen.
				if (type.contains("Taxi")) {
					Intent launchOpeningSplash = new Intent(UserRegistration.this,
							OpeningSplash.class);
					launchOpeningSplash.putExtra("customer", customer);
					launchOpeningSplash.putExtra("region", region);
					launchOpeningSplash.putExtra("type", "Taxi");
					startActivity(launchOpeningSplash);
				}

				finish();
				

			} else {
				// Reached when the reply has neither "Error" nor "~".
				displayAlert("Error", "Oops!!! An unknown error has occurred, please try again");
			}

		}
	}
	

}
