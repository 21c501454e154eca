package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.DataDirectory;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

class TutorialHyperlinkListener implements HyperlinkListener {
    TutorialPluginDocument tutorialDocument;
    TutorialDocumentPanel documentPanel;


    public TutorialHyperlinkListener() {}
    public TutorialHyperlinkListener(TutorialPluginDocument doc, TutorialDocumentPanel panel) {
        super();
        tutorialDocument = doc;
        documentPanel = panel;
    }

    public void hyperlinkUpdate(HyperlinkEvent hle) {
        if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (hle instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)hle;
                HTMLDocument doc = (HTMLDocument)documentPanel.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                String linkName = hle.getDescription();

                if (linkName.toLowerCase().startsWith("file://")) {
                    if (linkName.equals("file://SampleImportableFiles")) {
                        linkName = "file://"+DataDirectory.getFileInUserDataDirectory("Sample Importable Files").toString();
                    }
                    try {
                        SystemUtilities.openUrl(new URL(linkName), null);
                    } catch (MalformedURLException ex) {
                        Dialogs.showMessageDialog("Invalid link: " + linkName); 
                    }
                } else if (linkName.length() > 7 && linkName.substring(0, 7).equalsIgnoreCase("http://")) {
                    SystemUtilities.openUrl(hle.getURL(), null);
                } else if (linkName.equals("index") || (linkName.length() > 5 && 
                        (linkName.substring(linkName.length()-5, linkName.length()).equalsIgnoreCase(".html") ||  
                        linkName.substring(linkName.length()-4, linkName.length()).equalsIgnoreCase(".htm")))) {
                    // Page links are "index", or names over five characters that end in ".html",
                    // or in ".htm" by their last four characters. For example, "intro.htm" (9
                    // characters) matches, but "a.htm" (exactly 5) does not.
                    if(tutorialDocument != null && documentPanel != null ) {
                        //store the current page's HTML before following the link
                        try {
                            // The HTML is saved under the current page's name before that name
                            // changes. If setCurrentPage throws, a dialog shows the message, and
                            // the scroll and toolbar steps below still run on the old page.
                            tutorialDocument.updateDocumentHTML(documentPanel.getCurrentDocument(), documentPanel.getText());
                            documentPanel.setCurrentPage(linkName);
                        } catch (FileNotFoundException e) {
                            JOptionPane.showMessageDialog(null, e.getMessage());
                        }
                        // Scrolls to the top-left and puts the caret at 0, so the new page opens
                        // at its start.
                        documentPanel.getViewport().setViewPosition(new Point(0, 0));
                        documentPanel.getViewport().scrollRectToVisible(new Rectangle(-10, -10, 1, 1));
                        documentPanel.setCaretPosition(0);
                        documentPanel.updateToolbar();
                        documentPanel.repaint();
                    }
                } else {
                    // The pipe is escaped because split takes a regex. For example, "Seq A|Seq B"
                    // gives two names, each looked up on its own.
                    String[] names = linkName.split("\\|");

                    ArrayList<URN> urns = new ArrayList<URN>();

                    List<String> notFoundNames = new ArrayList<String>();

                    for (String name : names) {
                        URN foundUrn = tutorialDocument.getURN(name);
                        if (foundUrn != null) {
                            urns.add(foundUrn);
                        }else {
                            notFoundNames.add(name);
                        }
                    }
                    
                    // All missing names go into one dialog. Names that were found are still
                    // selected below, even when some were missing or none were found.
                    if(!notFoundNames.isEmpty()) {
                        Dialogs.showMessageDialog("Could not find " + StringUtilities.join(", ", notFoundNames));
                    }

                    DocumentUtilities.selectDocuments(urns);
                }
            }
        } else if (hle.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                    // The cursor is set on both the root pane and the panel, and EXITED resets
                    // both to the default.
                    documentPanel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    documentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (hle.getEventType() == HyperlinkEvent.EventType.EXITED) {
                    documentPanel.getRootPane().setCursor(Cursor.getDefaultCursor());
                    documentPanel.setCursor(Cursor.getDefaultCursor());
        }
    }
}
