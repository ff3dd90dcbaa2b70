package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's token source: the cloud service cannot be reached here.
 * The push token is made on the device on first request and kept for the life of the process.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }
}
