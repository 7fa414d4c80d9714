package com.jeremy.fastsharedpreferences;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the FastSharedPreferences library: a key-value store per name, held in memory
 * and kept as one serialized map in the app's files dir, so what one caller puts is what any
 * later get(name) of the same name reads, also after a restart.
 */
public class FastSharedPreferences {

    private static Context appContext;
    private static final Map<File, FastSharedPreferences> instances = new HashMap<>();

    private final File file;
    private final HashMap<String, Serializable> values;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // The first get of a name reads its file; init must have been called before.
    public static synchronized FastSharedPreferences get(String name) {
        File file = new File(appContext.getFilesDir(), name + ".fsp");
        FastSharedPreferences preferences = instances.get(file);
        if (preferences == null) {
            preferences = new FastSharedPreferences(file);
            instances.put(file, preferences);
        }
        return preferences;
    }

    @SuppressWarnings("unchecked")
    private FastSharedPreferences(File file) {
        this.file = file;
        if (!file.exists()) {
            values = new HashMap<>();
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values = (HashMap<String, Serializable>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public synchronized String getString(String key, String defValue) {
        Serializable value = values.get(key);
        return value != null ? (String) value : defValue;
    }

    public synchronized Serializable getSerializable(String key, Serializable defValue) {
        Serializable value = values.get(key);
        return value != null ? value : defValue;
    }

    public Editor edit() {
        return new Editor();
    }

    /** Collects changes; apply() writes them to the store's file at once. */
    public class Editor {
        private final Map<String, Serializable> changes = new HashMap<>();

        public Editor putString(String key, String value) {
            changes.put(key, value);
            return this;
        }

        public Editor putSerializable(String key, Serializable value) {
            changes.put(key, value);
            return this;
        }

        public void apply() {
            synchronized (FastSharedPreferences.this) {
                values.putAll(changes);
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                    out.writeObject(values);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot write " + file, e);
                }
            }
        }
    }
}
