// Stand-in for Play services' advertising id: one id per device, kept in the app's files folder; refused on the main thread as the real one is.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        File f = new File(context.getFilesDir(), "advertising_id");
        synchronized (AdvertisingIdClient.class) {
            if (!f.exists()) Files.write(f.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            return new Info(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
