/*
 * Holds one process-wide Android Context and uses it to read two things: the build type, from the
 * app's debuggable flag, and the merchant key, from the manifest meta-data.
 */
package com.razorpay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Util {
	// The manifest meta-data (inside <application>) that holds the merchant key.
	private static final String MERCHANT_KEY = "com.razorpay.ApiKey";
	private static Util instance = null;
	private Context context = null;

	private Util() {
	}

	/**
	 * Creates the one instance lazily, and is synchronized so that concurrent first calls share
	 * it. setContext must run before getBuildType or getMerchantKey, because both read context.
	 */
	public static synchronized Util getInstance() {
		if (instance == null) {
			instance = new Util();
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public String getBuildType() {
		// FLAG_DEBUGGABLE is set when the app is built debuggable, so debug builds report "debug"
		// and all others report "release".
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			return "debug";
		}
		return "release";
	}

	public String getMerchantKey() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Returns null when the manifest has no meta-data at all. A meta-data bundle without
			// the key also gives null from getString.
			if (metaData == null) {
				return null;
			}
			return metaData.getString(MERCHANT_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
