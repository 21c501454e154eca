/*
 * Holds listeners in a static list and calls objectChanged on each of them, on the thread that
 * calls firePluginsChanged.
 */
package com.nordedex.core.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * Tells listeners when the set of installed or enabled plugins changes.
 */
public class PluginChangeRegistry {
    /**
     * Copy-on-write lets a listener add or remove listeners while being notified; the loop keeps
     * using the list as it was when firing began.
     */
    private static final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();

    private PluginChangeRegistry() {
    }

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    public static void firePluginsChanged() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }
}
