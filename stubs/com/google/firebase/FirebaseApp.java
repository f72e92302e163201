// Stand-in for Firebase core: a named app created once per name.
package com.google.firebase;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();
    public final Context context;
    public final FirebaseOptions options;
    public final String name;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.context = context;
        this.options = options;
        this.name = name;
    }

    /** A second call with the same name fails, as it does with the real library. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options, name);
        apps.put(name, app);
        return app;
    }

    public String getName() {
        return name;
    }
}
