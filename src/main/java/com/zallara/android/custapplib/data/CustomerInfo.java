/*
 * Copies the customer name and type from AppConfig at the moment of the call. isCustomerTypeTaxi
 * tests the type for the case-sensitive substring "Taxi", so "AirportTaxi" matches and "taxi" does
 * not.
 */
package com.zallara.android.custapplib.data;

import android.content.Context;

/** The white-label customer this build serves. */
public class CustomerInfo {

	public String name;
	private String type;

	public static CustomerInfo getCustomerInfo(Context context) {
		AppConfig config = AppConfig.getInstance(context);
		CustomerInfo info = new CustomerInfo();
		info.name = config.getCustomer();
		info.type = config.getType();
		return info;
	}

	public boolean isCustomerTypeTaxi() {
		return type.contains("Taxi");
	}
}
