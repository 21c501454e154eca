/*
 * Helpers for java.util.prefs nodes: the node path for a class's package, a check that a node
 * exists, and a probe of whether a node can be written.
 */
package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesUtils {

    public static String getPreferencesPath(Class c) {
        if (c.isArray()) {
            throw new IllegalArgumentException("Arrays have no associated preferences node.");
        }
        String className = c.getName();
        int pkgEndIndex = className.lastIndexOf('.');
        if (pkgEndIndex < 0) {
            // Mirrors the path the Preferences API uses for a class in the unnamed package.
            return "/<unnamed>";
        }
        String packageName = className.substring(0, pkgEndIndex);
        // For example, com.nordedex.iseek.license.X gives "/com/nordedex/iseek/license".
        return "/" + packageName.replace('.', '/');
    }

    public static boolean canAccessNode(Preferences currentNode, String recentlyOpenedPath) {
        return canWritePreferences(currentNode) || nodeExists(currentNode, recentlyOpenedPath);
    }

    public static boolean nodeExists(Preferences root, String path) {
        try {
            // A backing store failure is reported as a node that does not exist.
            return root.nodeExists(path);
        } catch (BackingStoreException e) {
            return false;
        }
    }

    public static boolean canWritePreferences(Preferences preferences) {
        String key = "geneiousTestWriteTo";
        try {
            // A probe key is written, read back, removed and flushed. Any exception along the way,
            // including from flush, means the node is treated as not writable.
            preferences.put(key, "true");
            boolean canWrite = "true".equals(preferences.get(key, "false"));
            preferences.remove(key);
            preferences.flush();
            return canWrite;
        } catch (Exception e) {
            return false;
        }
    }
}
