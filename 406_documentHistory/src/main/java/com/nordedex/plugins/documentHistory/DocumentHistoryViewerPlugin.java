/*
 * Registers a history viewer plugin: it supplies name, help and API version bounds. Its one viewer
 * factory builds a DocumentHistoryViewer for exactly one selected document, except folder views.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin{

    /**
     * HTML fragment using <br> breaks, shared by the plugin's and the factory's getHelp.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
                "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always include" +
                " the time and user responsible for the edit. If documents are referenced by the entry their names are displayed" +
                " as hyperlinks. If option values were stored they" +
                " are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button" +
                "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the" +
                 " \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting" +
                 " \"Store history...\"";

    public String getName() {
        return "History Viewer";
    }

    public String getDescription() {
        return "Displays history for a document";
    }

    public String getHelp() {
        return HELP_TEXT;
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62"; 
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    public String getName() {
                        return "History";
                    }

                    public String getDescription() {
                        return "View the history for this document";
                    }

                    public String getHelp() {
                        return HELP_TEXT;
                    }

                    // Marks this viewer as available only in the pro tier.
                    public boolean isProOnly() {
                        return true;  
                    }

                    // Low precedence lets other viewers for the same document rank ahead of this
                    // one.
                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.LOW;
                    }

                    // Minimum and maximum counts of 1 limit the viewer to a single PluginDocument
                    // selection.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
                        // Returning null means no viewer is created, so a selection of any size
                        // other than one gets no history tab.
                        if(annotatedPluginDocuments.length != 1) {
                            return null;
                        }
                        // Documents whose class is FolderViewDocument or a subtype of it get no
                        // history viewer.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedPluginDocuments[0].getDocumentClass())) {
                            return null;
                        }

                        return new DocumentHistoryViewer(annotatedPluginDocuments);
                    }
                }
        };
    }
}
