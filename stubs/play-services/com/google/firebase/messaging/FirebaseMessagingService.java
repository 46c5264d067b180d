/*
 * Stand-in for Firebase Cloud Messaging's service. On a phone Google Play services delivers the
 * messages and the device token; here a test or the start command hands them to the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
