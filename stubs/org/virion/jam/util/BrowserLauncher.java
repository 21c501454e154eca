// Stand-in for org.virion.jam.util.BrowserLauncher (JAM Swing toolkit; not served by any registry).
package org.virion.jam.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the user's web browser.
 */
public class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Opens the URL with the desktop's browser, or on Linux with the command named by the
     * BROWSER environment variable when the desktop cannot browse.
     *
     * @throws IOException if no browser could be started
     */
    public static void openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                return;
            } catch (URISyntaxException e) {
                throw new IOException("Invalid URL: " + url, e);
            }
        }
        String browser = System.getenv("BROWSER");
        if (browser == null) {
            throw new IOException("No web browser is available to open " + url);
        }
        new ProcessBuilder(browser, url).start();
    }
}
