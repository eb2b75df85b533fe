/*
 * Handles an official-user login screen that resumes a saved session or verifies credentials
 * remotely. onCreate binds the views and schedules mLogin when a saved email and auto-login flag
 * are present. The login button calls performSignIn, which either matches the stored email and
 * transformed password locally or sends a LOGIN request through SignIn, answered via onSuccess or
 * onFailure. Forgot-password hides the password field, shows a mobile field and sends a FORGOT
 * request once the number has the configured length. Success always ends in mLogin, which sets the
 * auth flag and switches to OpeningSplash.
 */
package com.zallara.android.custapplib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.CustomerInfo;
import com.zallara.android.custapplib.net.api.SignIn;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;

import java.util.HashMap;

public class OfficialLoginActivity extends FragmentActivity implements SignIn.Callback, View.OnClickListener {
    private EditText txtName, txtPassword;
    private CheckBox chkAutoLogin;
    private Button btnLogin, btnSignUp;
    private TextView txtForgotPassword;
	private AppConfig config;
	private CustomerInfo customer;
	private LoginButton facebookbtn;
	/**
	 * Built at the end of onCreate; onActivityResult forwards every result to it.
	 */
	CallbackManager callbackManager;
	/**
	 * Runs mLogin on the thread that created the activity, after 500 ms from onCreate or 100 ms
	 * after a sign-in.
	 */
	Handler mHandler = new Handler();
    /**
     * Shared end of all successful logins: it sets auth, starts OpeningSplash with a slide
     * transition and finishes this activity so it is removed from the back stack.
     */
    private Runnable mLogin = new Runnable(){
      @Override
      public void run() {
            config.setAuth(true);
            Intent intent = new Intent();
            intent.setClass(OfficialLoginActivity.this, OpeningSplash.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
      }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginscreen);
		config = AppConfig.getInstance(this);
		customer = CustomerInfo.getCustomerInfo(this);
		Environment.getExternalStorageState();

		txtName = (EditText) findViewById(R.id.txtName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		chkAutoLogin = (CheckBox) findViewById(R.id.autoLogin);
        btnLogin = (Button) findViewById(R.id.btnNext);
        btnSignUp = (Button) findViewById(R.id.btnSignup);
        txtForgotPassword = (TextView)  findViewById(R.id.txtForgotPass);
        btnLogin.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        txtForgotPassword.setOnClickListener(this);
        try
        {
        	// A non-empty saved email marks a returning user.
        	txtName.setText(config.getEmail());
	        if (txtName.getText().toString().length() > 0) {
	        	chkAutoLogin.setChecked(config.getAutoLogin());
	        	// Auto-login fires only if an email is saved and the saved flag is true; mLogin
	        	// then runs after 500 ms without checking credentials.
	        	if (chkAutoLogin.isChecked()) {
                    mHandler.postDelayed(mLogin, 500);
	        	}
	        } else {
	        	// With no saved email, the sign-up button and auto-login checkbox are shown.
	        	btnSignUp.setVisibility(View.VISIBLE);
	            chkAutoLogin.setVisibility(View.VISIBLE);
	        }
        } catch (Exception e) {
            
        }
    	// Needed before any result reaches onActivityResult.
    	callbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	public void onSuccess(String result) {
        config.setAuth(true);
        // The reply holds four "~"-separated fields, name, phone, email and password, e.g.
        // "Ann~5550100~x~y". Fewer than four fields throws ArrayIndexOutOfBoundsException, and
        // mLogin is then never scheduled.
        config.setName(result.split("~")[0]);
        config.setPhone(result.split("~")[1]);
        config.setEmail(result.split("~")[2]);
        config.setPassword(result.split("~")[3]);
        mHandler.postDelayed(mLogin, 100);
	}

	@Override
	public void onFailure(String message) {
		// A fixed message is shown whatever the server sent.
		displayAlert("Error", "User not found with the given credentials");
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delivers results to the Facebook SDK's callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Takes the slice from length/2-1 up to the next-to-last character, then appends the first
	 * half. "abcdef" gives "cde"+"abc" = "cdeabc"; "abc" gives "ab"+"a" = "aba". Input shorter
	 * than two characters is returned as is. Both the local check and the request use this form,
	 * so the stored password must be stored transformed to match.
	 */
	private String obfuscatePassword(String password) {
		if (password.length() < 2) return password;
		return password.substring(password.length()/2 - 1, password.length() - 1) + password.substring(0, password.length()/2);
	}
	
	protected void displayAlert(String Title, String Message) {
        AlertDialog.Builder Confirm = new AlertDialog.Builder(this);
        Confirm.setTitle(Title);
        Confirm.setMessage(Message);
        // Messages containing "Fatal" get a Close button that finishes the activity; others get an
        // OK button that just dismisses.
        if (Message.contains("Fatal")) {
        		Confirm.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	                finish();
	            }
        	});
        } else {
        		Confirm.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
	        });
        }
        AlertDialog alert = Confirm.show();
        alert.show();
    }
    
    private void launchSignUpActivity() {
		Intent intent = new Intent();
        // Starts official registration flagged as a new account, then finishes so Back skips this
        // screen.
        intent.putExtra("launchtype", "NEW");
        intent.setClass(this, OfficialUserRegistration.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}
    
    private void performSignIn() {
        // Only the password must be non-empty; the email is not validated here.
        if (txtPassword.getText().length() > 0) {
            String password = obfuscatePassword(txtPassword.getText().toString());
            String savedpassword = config.getPassword();
            String emailid = config.getEmail();
            // Matching stored password and email skips the network and logs in directly.
            if (savedpassword.equals(password) && emailid.equals(txtName.getText().toString())) {
            	mHandler.postDelayed(mLogin, 100);
            } else {
            	HashMap<String, String> params = new HashMap<String, String>();
            	params.put("emailid", txtName.getText().toString());
            	params.put("password", password);
            	// Reads the mobile field, which is visible only after the forgot-password tap.
            	params.put("mobileno", ((TextView)findViewById(R.id.txtMobile)).getText().toString());
            	params.put("customer", customer.name);
            	params.put("type", "LOGIN");
            	SignIn command = new SignIn();
            	// This activity implements SignIn.Callback and is passed first; the taxi flag and
            	// server come from the customer and config.
            	command.checkUser(this, params, customer.isCustomerTypeTaxi(), config.getServer());
            }
        } else {
            displayAlert("Error", "Please enter correct username and password");
        }
    }
    
    private void performForgotPassword() {
		// Returning when the mobile field is already visible keeps a second tap from adding
		// another text watcher.
		if (((TextView)findViewById(R.id.txtMobile)).getVisibility() == View.VISIBLE) return;
		((TextView)findViewById(R.id.txtMobile)).setVisibility(View.VISIBLE);
		txtPassword.setVisibility(View.GONE);
		((TextView)findViewById(R.id.txtMobile)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String mobile = ((TextView)findViewById(R.id.txtMobile)).getText().toString();
				// Sends only when the typed length equals the configured digit count; every later
				// edit that restores that length sends again.
				if (mobile.length() == config.getDigits()) {
		    		String storedmobile = config.getPhone();
		    		// If the number equals the stored phone, the password field gets the
		    		// transformed phone and auto-login is ticked. The request then transforms that
		    		// text once more.
		    		if (storedmobile.length() > 0 && storedmobile.equals(mobile)) {
		    			txtPassword.setText(obfuscatePassword(config.getPhone()));
		    			chkAutoLogin.setChecked(true);
		    		}
		            	HashMap<String, String> params = new HashMap<String, String>();
		            	params.put("emailid", txtName.getText().toString());
		            	params.put("password", obfuscatePassword(txtPassword.getText().toString()));
		            	params.put("mobileno", ((TextView)findViewById(R.id.txtMobile)).getText().toString());
		            	params.put("customer", customer.name);
		            	params.put("type", "FORGOT");
		            	SignIn command = new SignIn();
		            	command.checkUser(OfficialLoginActivity.this, params, customer.isCustomerTypeTaxi(), config.getServer());
		    	}
			}
		});
    }
    
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnSignup) {
        	launchSignUpActivity();
        } else if (v.getId() == R.id.btnNext) {
        	// The auto-login choice is saved before signing in so a later onCreate can use it.
        	config.setAutoLogin(chkAutoLogin.isChecked());
            performSignIn();
        } else if (v.getId() == R.id.txtForgotPass) {
        	performForgotPassword();
        }
    }
}
