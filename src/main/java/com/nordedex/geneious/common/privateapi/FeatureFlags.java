package com.nordedex.geneious.common.privateapi;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * Named features that are switched on while the plugin providing them is loaded.
 */
public final class FeatureFlags {
    private static final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<SimpleListener>> listeners = new ConcurrentHashMap<>();

    private FeatureFlags() {
    }

    public static boolean isEnabled(String feature) {
        return enabled.contains(feature);
    }

    public static void setEnabled(String feature, boolean on) {
        if (on) {
            enabled.add(feature);
        } else {
            enabled.remove(feature);
        }
        for (SimpleListener listener : listeners.getOrDefault(feature, new CopyOnWriteArrayList<>())) listener.objectChanged();
    }

    /**
     * @param listener told each time the feature is switched on or off
     */
    public static void addChangeListener(String feature, SimpleListener listener) {
        listeners.computeIfAbsent(feature, f -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
