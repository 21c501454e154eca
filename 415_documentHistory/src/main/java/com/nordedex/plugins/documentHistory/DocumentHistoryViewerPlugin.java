/*
 * Supplies a plugin that contributes one document viewer, titled "History", for a single selected
 * document. The plugin and its viewer factory share the same HTML help text. The anonymous
 * factory's selection signature asks for exactly one PluginDocument. createViewer checks the
 * selection again and hands the array to DocumentHistoryViewer, except when the document is a
 * folder-view document.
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
     * HTML with <br> breaks, returned by both the plugin's and the factory's getHelp.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a " +
            "document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always " +
            "include the time and user responsible for the edit. If documents are referenced by the entry their names " +
            "are displayed as hyperlinks. If option values were stored they are recreated in an options panel, which " +
            "can be displayed by clicking the \"Display Options\" button<br><br>Saving of history can be disabled for " +
            "performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then " +
            "the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

    public String getName() {
        return "History Viewer";
    }

    public String getDescription() {
        return "Displays history for a document";
    }

    public String getHelp() {
        return HELP_TEXT;
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * Together with getMinimumApiVersion, this gives the supported API range: a full version
     * string as the lower bound and only a major number as the upper bound.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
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

                    @Override
                    public boolean isLicensedOnly() {
                        return true;
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    // The minimum and maximum counts are both 1, so the factory matches only a
                    // selection of exactly one PluginDocument.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    // Returning null yields no viewer for this selection. For example, two
                    // selected documents give length 2, so the first check returns null before the
                    // class test runs.
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        if(annotatedDocuments.length != 1) {
                            return null;
                        }
                        // isAssignableFrom also rejects any subclass of FolderViewDocument, not
                        // just that exact class.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // The whole one-element array is passed on, not only its first document.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
}
