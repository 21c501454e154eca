package com.nordedex.plugins.teaching;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Hyperlink handler for tutorial pages: saves the editor text and switches to linked
 * tutorial pages, opens web URLs, and selects the documents named by any other link.
 */
public class MyHyperlinkListener implements HyperlinkListener {

    public TutorialPluginDocument document;
    public TutorialDocumentPanel panel;



    public MyHyperlinkListener() {
    }

    public MyHyperlinkListener(TutorialPluginDocument document, TutorialDocumentPanel panel) {
        this.document = document;
        this.panel = panel;
    }

    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Frame-targeted links are handed to the Swing HTML document so the target frame loads
            // the link itself.
            if (event instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent e = (HTMLFrameHyperlinkEvent) event;
                javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) panel.getDocument();
                doc.processHTMLFrameHyperlinkEvent(e);
            } else {
                String string = event.getDescription();

                if (string.length() > 7 && string.substring(0,7).equalsIgnoreCase("http://")) {
                    DefaultHyperlinkListener.a(event.getURL(), null); // open a URL
                } else if (string.equals("index") || string.length() > 5
                        && (string.substring(string.length()-5,string.length()).equalsIgnoreCase(".html")
                        || string.substring(string.length()-4,string.length()).equalsIgnoreCase(".htm"))) {
                    // check that we have a document
                    if (document != null && panel != null) {
                        // Editing is switched off, and the current text is written back to the
                        // tutorial document under the panel's current index before the switch, so
                        // edits to the page being left are kept.
                        try {
                            panel.setEditable(false);
                            document.a(panel.getCurrentDocument(), panel.getEditorText());
                            panel.navigateTo(string);
                        } catch (FileNotFoundException ex) {
                            JOptionPane.showMessageDialog(null,ex.getMessage());
                        }
                        // Runs even when the page was not found, so the view returns to the
                        // top-left corner either way.
                        panel.getViewport().setViewPosition(new Point(0,0));
                        panel.getViewport().scrollRectToVisible(new Rectangle(-10,-10,1,1));

                        panel.setCaretPosition(0);

                        // Refreshes back, forward, save and edit states for the new position in
                        // the panel's history.
                        panel.updateActions();
                        panel.repaint();
                    }
                } else {
                    // check for multiple items separated by |
                    String[] tokens = string.split("\\|");
                    // check that all the selected items exist
                    ArrayList docs = new ArrayList();
                    // Each missing token is appended with a trailing ", "; the last two characters
                    // are cut off before showing the message.
                    String notFound = "";
                    for (String token : tokens) {
                        // document.a(token) yields a URN, or null when nothing matches the token;
                        // only non-null results are selected.
                        URN urn = document.a(token);
                        if (urn != null) {
                            docs.add(urn);
                        } else {
                            notFound += token + ", ";
                        }
                    }
                    // Documents that were found are still selected even when some tokens were
                    // missing.
                    if (!notFound.equals("")) {
                        // inform of missing items
                        Dialogs.a("Could not find " + notFound.substring(0, notFound.length() - 2));
                    }

                    // select the items that do exist
                    DocumentUtilities.selectDocuments(docs);
                }
            }
            return;
        } else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            // change the mouse cursor to a pointer.
            panel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The cursor is set on both the root pane and the panel; the EXITED branch resets
            // both.
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
        } else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
            // reset cursor
            panel.getRootPane().setCursor(Cursor.getDefaultCursor());
            panel.setCursor(Cursor.getDefaultCursor());
        }
    }
}
