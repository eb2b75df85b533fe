/*
 * Opens or creates an SQLite file and runs each CREATE TABLE IF NOT EXISTS statement in SCHEMA on
 * it, so every open returns a database in which all seven tables exist.
 */
package com.zallara.android.custapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Opens the app's SQLite files, creating each table the screens use when it is absent. */
public class DbHelper {

	/**
	 * IF NOT EXISTS lets these statements run again on each open. A table that already exists
	 * keeps its old columns, so a column added here reaches only newly created files.
	 */
	private static final String[] SCHEMA = {
		"create table if not exists bookings(bookingid text, address text, pickuparea text, droparea text, traveldate text, amount real, assigned text, cancelled integer default 0, endtime text)",
		"create table if not exists notifications(receivedtime text, message text)",
		"create table if not exists locations(type text, longno text, expiry text)",
		"create table if not exists areaNames(areaName text, City text, latitude real, longitude real, zoneid text)",
		"create table if not exists schedules(schDate text, loginShift text, logoutShift text)",
		"create table if not exists routes(Routeid text, RouteName text, schStart text)",
		"create table if not exists myjobs(jobid text, customername text, address text, pickupdatetime text, tripcost real)"
	};

	/**
	 * Joined to the file name with no separator: "/x/" gives "/x/customerapp.sqlite", and ""
	 * leaves the bare name.
	 */
	public String strVendPath = "";

	public DbHelper(Context context) {
	}

	public SQLiteDatabase openDataBase() {
		return openFutureDataBase(strVendPath + "customerapp.sqlite");
	}

	public SQLiteDatabase openFutureDataBase(String path) {
		// A bare file name has no parent, and then mkdirs is skipped.
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String table : SCHEMA) {
			db.execSQL(table);
		}
		return db;
	}
}
