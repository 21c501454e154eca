package com.exe4j;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native launcher's controller (no registry serves it): keeps the startup listeners that the
 * program registers. Only the native launcher reports further starts of the program, so outside it no listener
 * is ever called.
 */
public class Controller {

    /** Told the command line of each further start of the program through the launcher. */
    public interface StartupListener {
        void startupPerformed(String parameters);
    }

    private static final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();

    public static void registerStartupListener(StartupListener listener) {
        startupListeners.add(listener);
    }
}
