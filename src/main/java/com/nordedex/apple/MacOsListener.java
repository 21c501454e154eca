package com.nordedex.apple;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Receives the application events macOS sends: files to open, the About and Preferences menu items, URIs to
 * open and requests to quit. Register one with {@link MacOsUtilities#addMacOsListener(MacOsListener)}.
 */
public abstract class MacOsListener {

    /**
     * The user asked to open files with the application (for example by double-clicking them).
     */
    public abstract void openFiles(List<File> files);

    /**
     * The user chose About from the application menu.
     */
    public abstract void showAbout();

    /**
     * The user chose Preferences from the application menu.
     */
    public abstract void showPreferences();

    /**
     * The application was asked to open a URI (for example a link using its URL scheme). Does nothing
     * unless overridden.
     */
    public void openURI(URI uri) {
    }

    /**
     * The user asked the application to quit. This implementation lets it quit at once; override to shut
     * down first, or to refuse.
     *
     * @param response must be told, now or later, whether the quit goes ahead
     */
    public void quit(QuitResponse response) {
        response.performQuit();
    }

    /**
     * The answer to a quit request.
     */
    public interface QuitResponse {
        /**
         * Lets the application quit.
         */
        void performQuit();

        /**
         * Stops the application quitting.
         */
        void cancelQuit();
    }
}
