/*
 * Registers a plugin whose one document viewer factory offers a "History" view for a single
 * selected document. The plugin and its factory share one help text. The factory's selection
 * signature asks for exactly one document, and createViewer checks the count again and turns down
 * folder view documents before it builds a DocumentHistoryViewer. In each other case createViewer
 * returns null.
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
     * Returned by getHelp on both the plugin and its anonymous factory, so a change here alters
     * both help texts.
     */
    private static final String HELP = "The Document History Viewer displays a list of changes made to a document.<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include the " +
            "time and user responsible for the edit. If documents are referenced by the entry their names are displayed as hyperlinks." +
            " If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display " +
            "Options\" button<br><br>Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" " +
            "menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

    public String getName() {
        return "History Viewer";
    }

    public String getDescription() {
        return "Displays history for a document";
    }

    public String getHelp() {
        return HELP;
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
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
                        return HELP;
                    }

                    public boolean isLicensedOnly() {
                        return true;
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // A minimum and maximum of one means the signature matches a selection of
                        // exactly one PluginDocument.
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
                    }

                    @SuppressWarnings("unchecked")
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Checks the count again inside the factory, so an array of zero or
                        // several documents yields null rather than a viewer.
                        if(annotatedDocuments.length != 1) {
                            return null;
                        }
                        // isAssignableFrom turns away FolderViewDocument and any subclass of it,
                        // judged by the document's class rather than by loading the document.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // Passes the whole array on; by this point it holds one document that is
                        // not a folder view.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
}
