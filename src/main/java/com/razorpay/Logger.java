/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.razorpay;

import android.util.Log;

public final class Logger {
	private static final String TAG = "Razorbar";

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
