/*
 * Publishes one document viewer, a "History" view, for a single selected document. The plugin and
 * its anonymous viewer factory share one HTML help text. The factory's selection signature asks
 * for exactly one document, and createViewer checks that again and also turns away folder-view
 * documents by returning null. Otherwise it builds a DocumentHistoryViewer.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * HTML help text, with <br> breaks, returned by both the plugin's and the factory's getHelp.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>"
            + "The exact information displayed is flexible, but is made up of entries each of which will always " +
            "include the time and user responsible for the edit. If documents are referenced by the entry their names are displayed " +
            "as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by clicking " +
            "the \"Display Options\" button<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" " +
            "then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";
    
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array on each call, holding a single anonymous factory.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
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

                    @Override
                    public boolean isProOnly() {
                        return true;
                    }

                    @Override
                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // A selection of exactly one document, minimum 1 and maximum 1, of
                        // PluginDocument type.
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Repeats the signature's count rule so that index 0 below always exists,
                        // and returns null for an empty or larger selection.
                        if(annotatedDocuments.length != 1) {
                            return null;
                        }
                        // A document whose class is FolderViewDocument or a subclass gets null, so
                        // no history viewer is built for it.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // Passes the whole array, which holds exactly one document here.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }

}
