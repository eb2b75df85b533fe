/*
 * Reads and writes the app's settings as named keys in the default SharedPreferences, through one
 * instance per application context. The private get and set helpers wrap the string keys: get
 * turns a missing value into the given default or "", and set writes with commit. Booleans and
 * ints go straight through prefs. Building a new instance also hands the application context to
 * NetworkUtil, which AmazonClientManager and the geocoder call later use to reach these settings.
 */
package com.zallara.android.custapplib.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.net.NetworkUtil;

/**
 * The app's settings, kept in its default SharedPreferences. The white-label values default from
 * res/values/config.xml and a stored value overrides them.
 */
public class AppConfig {

	/**
	 * Replaced whenever getInstance sees a different application context.
	 */
	private static AppConfig instance;

	private final Context context;
	private final SharedPreferences prefs;

	private AppConfig(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized AppConfig getInstance(Context ctx) {
		// Prefers the application context, so an activity passed in is not held by the static
		// instance. A context whose getApplicationContext is null is used as given.
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Compared by identity: a new application context rebuilds the instance and re-points
		// NetworkUtil, and the same one reuses it.
		if (instance == null || instance.context != app) {
			instance = new AppConfig(app);
			NetworkUtil.setContext(app);
		}
		return instance;
	}

	/**
	 * prefs.getString returns defValue only when the key is absent. The null check maps a null
	 * default to "", so callers can call length() on the result, as OpeningSplash does.
	 */
	private String get(String key, String defValue) {
		String value = prefs.getString(key, defValue);
		return value != null ? value : "";
	}

	private String get(String key) {
		return get(key, "");
	}

	/**
	 * commit writes synchronously on the caller's thread, and its boolean result is dropped.
	 */
	private void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Booleans and ints use their own typed calls. SharedPreferences throws ClassCastException
	 * when a key is read with a different type than it was written with, so auth, autologin,
	 * gender and digits must never go through get.
	 */
	public boolean getAuth() { return prefs.getBoolean("auth", false); }
	public void setAuth(boolean auth) { prefs.edit().putBoolean("auth", auth).commit(); }

	public boolean getAutoLogin() { return prefs.getBoolean("autologin", false); }
	public void setAutoLogin(boolean autoLogin) { prefs.edit().putBoolean("autologin", autoLogin).commit(); }

	public String getName() { return get("name"); }
	public void setName(String name) { set("name", name); }

	public String getPhone() { return get("phoneno"); }
	public void setPhone(String phone) { set("phoneno", phone); }

	public String getEmail() { return get("email"); }
	public void setEmail(String email) { set("email", email); }

	public String getPassword() { return get("password"); }
	public void setPassword(String password) { set("password", password); }

	public String getCustomer() { return get("customer", context.getString(R.string.default_customer)); }
	public void setCustomer(String customer) { set("customer", customer); }

	public String getEmpAddress() { return get("empaddress"); }
	public void setEmpAddress(String address) { set("empaddress", address); }

	public String getEmpID() { return get("empid"); }
	public void setEmpID(String empId) { set("empid", empId); }

	/**
	 * Kept as a string, which is "200" unless another value was stored.
	 */
	public String getNotifyDist() { return get("notifydist", "200"); }
	public void setNotifyDist(String dist) { set("notifydist", dist); }

	/**
	 * A hyphen-separated list; the default names four statuses.
	 */
	public String getNotifyList() { return get("notifylist", "Notified-Boarded-Dropped-Reached"); }
	public void setNotifyList(String list) { set("notifylist", list); }

	public String getCorpCustomer() { return get("corpcustomer"); }
	public void setCorpCustomer(String corpCustomer) { set("corpcustomer", corpCustomer); }

	public String getHODEmail() { return get("hodemail"); }
	public void setHODEmail(String email) { set("hodemail", email); }

	public String getDepartment() { return get("department"); }
	public void setDepartment(String department) { set("department", department); }

	public void setCountryCode(String code) { set("countrycode", code); }
	public void setGender(int gender) { prefs.edit().putInt("gender", gender).commit(); }
	public void setCampus(String campus) { set("campus", campus); }
	public void setTransportDesk(String desk) { set("transportdesk", desk); }
	public void setClassAllowed(String classAllowed) { set("classallowed", classAllowed); }

	/**
	 * A stored int overrides the default_digits integer resource.
	 */
	public int getDigits() {
		return prefs.getInt("digits", context.getResources().getInteger(R.integer.default_digits));
	}

	public String getServer() { return get("server", context.getString(R.string.default_server)); }
	public String getRegion() { return get("region", context.getString(R.string.default_region)); }
	public String getType() { return get("type", context.getString(R.string.default_type)); }
	public String getUrl() { return get("url", context.getString(R.string.default_url)); }

	/** The address that replaces Amazon's SQS host in every queue request. */
	public String getSqsEndpoint() { return get("sqsendpoint", context.getString(R.string.default_sqs_endpoint)); }

	public String getAwsAccessKey() { return get("awsaccesskey", context.getString(R.string.default_aws_access_key)); }
	public String getAwsSecretKey() { return get("awssecretkey", context.getString(R.string.default_aws_secret_key)); }

	/** The web geocoder that NetworkUtil.getLocationInfo asks. */
	public String getGeocoder() { return get("geocoder", context.getString(R.string.default_geocoder)); }

	/** The app's files folder, with a trailing slash. */
	public String getPath() {
		// For example, a files folder /a/files gives "/a/files/", so callers can append a file
		// name directly.
		return context.getFilesDir().getAbsolutePath() + "/";
	}
}
