package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * The user preference nodes whose values are kept when the user restores the default preferences,
 * each with the keys in it that are reset all the same.
 */
public class PersistentPreferencesManager {

    /** Absolute node path to the keys reset with the defaults. */
    private final Map<String, Set<String>> nodes = new LinkedHashMap<String, Set<String>>();

    /**
     * Keeps the values of the node (a path such as "/com/nordedex/x") when defaults are restored,
     * except for keysToReset.
     */
    public synchronized void register(String nodePath, String... keysToReset) {
        Set<String> keys = nodes.get(nodePath);
        if (keys == null) {
            keys = new LinkedHashSet<String>();
            nodes.put(nodePath, keys);
        }
        Collections.addAll(keys, keysToReset);
    }

    /**
     * @return the registered nodes of the user preferences
     */
    public synchronized List<Preferences> getNodes() {
        List<Preferences> result = new ArrayList<Preferences>();
        for (String path : nodes.keySet()) {
            result.add(Preferences.userRoot().node(path));
        }
        return result;
    }

    /**
     * @return the keys of node that are reset with the defaults; empty if the node is not registered
     */
    public synchronized Collection<String> getKeys(Preferences node) {
        Set<String> keys = nodes.get(node.absolutePath());
        return keys == null ? Collections.<String>emptyList() : new ArrayList<String>(keys);
    }
}
