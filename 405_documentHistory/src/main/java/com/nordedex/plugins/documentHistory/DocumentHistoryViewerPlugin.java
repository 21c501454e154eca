/*
 * Registers a single document viewer, "History", which opens a DocumentHistoryViewer for exactly
 * one selected document and declines documents whose class is a folder view. The plugin also
 * supplies its name, description, help text and the API version range it accepts.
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
     * Shared by the plugin and its viewer factory. The HTML break tags suggest the host renders it
     * as HTML.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +

            "<br><br>The exact information displayed is flexible, but is made up of entries each of " +
            "which will always include the time and user responsible for the edit. If documents are referenced" +
            " by the entry their names are displayed as hyperlinks. If option values were stored they are recreated" +
            " in an options panel, which can be displayed by clicking the \"Display Options\" button" +

            "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting" +
            " \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"" +
            "";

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
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array always holds one anonymous factory.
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

                    public boolean isLicensedOnly() {
                        return true;
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Accepts a minimum and a maximum of one PluginDocument, matching the
                        // single-document check in createViewer.
                        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                        // Returning null here offers no viewer, so multiple selections and folder
                        // views get no History view.
                        if(documents.length != 1) {
                            return null;
                        }
                        if(FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                            return null;
                        }

                        // The whole selection array is passed on, and by this point it always
                        // holds exactly one document.
                        return new DocumentHistoryViewer(documents);
                    }
                }
        };
    }

}
