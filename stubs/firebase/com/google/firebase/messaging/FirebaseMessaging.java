// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The real one fetches the token from
// Google's servers through Play services, which these machines lack. This one hands out a token made
// once per process at random.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** A task that is done and successful, carrying this process's token. */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                byte[] b = new byte[24];
                new SecureRandom().nextBytes(b);
                StringBuilder sb = new StringBuilder();
                for (byte x : b) sb.append(String.format("%02x", x & 0xff));
                token = sb.toString();
            }
            return new Task<String>(true, token);
        }
    }
}
