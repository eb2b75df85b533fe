package com.zallara.android.custapplib.net;

import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallara.android.custapplib.data.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Plain HTTP calls to the app's servers and the web geocoder. */
public class NetworkUtil {

	/**
	 * Package-private so AmazonClientManager can read it. It stays null until
	 * AppConfig.getInstance runs.
	 */
	static Context context;

	/** Set by AppConfig.getInstance with the application context. */
	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when info is null.
		return info != null && info.isConnected();
	}

	/** Posts the fields as a form and returns the reply's body, or null when the request fails. */
	public static String postData(String url, HashMap<String, String> fields) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				// Example: {a=1, b="x y"} gives "a=1&b=x+y". Field order follows HashMap
				// iteration, not insertion. A null value is sent as empty.
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return readBody(conn);
		} catch (Exception e) {
			// A failure to encode, connect or time out gives null. An HTTP error status does not
			// give null; its body is returned.
			return null;
		}
	}

	/** Gets the url and returns the reply's body, or null when the request fails. */
	public static String getData(String url) {
		try {
			return readBody(open(url));
		} catch (Exception e) {
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The connect timeout is 15 s and the read timeout is 30 s.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static String readBody(HttpURLConnection conn) throws Exception {
		// For status 400 and above the error stream is read, so the server's error body comes back
		// instead of an exception. A missing error stream gives "".
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		conn.disconnect();
		// Always decoded as UTF-8, whatever charset the reply declares.
		return body.toString("UTF-8");
	}

	/** Asks the web geocoder of the settings for a place and returns its JSON reply. */
	public static String getLocationInfo(String place) {
		try {
			String geocoder = AppConfig.getInstance(context).getGeocoder();
			// The place is URL-encoded, so "MG Road" becomes "?address=MG+Road".
			return getData(geocoder + "?address=" + URLEncoder.encode(place, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads the geocoder's reply into addresses, one address line per part of the formatted address. */
	public static List<Address> getAddrByWeb(String reply) {
		List<Address> addresses = new ArrayList<Address>();
		try {
			JSONArray results = new JSONObject(reply).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				Address address = new Address(Locale.getDefault());
				// Example: "12 MG Road, Bengaluru, India" gives the address lines "12 MG Road",
				// "Bengaluru" and "India".
				String[] lines = result.getString("formatted_address").split(",");
				for (int l = 0; l < lines.length; l++) {
					address.setAddressLine(l, lines[l].trim());
				}
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
				addresses.add(address);
			}
		} catch (Exception e) {
		}
		return addresses;
	}
}
