/*
 * Registers a plugin whose only viewer factory, named "History", opens a DocumentHistoryViewer
 * when exactly one document is selected and that document is not a folder view. The plugin and its
 * factory share the same help text. The plugin also reports its own version and the range of host
 * API versions it supports.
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
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include " +
            "the time and user responsible for the edit. If documents are referenced by the entry their names are " +
            "displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be " +
            "displayed by clicking the \"Display Options\" button" +
            "<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";
    
    public String getName() {
        return "History Viewer";
    }

    public String getDescription() {
        return "Displays history for a document";
    }

    @Override
    public String getHelp() {
        return HELP_TEXT;
    }

    public String getVersion() {
        return "8.0.5";
    }

    /**
     * The minimum API version is a string, while the maximum is a major version number; together
     * they state which host APIs the plugin declares support for.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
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

                // Marks the History viewer as available only in the professional edition.
                @Override
                public boolean isProOnly() {
                    return true;
                }

                @Override
                public ViewPrecedence getPrecedence() {
                    // INFO precedence ranks this view among information views when the host orders
                    // viewers for a selection.
                    return ViewPrecedence.INFO;
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // Minimum and maximum counts of 1 limit the signature to a selection of
                    // exactly one PluginDocument.
                    return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
                }

                @Override
                public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                    // Returning null means no viewer is offered; the count check protects
                    // DocumentHistoryViewer, whose constructor reads only index 0.
                    if(annotatedDocuments.length != 1) {
                        return null;
                    }
                    // isAssignableFrom rejects FolderViewDocument and any subclass of it, so
                    // folder views never get a History tab.
                    if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                        return null;
                    }
                    return new DocumentHistoryViewer(annotatedDocuments);
                }
            }
        };
    }
}
