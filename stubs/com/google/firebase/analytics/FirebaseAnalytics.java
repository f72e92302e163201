// Stand-in for Firebase Analytics: keeps the user id, user properties and logged events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");
    public volatile String userId;
    public final Map<String, String> userProperties = new HashMap<>();
    public final List<Bundle> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public Task<String> getAppInstanceId() {
        return new Task<String>().complete(appInstanceId, null);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /** Kept with the event name under "firebase_event" (a prefix no game parameter may use). */
    public synchronized void logEvent(String name, Bundle params) {
        Bundle b = params == null ? new Bundle() : new Bundle(params);
        b.putString("firebase_event", name);
        events.add(b);
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + b);
    }
}
