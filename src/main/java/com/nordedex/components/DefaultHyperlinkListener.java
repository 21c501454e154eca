/*
 * Handles hyperlink events from a JEditorPane: it shows a hand cursor over links and, when one is
 * activated, either hands it to the system browser or loads it into the same pane, as set by the
 * constructor flag. Links aimed at an HTML frame are passed to the pane's HTMLDocument instead.
 * The static openLink methods can be used on their own; when the browser cannot be launched they
 * show an error dialog, adding a hint about the BROWSER variable on Linux. The mouse-exit listener
 * is added only to the first pane that sends an event to a given instance.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.virion.jam.util.BrowserLauncher;

/**
 * A hyperlink listener that formats hyperlinks in the default way such that it is clear that the hyperlink is clickable.
 */

public class DefaultHyperlinkListener implements HyperlinkListener {

    private final boolean openInBrowser;

    public DefaultHyperlinkListener(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }
    
    /**
     * Open a clickable link in the default web browser
     * @param link the link to open; nothing happens if it is null
     */
    public static void openLink(URL link) {
        // Uses the main frame as the parent of any error dialog.
        openLink(link, GuiUtils.getMainFrame());
    }

    public static void openLink(URL link, Component parentWindow) {
        if (link == null) {
            return;
        }
        // A null parent is replaced by the main frame so the error dialog still has an owner.
        if(parentWindow == null) {
            parentWindow = GuiUtils.getMainFrame();
        }
        try {
            BrowserLauncher.openURL(link.toString());
        } catch (IOException e) {
            String message = "Can't follow link:\n\t"+link;
            // The hint is added only when os.name is exactly "Linux" and BROWSER is unset.
            if("Linux".equals(System.getProperty("os.name"))) {
                if(System.getenv().get("BROWSER") == null) {
                    message += "\nSet the BROWSER environment variable to your preferred web browser";
                }
            }
            Dialogs.showError(parentWindow, message, "Error", 0);
        }
    }

    private boolean listenerAdded = false;

    public void hyperlinkUpdate(HyperlinkEvent e) {
        // The event source is cast to JEditorPane, so this listener is meant only for editor
        // panes.
        final JEditorPane pane = (JEditorPane) e.getSource();

        //we do this here and not in the constructor because this is the only place we can get references to the JEditorPane
        if(!listenerAdded) {
            listenerAdded = true;     
            pane.addMouseListener(new MouseAdapter() {
                // Resets the root pane's cursor whenever the mouse leaves the pane, in addition to
                // the resets done on EXITED events.
                public void mouseExited(MouseEvent e) {
                    pane.getRootPane().setCursor(Cursor.getDefaultCursor());
                }
            });
        }
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Frame-targeted links are loaded by the document into the named frame rather than
            // replacing the whole page.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                URL url = e.getURL();
                if (openInBrowser) {
                    openLink(url, pane);
                } else {
                    // Holds the current document so that a failed setPage can put it back.
                    Document d = pane.getDocument();
                    try {
                        pane.setPage(url);
                    } catch (IOException ioe) {
                        Dialogs.showError(pane.getRootPane().getParent(), "Can't follow link:\n\t"+url, "Error", 0);
                        pane.setDocument(d);
                    }
                }
            }
        } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            // The cursor is set on both the root pane and the pane, and EXITED resets both.
            pane.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            pane.getRootPane().setCursor(Cursor.getDefaultCursor());
            pane.setCursor(Cursor.getDefaultCursor());
        }

    }
}
