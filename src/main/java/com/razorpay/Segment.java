// A plain stand-in for an analytics service (Segment): no events leave the device. Each event is
// written to the log through Logger, and the app detail is read from the package manager.

package com.razorpay;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

public final class Segment {

	public static void trackEvent(String event, Map<String, String> properties) {
		Logger.d("Event: " + event + " " + properties);
	}

	/**
	 * Returns "package version", such as "com.example.app 2.1", or only the package name when the
	 * package manager cannot find it. Util's context must be set first.
	 */
	public static String getAppDetail() {
		Context context = Util.getInstance().getContext();
		String packageName = context.getPackageName();
		try {
			String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			return packageName + " " + versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}
}
