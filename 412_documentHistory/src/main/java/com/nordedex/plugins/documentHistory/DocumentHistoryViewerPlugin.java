/*
 * Contributes a single document viewer factory that shows the change history of one selected
 * document. The plugin and its anonymous factory return the same help text. The factory's
 * selection signature and its createViewer checks together limit viewing to exactly one document
 * that is not a folder view; any other selection yields no viewer.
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
 * Plugin which displays the history for a Document.
 */

public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * HTML line breaks are embedded in the text, and both getHelp methods return this same string,
     * so an edit here changes both the plugin's help and the viewer's help.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always " +
            "include the time and user responsible for the edit. If documents are referenced by the entry their " +
            "names are displayed as hyperlinks. If option values were stored they are recreated in an options panel, " +
            "which can be displayed by clicking the \"Display Options\" button<br><br>Saving of history can be " +
            "disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" " +
            "then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The minimum is given as a full version string, while the maximum is only the major number 4.
     */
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

                @Override
                public boolean isProOnly() {
                    return true;
                }

                @Override
                public ViewPrecedence getPrecedence() {
                    return ViewPrecedence.INFO;
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // The two 1 arguments, together with the length check in createViewer, keep
                    // the viewer to selections of a single document.
                    return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                    };
                }

                @Override
                public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                    // Null signals that no viewer is offered for this selection; the check holds
                    // even if the selection signature is bypassed.
                    if(annotatedDocuments.length != 1) {
                        return null;
                    }

                    // isAssignableFrom also matches subclasses, so any document class that extends
                    // FolderViewDocument gets no history viewer.
                    if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                        return null;
                    }

                    // The whole array is passed on, and at this point its length is always 1.
                    return new DocumentHistoryViewer(annotatedDocuments);
                }
            }
        };
    }
}
