package com.nordedex.core.startup;

import org.virion.jam.util.SimpleListener;

/**
 * Lets code wait for the application to be initialised.
 */
public class StartupListeners {

    private StartupListeners() {
    }

    /**
     * Tells the listener once the application is initialised: at once if it already is.
     */
    public static void addInitialisedListener(SimpleListener listener) {
        CoreStartup.whenComplete(listener);
    }
}
