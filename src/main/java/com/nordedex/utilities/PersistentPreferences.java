package com.nordedex.utilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The values of the preferences that survive restoring the defaults (the nodes registered with
 * {@link #getManager()}, less their keys to reset), captured when created so they can be written back
 * with {@link #applyTo(Preferences)}.
 */
public class PersistentPreferences {

    private static final PersistentPreferencesManager manager = new PersistentPreferencesManager();

    /** Node path relative to the root, to the values kept. */
    private final Map<String, Map<String, String>> values = new LinkedHashMap<String, Map<String, String>>();

    /**
     * @param fromUserRoot   whether to capture the values of the user preferences
     * @param fromSystemRoot whether to capture the values of the system preferences (overriding user values)
     */
    public PersistentPreferences(boolean fromUserRoot, boolean fromSystemRoot) {
        if (fromUserRoot) {
            capture(Preferences.userRoot());
        }
        if (fromSystemRoot) {
            capture(Preferences.systemRoot());
        }
    }

    public static PersistentPreferencesManager getManager() {
        return manager;
    }

    private void capture(Preferences root) {
        for (Preferences userNode : manager.getNodes()) {
            String relativePath = userNode.absolutePath().substring(1);
            try {
                if (!root.nodeExists(relativePath)) {
                    continue;
                }
                Preferences node = root.node(relativePath);
                Map<String, String> nodeValues = values.get(relativePath);
                if (nodeValues == null) {
                    nodeValues = new LinkedHashMap<String, String>();
                    values.put(relativePath, nodeValues);
                }
                for (String key : node.keys()) {
                    if (!manager.getKeys(userNode).contains(key)) {
                        nodeValues.put(key, node.get(key, null));
                    }
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the captured values into the tree under root, at the same paths.
     */
    public void applyTo(Preferences root) {
        for (Map.Entry<String, Map<String, String>> node : values.entrySet()) {
            Preferences target = root.node(node.getKey());
            for (Map.Entry<String, String> value : node.getValue().entrySet()) {
                if (value.getValue() != null) {
                    target.put(value.getKey(), value.getValue());
                }
            }
        }
    }
}
