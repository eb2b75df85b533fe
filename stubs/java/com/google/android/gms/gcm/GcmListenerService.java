/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService
 * (play-services-gcm). Google Play services are served only from Google's Maven repository,
 * not from Maven Central. As with a delivered push, each intent that starts the service
 * carries the message: its extras are the data bundle and its "from" extra the sender, and
 * both are handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data == null) {
                data = new Bundle();
            }
            String from = data.getString("from");
            // Any intent becomes a message whatever its action, unlike Play services.
            onMessageReceived(from, data);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
