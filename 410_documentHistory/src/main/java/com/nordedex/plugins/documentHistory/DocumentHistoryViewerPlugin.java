/*
 * Registers a plugin that adds one document viewer listing a document's edit history. The plugin
 * gives the host its name, help, version and API bounds. getDocumentViewerFactories returns a
 * single anonymous factory whose selection signature asks for exactly one document. Its
 * createViewer returns null for anything other than one document that is not a folder view, and
 * otherwise builds a DocumentHistoryViewer over the array it was given.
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
     * Both the plugin's and the factory's getHelp return this same text, and its br tags split it
     * into HTML paragraphs.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible for the edit. " +
            "If documents are referenced by the entry their names are displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button" +
            "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "9.1.8";
    }

    /**
     * The minimum API version is a dotted string, while the maximum below is only a whole major
     * number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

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
                        // The two counts are the least and most documents allowed, so the viewer
                        // is offered only when exactly one PluginDocument is selected.
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // The count is checked again here instead of relying on the signature;
                        // returning null means no viewer is created.
                        if(annotatedDocuments.length != 1) {
                            return null;
                        }
                        // isAssignableFrom also matches subclasses, so any FolderViewDocument type
                        // gets no history viewer.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // The whole array is passed on, and at this point it always holds exactly
                        // one document.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
    
}
