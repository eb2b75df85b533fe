package com.razorpay;

/**
 * Holds compile-time constants only; it has no instances or state.
 */
public final class SdkConstants {
	// A placeholder, as the app's other keys are: the real token is filled in at release.
	public static final String ROLLBAR_ACCESS_TOKEN = "YOUR_ROLLBAR_ACCESS_TOKEN";
}
