// Stand-in for Firebase Remote Config: values come from the JSON object file named by the system property firebase.remoteconfig.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * The file plays the console: a new instance starts with its values active (as left by an earlier
 * run), fetch() reads it again and activate() makes the fetched values the ones getString returns;
 * the update listeners hear of keys a fetch changed. A key not in the file reads as "".
 */
public class FirebaseRemoteConfig {
    private static final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();
    private Map<String, String> active, fetched;
    private final List<ConfigUpdateListener> listeners = new ArrayList<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
        try {
            active = read();
        } catch (Exception e) {
            active = new HashMap<>();
        }
        fetched = active;
    }

    public static FirebaseRemoteConfig getInstance() {
        return getInstance(null);
    }

    public static synchronized FirebaseRemoteConfig getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app == null ? "[DEFAULT]" : app.getName(), k -> new FirebaseRemoteConfig());
    }

    private static Map<String, String> read() throws Exception {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty("firebase.remoteconfig");
        if (path == null) return values;
        JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            values.put(key, o.get(key).toString());
        }
        return values;
    }

    public synchronized String getString(String key) {
        String v = active.get(key);
        return v == null ? "" : v;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new HashSet<>();
        for (String k : active.keySet()) if (k.startsWith(prefix)) keys.add(k);
        return keys;
    }

    public Task<Void> fetch() {
        return fetch(settings == null ? 43200 : settings.minimumFetchIntervalInSeconds);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        Task<Void> task = new Task<>();
        Set<String> changed = new HashSet<>();
        List<ConfigUpdateListener> toTell;
        try {
            Map<String, String> values = read();
            synchronized (this) {
                for (String k : values.keySet()) if (!values.get(k).equals(fetched.get(k))) changed.add(k);
                for (String k : fetched.keySet()) if (!values.containsKey(k)) changed.add(k);
                fetched = values;
                toTell = new ArrayList<>(listeners);
            }
        } catch (Exception e) {
            return task.complete(null, new FirebaseRemoteConfigException("fetch failed: " + e));
        }
        if (!changed.isEmpty()) for (ConfigUpdateListener l : toTell) l.onUpdate(new ConfigUpdate(changed));
        return task.complete(null, null);
    }

    /** Completes with true when the fetched values differ from the active ones. */
    public synchronized Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active = fetched;
        return new Task<Boolean>().complete(changed, null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<Void>().complete(null, null);
    }

    public synchronized void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
    }
}
