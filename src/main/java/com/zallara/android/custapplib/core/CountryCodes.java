package com.zallara.android.custapplib.core;

import android.content.Context;

import com.zallara.android.custapplib.R;

/** The table of ISO country codes and their dialling codes, from res/values. */
public class CountryCodes {

	private static String[] isoCodes = new String[0];
	private static String[] dialCodes = new String[0];

	/**
	 * Fills the static tables that every caller shares. Until one instance is made, getIndex finds
	 * nothing and returns -1.
	 */
	public CountryCodes(Context context) {
		isoCodes = context.getResources().getStringArray(R.array.country_iso);
		dialCodes = context.getResources().getStringArray(R.array.country_dial);
	}

	/** The table row of the ISO code, -1 when absent. */
	public static int getIndex(String iso) {
		// The match ignores case, so "in" and "IN" give the same row.
		for (int i = 0; i < isoCodes.length; i++) {
			if (isoCodes[i].equalsIgnoreCase(iso)) {
				return i;
			}
		}
		return -1;
	}

	/** The dialling code of a row, such as +91. */
	public static String getCode(int index) {
		// The index must come from getIndex and not be -1, or the array access throws.
		return "+" + dialCodes[index];
	}
}
