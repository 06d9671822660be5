/* Stand-in for Firebase Instance ID (not served here; obfuscated member name kept): an id made once per process. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** getId */
    public String c() {
        return id;
    }

    /** deleteInstanceId: drops the id; the next getInstance() makes a new one. */
    public void deleteInstanceId() throws java.io.IOException {
        synchronized (FirebaseInstanceId.class) {
            instance = null;
        }
    }
}
