// Stand-in for Tencent MMKV (com.tencent.mmkv): the real AAR keeps its data through a native
// library that cannot load on a JVM (Robolectric), so this plain-Java store keeps each ID's
// values in a properties file under the root directory and rewrites it on every change.
// Values are not encrypted (the crypt key is ignored).
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;

    private static String rootDir;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    /** The native library is not needed, so the loader is never called. Returns the root dir. */
    public static String initialize(Context context, LibLoader loader) {
        rootDir = context.getFilesDir().getAbsolutePath() + "/mmkv";
        return rootDir;
    }

    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(new File(rootDir, mmapID));
    }

    // Single process, no native side: nothing to release, report or redirect.
    public static void onExit() {
    }

    public static void registerHandler(MMKVHandler handler) {
    }

    public static void setLogLevel(MMKVLogLevel level) {
    }

    public static void registerContentChangeNotify(MMKVContentChangeNotification notify) {
    }

    private MMKV(File file) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // each value is stored as "<type char>:<text>"
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            String text = v.substring(2);
            switch (v.charAt(0)) {
                case 'b': values.put(key, Boolean.valueOf(text)); break;
                case 'i': values.put(key, Integer.valueOf(text)); break;
                case 'l': values.put(key, Long.valueOf(text)); break;
                case 'f': values.put(key, Float.valueOf(text)); break;
                default: values.put(key, text);
            }
        }
    }

    private synchronized boolean put(String key, Object value) {
        values.put(key, value);
        return save();
    }

    private boolean save() {
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            char type = v instanceof Boolean ? 'b' : v instanceof Integer ? 'i' : v instanceof Long ? 'l' : v instanceof Float ? 'f' : 's';
            p.setProperty(e.getKey(), type + ":" + v);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    /** A null value removes the key, as in MMKV. */
    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value);
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public synchronized float decodeFloat(String key, float defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
    }

    public synchronized String decodeString(String key, String defaultValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        save();
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }
}
