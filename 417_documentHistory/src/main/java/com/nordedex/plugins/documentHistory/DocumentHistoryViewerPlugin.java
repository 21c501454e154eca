/*
 * Registers a plugin that offers one document viewer, titled "History", which shows the edit
 * history of a single selected document. The plugin and its viewer factory share the same help
 * text. The factory's selection signature and its createViewer checks together limit the viewer to
 * exactly one document that is not a folder view. That document is passed on to
 * DocumentHistoryViewer.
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
     * The plugin and the anonymous viewer factory both return this help text. Line breaks in it
     * are written as <br> tags rather than newline characters.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br>" +
            "<br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include " +
            "the time and user responsible for the edit. If documents are referenced by the entry their names are " +
            "displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be " +
            "displayed by clicking the \"Display Options\" button<br>" +
            "<br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, " +
            "selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array holding a fresh anonymous factory, so no
        // factory state is shared between calls.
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
                // This signature asks for exactly one document, both minimum and maximum, whose
                // type is PluginDocument or a subtype of it.
                return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                };
            }

            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                // This repeats the count rule from the signature so that annotatedDocuments[0]
                // below cannot fail on an empty array. A null result means no viewer is created.
                if(annotatedDocuments.length != 1) {
                    return null;
                }
                // isAssignableFrom rejects FolderViewDocument and any of its subclasses, so folder
                // views get no history viewer.
                if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                    return null;
                }
                // By this point the array holds exactly one document that is not a folder view.
                return new DocumentHistoryViewer(annotatedDocuments);
            }
        }};
    }
}
