// Stand-in for Firebase's FirebaseInstanceId: one random instance id per process, and a token per sender and scope made from it.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Throws IOException for a missing sender id, as the push service refuses it.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("MISSING_SENDER_ID");
        }
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, id + ":" + UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", ""));
        }
        return tokens.get(key);
    }
}
