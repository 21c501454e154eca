/*
 * Supplies the host application with a plugin that offers one document viewer factory, which
 * builds a DocumentHistoryViewer for a single selected document. The plugin and the factory share
 * one help text. The factory's selection signature admits exactly one PluginDocument, and
 * createViewer checks the count again and leaves out folder view documents before it builds the
 * viewer.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Displays document history for a PluginDocument in a human friendly manner
 */
public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * The text uses <br> tags for line breaks, so it is HTML and not plain text; both getHelp
     * methods return it.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible for the edit. " +
            "If documents are referenced by the entry their names are displayed as hyperlinks. " +
            "If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button" +
            "<br><br>Saving of history can be disabled for performance or privacy reasons by " +
            "going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab " +
            "and deselecting \"Store history...\"";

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
        return "2025.2.1";
    }

    /**
     * The minimum is given as a version string, while the maximum below is a single int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * 4 is the highest API major version this plugin accepts.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new DocumentViewerFactory() {
            public String getName() {
                return "History";
            }

            public String getDescription() {
                return "View the history for this document";
            }

            public String getHelp() {
                return HELP_TEXT;
            }

            // Returning true limits this viewer to pro use.
            @Override
            public boolean isProOnly() {
                return true;
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.INFO;
            }

            // The two 1s set both the minimum and the maximum number of selected documents to one.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                // Any selection other than exactly one document gets null rather than a viewer.
                if(annotatedDocuments.length != 1) {
                    return null;
                }
                // Folder view documents are sent away with null, even though they would pass the
                // PluginDocument signature.
                if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                    return null;
                }
                return new DocumentHistoryViewer(annotatedDocuments);
            }
        }};
    }
}
