/*
 * Keeps the activated licence keys as one comma-joined string in the user Preferences node for
 * this package. Each change reads the whole set, edits it and writes it back. The class lock keeps
 * two changes in this JVM from losing each other's update.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * Remembers the licence keys that have been activated on this computer and not released.
 */
public class ActivatedLicenses {
    private static final String KEYS = "activatedKeys";
    private static final Preferences prefs = Preferences.userNodeForPackage(ActivatedLicenses.class);

    private ActivatedLicenses() {
    }

    private static Set<String> readKeys() {
        String stored = prefs.get(KEYS, "");
        Set<String> keys = new LinkedHashSet<String>();
        // Splitting an empty string would yield one empty key, so an empty value means no keys.
        // The LinkedHashSet keeps insertion order and drops duplicates.
        if (!stored.isEmpty()) {
            keys.addAll(Arrays.asList(stored.split(",")));
        }
        return keys;
    }

    private static void writeKeys(Set<String> keys) {
        prefs.put(KEYS, String.join(",", keys));
    }

    public static synchronized void handleActivated(String key) {
        Set<String> keys = readKeys();
        keys.add(key);
        writeKeys(keys);
    }

    public static synchronized void handleReleased(List<String> releasedKeys) {
        Set<String> keys = readKeys();
        keys.removeAll(releasedKeys);
        writeKeys(keys);
    }
}
