/*
 * Declares a plugin whose only contribution is a single viewer factory for a "History" tab. The
 * factory accepts one selected document, rejects folder-view documents, and otherwise hands the
 * selection to DocumentHistoryViewer. The plugin and its factory share one HTML help string.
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
     * Shared by the plugin's and the factory's getHelp, so both show the same text; it is HTML,
     * with <br><br> separating paragraphs.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always " +
            "include the time and user responsible for the edit. If documents are referenced by the entry their names are " +
            "displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be " +
            "displayed by clicking the \"Display Options\" button" +
            "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the " +
            "\"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting " +
            "\"Store history...\"";

    @Override
    public String getName() {
        return "History Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays history for a document";
    }

    @Override
    public String getHelp() {
        return HELP_TEXT;
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The upper bound is an int, while the lower bound in getMinimumApiVersion is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh array holding one anonymous factory, so no viewer state is shared
     * between calls.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    @Override
                    public String getName() {
                        return "History";
                    }

                    @Override
                    public String getDescription() {
                        return "View the history for this document";
                    }

                    @Override
                    public String getHelp() {
                        return HELP_TEXT;
                    }

                    @Override
                    public boolean isProOnly() {
                        return true;
                    }

                    @Override
                    public ViewPrecedence getPrecedence() {
                        // INFO precedence is passed to the host, which uses it to rank this view
                        // against other viewers.
                        return ViewPrecedence.INFO;
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Minimum and maximum are both 1, so the signature matches only a
                        // selection of exactly one PluginDocument.
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // The signature is checked again here, and any other selection size gets
                        // null instead of a viewer.
                        if (annotatedDocuments.length != 1) {
                            return null;
                        }
                        // isAssignableFrom also matches subclasses, so folder views of any
                        // FolderViewDocument type get no history viewer.
                        if (FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // The whole array is passed on, but at this point it always holds exactly
                        // one non-folder document.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }

}
