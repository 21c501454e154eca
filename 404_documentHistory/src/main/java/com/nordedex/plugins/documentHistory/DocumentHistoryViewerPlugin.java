/*
 * Registers a single document viewer factory offering a "History" view. The view applies only when
 * exactly one plugin document is selected. createViewer rejects any other count and any folder
 * view document by returning null; otherwise it returns a DocumentHistoryViewer for that
 * selection. The plugin and its factory share one HTML help text that describes entries,
 * referenced documents and stored options.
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
     * The help text is HTML fragments separated by <br> tags; both getHelp methods return this
     * same string.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>" +
    "The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible for the edit. " +
    "If documents are referenced by the entry their names are displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button<br><br>" +
    "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The plugin contributes exactly one viewer factory, defined inline.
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

                    public boolean isProOnly() {
                        return true;
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Accepts any plugin document type, with both minimum and maximum count
                        // set to one.
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
                        // The count is checked again here even though the signature already allows
                        // only one document; null means no viewer is created.
                        if (annotatedDocuments.length != 1) {
                            return null;
                        }
                        // Folder view documents satisfy the PluginDocument signature, so they are
                        // excluded here by their document class.
                        if (FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // The whole array is passed on even though it holds a single document.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
}
