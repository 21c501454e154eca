package com.nordedex.apple;

import java.awt.Desktop;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

/**
 * macOS integration: delivers application events (open files, About, Preferences, open URI, quit) to
 * {@link MacOsListener}s, and enables full screen for windows.
 */
public class MacOsUtilities {

    private static final List<MacOsListener> listeners = new CopyOnWriteArrayList<MacOsListener>();
    private static boolean handlersInstalled = false;
    private static volatile boolean runningFromSource = false;

    private MacOsUtilities() {
    }

    /**
     * Adds a listener for the application events macOS sends. Open file, About, Preferences and open URI
     * events go to every listener; a quit request goes to the listener added last, which decides whether the
     * quit goes ahead. Does nothing where the desktop does not support these events (not macOS, or headless).
     */
    public static synchronized void addMacOsListener(MacOsListener listener) {
        listeners.add(listener);
        if (!handlersInstalled && Desktop.isDesktopSupported()) {
            installHandlers(Desktop.getDesktop());
            handlersInstalled = true;
        }
    }

    private static void installHandlers(Desktop desktop) {
        if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            desktop.setOpenFileHandler(event -> {
                for (MacOsListener listener : listeners) {
                    listener.openFiles(event.getFiles());
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(event -> {
                for (MacOsListener listener : listeners) {
                    listener.showAbout();
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(event -> {
                for (MacOsListener listener : listeners) {
                    listener.showPreferences();
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler(event -> {
                for (MacOsListener listener : listeners) {
                    listener.openURI(event.getURI());
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((event, response) -> {
                if (listeners.isEmpty()) {
                    response.performQuit();
                    return;
                }
                listeners.get(listeners.size() - 1).quit(new MacOsListener.QuitResponse() {
                    public void performQuit() {
                        response.performQuit();
                    }

                    public void cancelQuit() {
                        response.cancelQuit();
                    }
                });
            });
        }
    }

    /**
     * Lets the frame use the macOS full screen mode (the green window button).
     */
    public static void enableFullScreenSupport(JFrame frame) {
        frame.getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
    }

    /**
     * Records that the application was started directly rather than from its macOS application bundle.
     */
    public static void setRunningFromSource() {
        runningFromSource = true;
    }

    /**
     * @return true if {@link #setRunningFromSource()} has been called
     */
    public static boolean isRunningFromSource() {
        return runningFromSource;
    }
}
