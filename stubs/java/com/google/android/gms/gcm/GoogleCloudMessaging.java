/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
 * (play-services-gcm). Google Play services are served only from Google's Maven repository,
 * not from Maven Central. The app only obtains the instance (the registrations keep it in a
 * field); its push token comes from com.google.android.gms.iid.InstanceID.
 */
package com.google.android.gms.gcm;

import android.content.Context;

/**
 * Has no register or send methods, unlike the library class.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
