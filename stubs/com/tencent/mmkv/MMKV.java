// Stand-in for Tencent MMKV: typed key-values kept in a properties file under the app's files folder.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static File rootDir;
    private static MMKVHandler handler;

    /** No native part here, so the loader is not needed. */
    public static String initialize(Context context, LibLoader loader, MMKVLogLevel logLevel) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        return rootDir.getPath();
    }

    public static void registerHandler(MMKVHandler h) {
        // Only onMMKVCRCCheckFail is ever asked here; MMKV also routes its logs to mmkvLog when
        // wantLogRedirecting returns true.
        handler = h;
    }

    public static MMKV defaultMMKV(int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        // Both arguments are ignored: the file is plain and per process, where MMKV encrypts with
        // cryptKey and shares data across processes in MULTI_PROCESS_MODE.
        return new MMKV(new File(rootDir, "mmkv.default"));
    }

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable file is dropped when the handler says so (the default).
            MMKVRecoverStrategic s = handler == null ? null : handler.onMMKVCRCCheckFail(file.getName());
            if (s != MMKVRecoverStrategic.OnErrorRecover) values.clear();
        }
    }

    private synchronized boolean put(String key, String value) {
        values.setProperty(key, value);
        return save();
    }

    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }

    public boolean enableAutoKeyExpire(int expireDurationInSecond) {
        // Nothing expires here; MMKV removes keys once the given duration passes.
        return true;
    }

    public boolean encode(String key, int value) { return put(key, Integer.toString(value)); }
    public boolean encode(String key, long value) { return put(key, Long.toString(value)); }
    public boolean encode(String key, boolean value) { return put(key, Boolean.toString(value)); }
    public boolean encode(String key, String value) { return put(key, value); }

    public synchronized boolean decodeBool(String key) {
        return Boolean.parseBoolean(values.getProperty(key));
    }

    public synchronized int decodeInt(String key) {
        String v = values.getProperty(key);
        return v == null ? 0 : Integer.parseInt(v);
    }

    public synchronized long decodeLong(String key) {
        String v = values.getProperty(key);
        return v == null ? 0L : Long.parseLong(v);
    }

    public synchronized String decodeString(String key) {
        return values.getProperty(key);
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        save();
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String k : keys) values.remove(k);
        save();
    }

    public synchronized int importFromSharedPreferences(SharedPreferences prefs) {
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            if (e.getValue() != null) values.setProperty(e.getKey(), e.getValue().toString());
        }
        save();
        return all.size();
    }
}
