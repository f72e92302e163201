// Stand-in for Firebase Cloud Messaging: a token per process, and deliver(data) hands a data message to the messaging services.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString().replace("-", "");
    final List<FirebaseMessagingService> services = new CopyOnWriteArrayList<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<String>().complete(token, null);
    }

    /** What the messaging server would push: each service created so far gets the data message. */
    public void deliver(Map<String, String> data) {
        for (FirebaseMessagingService s : services) s.onMessageReceived(new RemoteMessage(data));
    }
}
