package com.nordedex.core.startup;

import org.virion.jam.util.SimpleListener;

/**
 * Lets code wait for the application to finish starting up.
 */
public class StartupNotifier {

    private StartupNotifier() {
    }

    /**
     * Tells the listener once startup has finished: at once if it already has.
     */
    public static void addStartupListener(SimpleListener listener) {
        CoreStartup.whenComplete(listener);
    }
}
