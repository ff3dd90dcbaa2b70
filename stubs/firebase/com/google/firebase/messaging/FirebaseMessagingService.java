package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class: the cloud service cannot be reached
 * here, so nothing delivers messages by itself; a caller hands a RemoteMessage to
 * onMessageReceived of the app's subclass.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
