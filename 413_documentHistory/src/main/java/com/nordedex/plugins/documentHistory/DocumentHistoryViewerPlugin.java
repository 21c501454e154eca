/*
 * Registers a plugin that supplies one document viewer factory, which builds a
 * DocumentHistoryViewer for a single selected document unless that document is a folder view. The
 * plugin and its factory return the same help text, and both the factory's selection signature and
 * the checks in createViewer limit it to exactly one document.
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
     * Returned by both the plugin's and the factory's getHelp, so they show identical text;
     * paragraphs are separated with HTML <br> tags.
     */
    private static final String HELP = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible for the edit. If documents are referenced by the entry their names are displayed as hyperlinks." +
            " If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button" +
            "<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The upper bound is only the major API number, unlike the full version string used for the
     * minimum.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The returned array holds a single anonymous factory, so this plugin contributes exactly
        // one viewer.
        return new DocumentViewerFactory[]{new DocumentViewerFactory() {
            public String getName() {
                return "History";
            }

            public String getDescription() {
                return "View the history for this document";
            }

            public String getHelp() {
                return HELP;
            }

            public boolean isProOnly() {
                return true;
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.INFO;
            }

            // Matches any PluginDocument type, with both count arguments set to one.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PluginDocument.class, 1, 1),
                };
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                // Rechecks the count even though the signature asks for one document, returning
                // null for an empty array or for two or more documents.
                if (documents.length != 1) {
                    return null;
                }
                // Folder view documents still match the PluginDocument signature, so they are
                // excluded here; isAssignableFrom also rejects any subclass of FolderViewDocument.
                if(FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                    return null;
                }
                // The whole array is passed on, and at this point it holds exactly one document.
                return new DocumentHistoryViewer(documents);
            }
        }};
    }
}
