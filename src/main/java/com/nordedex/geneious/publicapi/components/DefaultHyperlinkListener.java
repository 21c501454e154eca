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
 * Implementation of a HyperlinkListener intended to be used by all panels which have a JEditorPane which displays hyperlinks
 * This implementation handles the appearance of the mouse cursor in addition to following the actual link url
 */
public class DefaultHyperlinkListener implements HyperlinkListener {
    /**
     * When true, links go to SystemUtilities.openUrl; when false, they load into the pane itself.
     * The only public constructor passes true.
     */
    private final boolean openInBrowser;

    public DefaultHyperlinkListener() {
        this(true);
    }

    /**
     * The mouse listener is attached only once, to the source of the first event. If one listener
     * serves several panes, only that first pane gets it.
     */
    private boolean mouseListenerAdded = false;

    private DefaultHyperlinkListener(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }


    /**
     * Opens a link given as text in the system browser; text that is not a valid URL shows an error.
     */
    public static void followHyperlink(String link) {
        try {
            SystemUtilities.openUrl(new URL(link));
        } catch (java.net.MalformedURLException e) {
            Dialogs.showMessageDialog("Can't follow link:\n\t" + link, "Error", null, Dialogs.DialogIcon.ERROR);
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent evt) {
        
        final JEditorPane source = (JEditorPane)evt.getSource();
        if (!mouseListenerAdded) {
            mouseListenerAdded = true;
            source.addMouseListener(new MouseAdapter() {
            // the hyperlink listener catches exited events but even if the mouse is held down to produce entered and exited events in
            // rapid succession, the mouse may still be over a link by the time the exited event fires.  In this case, we catch the
            // exited event in the mouse listener and explicitly set the cursor
            @Override
            public void mouseExited(MouseEvent e) {
                source.getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        });

        }

        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Frame link events go to the pane's document, which is cast to HTMLDocument, so the
            // target frame loads in place.
            if (evt instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  event = (HTMLFrameHyperlinkEvent)evt;
                HTMLDocument doc = (HTMLDocument)source.getDocument();
                doc.processHTMLFrameHyperlinkEvent(event);
            } else {
                URL url = evt.getURL();
                if(openInBrowser) {
                    SystemUtilities.openUrl(url, source);
                }
                else{ //keep it in geneious
                    // Kept so a failed load can put back the page that was showing.
                    Document oldModel = source.getDocument();
                    try {
                        source.setPage(url);
                    } catch (IOException e) {
                        Dialogs.showMessageDialog("Can't follow link:\n\t" + url, "Error", source.getRootPane().getParent(), Dialogs.DialogIcon.ERROR);
                        source.setDocument(oldModel);
                    }
                }
            }
        } else if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            // Both the root pane and the editor get the hand cursor. The exit branch below resets
            // both.
            source.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            source.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
            source.getRootPane().setCursor(Cursor.getDefaultCursor());
            source.setCursor(Cursor.getDefaultCursor());
        }    
    }
}
