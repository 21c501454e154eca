// Stand-in for org.virion.jam.html.SimpleLinkListener (JAM Swing toolkit; not served by any registry).
package org.virion.jam.html;

import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.virion.jam.util.BrowserLauncher;

/**
 * Opens a clicked link of an HTML text component in the user's web browser.
 */
public class SimpleLinkListener implements HyperlinkListener {

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException ex) {
            System.err.println("Could not open " + url + ": " + ex.getMessage());
        }
    }
}
