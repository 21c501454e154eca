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

/**
 * Events will fire when the user clicks a hyperlink on the tutorial document panel.
 */
class TutorialHyperlinkListener implements HyperlinkListener {

    /**
     * Supplies the name-to-URN lookup and stores the edited HTML of each page.
     */
    TutorialPluginDocument document;
    TutorialDocumentPanel panel;
    
    public TutorialHyperlinkListener() {
    }

    public TutorialHyperlinkListener(TutorialPluginDocument document, TutorialDocumentPanel panel) {
        this.document = document;
        this.panel = panel;
    }

    public void hyperlinkUpdate(HyperlinkEvent hle) {
        if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

            // Frame events are handed to the HTMLDocument so that the targeted frame loads the
            // link.
            if(hle instanceof HTMLFrameHyperlinkEvent)
            {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)hle;
                HTMLDocument doc = (HTMLDocument)panel.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            }else{
                String link = hle.getDescription();                
                if (link.toLowerCase().startsWith("file://")) { //open the link in the browser                	
                	if(link.equals("file://resources/SampleImportableFiles")) {
                		link = "file://"+DataDirectory.getFileInUserDataDirectory("Sample Importable Files").toString(); 
                	}
                	// A malformed file link is reported in a dialog instead of propagating out of
                	// the listener.
                	try {
                		SystemUtilities.openUrl(new URL(link),null);
                	} catch (MalformedURLException e) {
                		Dialogs.showMessageDialog("Invalid link: "+link);
                	}
                } else if(link.matches("https?\\://.+"))
                {
                    // For web links, the event's resolved URL is opened rather than the raw
                    // description string.
                    SystemUtilities.openUrl(hle.getURL(), null);
                } else if (link.equals("index") || (link.length() > 5 && (link.substring(link.length() - 5, link.length()).equalsIgnoreCase(".html") || link.substring(link.length() - 4, link.length()).equalsIgnoreCase(".htm")))) { //open the link in the document viewer
                    // Navigation is skipped when the listener was built without a document or
                    // panel.
                    if (document != null && panel != null) {                        
                        // Saving the on-screen HTML first keeps the user's edits to the page being
                        // left; setCurrentPage then loads the new page.
                        try {
                            //set the page html to whatever was on the screen before the user clicked a link
                            document.setPageHtml(panel.getCurrentDocument(), panel.getText());
                            //change to the selected page
                            panel.setCurrentPage(link);

                        } catch (FileNotFoundException e) {                            
                            // A missing page is reported, and the scroll and toolbar resets below
                            // still run.
                            JOptionPane.showMessageDialog(null, e.getMessage());
                        }

                        panel.getViewport().setViewPosition(new Point(0,0)); //scroll to the top
                        
                        // A 1x1 rectangle at negative coordinates makes the viewport scroll as far
                        // up and left as it can.
                        Rectangle r2 = new Rectangle(-10, -10, 1, 1);   
                        
                        panel.getViewport().scrollRectToVisible(r2);

                        // Puts the caret at the start of the text, on the top part now in view.
                        panel.setCaretPosition(0);

                        // Refreshes the toolbar and redraws the panel for the new current page.
                        panel.updateToolbar();
                        panel.repaint();
                    }
                } else { //open a geneious document.

                    // For example, "Seq A|Seq B" yields the two names "Seq A" and "Seq B".
                    String[] docNames = link.split("\\|"); //hyperlinks can open up multiple documents, so split up the string into multiple document names

                    List<URN> urns = new ArrayList<URN>();
                    List<String> missingUrns = new ArrayList<String>();
                    for (String docName : docNames) {
                        // A null result means no document is registered under that name.
                        URN urn = document.getDocumentUrn(docName); //get the urn from a hashtable that backs this object
                        if (urn != null)
                            urns.add(urn);
                        else
                            missingUrns.add(docName);
                    }

                    // Missing names are reported together, but the names that were found are still
                    // selected.
                    if (!missingUrns.isEmpty()) {
                        Dialogs.showMessageDialog("Could not find " + StringUtilities.join(", ", missingUrns));
                    }

                    // Runs even when no names resolved, in which case an empty list is passed.
                    DocumentUtilities.selectDocuments(urns);
                }
            }
        }
        else if(hle.getEventType() == HyperlinkEvent.EventType.ENTERED){
            // The cursor is set on both the root pane and the panel.
            panel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else if(hle.getEventType() == HyperlinkEvent.EventType.EXITED){
            panel.getRootPane().setCursor(Cursor.getDefaultCursor());
            panel.setCursor(Cursor.getDefaultCursor());
        }     
    }
}
