/*
 * Handles hyperlink events from a JEditorPane. Activating a link either hands a frame event to the
 * HTML document, opens the URL through SystemUtilities.openUrl, or loads it into the pane itself.
 * Entering a link sets the hand cursor on both the pane and its root pane, and leaving a link
 * resets both. On the first event it receives, it also attaches a mouse listener that resets the
 * root pane cursor when the mouse leaves the pane. The public constructor always chooses the
 * external browser.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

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

/**
 * Default Implementation of a HyperLinkListener.
 * <br>Usage: <blockquote><pre>
 * JEditorPane textView = new JEditorPane();
 * textView.setContentType("text/html");
 *  ...
 * textView.setEditable(false);
 * textView.setText("&lt;a href=\"http://java.sun.com./\"&gt;Java Site&lt;/a&gt;");
 * textView.addHyperlinkListener(new DefaultHyperlinkListener());
 * </pre></blockquote>
 *
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    /**
     * When true, activated links go to SystemUtilities.openUrl. When false, they are loaded into
     * the source pane with setPage.
     */
    private final boolean useExternalBrowser;

    public DefaultHyperlinkListener() {
        this(true);
    }
    
    private DefaultHyperlinkListener(boolean useExternalBrowser) {
        this.useExternalBrowser = useExternalBrowser;
    }

    /**
     * Set on the first event so the mouse-exit listener is attached only once per listener
     * instance. If one listener is shared between panes, only the first pane that fires gets it.
     */
    private boolean listenerAdded = false;

    public void hyperlinkUpdate(HyperlinkEvent e){
        // The cast requires the listener to be registered on a JEditorPane; any other source
        // throws ClassCastException.
        final JEditorPane pane = (JEditorPane) e.getSource();
        if (!listenerAdded) {
            listenerAdded = true;
            pane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    // Resets the root pane cursor that ENTERED set, covering the case where the
                    // mouse leaves the pane while it is over a link.
                    pane.getRootPane().setCursor(Cursor.getDefaultCursor());
                }
            });
        }

        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Links that target frames are passed to the pane's HTMLDocument to process.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                URL url = e.getURL();
                if (useExternalBrowser) {
                    SystemUtilities.openUrl(url, pane);
                } else {
                    // Keeps the current document so that a failed load can put it back.
                    Document doc = pane.getDocument();
                    try {
                        pane.setPage(url);
                    } catch (IOException io) {
                        // If setPage fails, shows an error dialog over the root pane's parent and
                        // reinstates the saved document, so the pane keeps its previous content.
                        Dialogs.showMessageDialog("Can't follow link:\n\t" + url, "Error", pane.getRootPane().getParent(), Dialogs.DialogIcon.ERROR);
                        pane.setDocument(doc);
                    }
                }
            }
        } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            // Sets the hand cursor on both the root pane and the pane; the EXITED branch resets
            // both.
            pane.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            pane.getRootPane().setCursor(Cursor.getDefaultCursor());
            pane.setCursor(Cursor.getDefaultCursor());
        }
    }
}
