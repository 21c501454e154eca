package com.nordedex.iseek.standard.preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Listeners told when preferences are applied in the preferences window.
 */
public class PreferenceListeners {
    private static final SimpleListenerManager listeners = new SimpleListenerManager();

    private PreferenceListeners() {
    }

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener that preferences changed.
     */
    public static void fire() {
        listeners.fire();
    }
}
