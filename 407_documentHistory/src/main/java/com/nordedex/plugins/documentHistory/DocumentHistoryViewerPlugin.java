/*
 * Registers the history viewer with the host application through plugin metadata and one viewer
 * factory. The factory offers a "History" view for a single selected document, except for folder
 * documents, and builds a DocumentHistoryViewer over that selection.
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
     * The text uses HTML line breaks and is shared by the plugin's help and the factory's help.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which" +
            " will always include the time and user responsible for the edit. If documents are referenced" +
            " by the entry their names are displayed as hyperlinks. If option values were stored they are " +
            "recreated in an options panel, which can be displayed by clicking the \"Display Options\" button" +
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * This maximum is a bare major number, whereas the minimum is a dotted version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new DocumentViewerFactory() {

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

            // Marks the history view as limited to the pro edition.
            @Override
            public boolean isProOnly() {
                return true;
            }

            @Override
            public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                // INFO precedence ranks this view as informational among the viewers offered for
                // the same selection.
                return ViewPrecedence.INFO;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Both the minimum and the maximum are 1, so the view applies only when exactly
                // one document of any PluginDocument type is selected.
                return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                };
            }

            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                // This repeats the signature's one-document rule; returning null offers no viewer.
                if (documents.length != 1) {
                    return null;
                }
                // No history viewer for folders
                if (FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                    return null;
                }
                // The whole one-element array is passed on to the viewer.
                return new DocumentHistoryViewer(documents);
            }
        }};
    }
}
