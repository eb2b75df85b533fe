/*
 * Wraps Rollbar as static helpers: setContext starts Rollbar and seeds the person data from Util's
 * merchant key, report sends each error both to Segment as an "Error Logged" event and to Rollbar,
 * and the two setters keep the key and email in static fields so that each call resends person
 * data with the other value.
 */
package com.razorpay;

import android.content.Context;

import com.rollbar.android.Rollbar;

import java.util.HashMap;
import java.util.Map;

public final class Razorbar extends Rollbar {
	private static Context appContext = null;
	private static String merchantKey = null;
	private static String email = null;

	public static void setContext(Context ctx) {
		appContext = ctx;
		// Util gets this context only if it has none, so an earlier context is kept.
		if (Util.getInstance().getContext() == null) {
			Util.getInstance().setContext(appContext);
		}
		Rollbar.init(appContext, SdkConstants.ROLLBAR_ACCESS_TOKEN, Util.getInstance().getBuildType());
		final String keyId = Util.getInstance().getMerchantKey();
		if (keyId != null) {
			Razorbar.setMerchantKey(keyId);
		}
	}

	public static void report(Throwable e, String errorLevel, String errorMessage) {
		Map<String, String> map = new HashMap<>();
		map.put("error_level", errorLevel);
		map.put("error_message", errorMessage);
		Segment.trackEvent("Error Logged", map);
		Rollbar.reportException(e, errorLevel, errorMessage);
	}

	public static void setGlobalData(String id, String emailAddress) {
		// The second person field comes from Segment, while the merchant key is passed as the id.
		String personID = Segment.getAppDetail();
		Logger.d("Setting data: " + id + " " + personID + " " + emailAddress);
		Rollbar.setPersonData(id, personID, emailAddress);
	}

	public static void setMerchantKey(String key) {
		merchantKey = key;
		// A missing email goes in as an empty string, so setting the key before the email still
		// sends person data.
		Razorbar.setGlobalData(key, email != null ? email : "");
	}

	public static void setEmail(String emailAddress) {
		email = emailAddress;
		Razorbar.setGlobalData(merchantKey != null ? merchantKey : "", emailAddress);
	}
}
