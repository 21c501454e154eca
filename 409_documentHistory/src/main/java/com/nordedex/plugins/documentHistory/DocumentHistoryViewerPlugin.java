/*
 * Supplies a single "History" document viewer for the host application, registered through the one
 * anonymous factory returned by getDocumentViewerFactories. The factory builds a
 * DocumentHistoryViewer only when exactly one document is passed in and that document is not a
 * folder view; otherwise it returns null. The plugin and its factory share one help string, so
 * both show the same text.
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
     * The text uses HTML line breaks, so it is meant for a display that renders HTML, and it is
     * reused as the factory's help below.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always include " +
            "the time and user responsible for the edit. If documents are referenced by the entry their names are displayed " +
            "as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by " +
            "clicking the \"Display Options\" button" +
            "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the " +
            "\"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting " +
            "\"Store history...\"";

    /**
     * @return The presentation name for this plugin
     */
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
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array holds one factory, so the plugin offers exactly one viewer.
        return new DocumentViewerFactory[] {new DocumentViewerFactory() {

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

            public boolean isProOnly() {
                return true;
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.INFO;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Both count arguments are 1, so the signature names PluginDocument and a
                // selection size of one.
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
            }

            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                // The length is checked again here rather than relying only on the signature, so a
                // call with zero or several documents yields no viewer instead of an index error.
                if(annotatedDocuments.length != 1) {
                    return null;
                }
                // isAssignableFrom also matches subclasses, so any document whose class is
                // FolderViewDocument or derives from it gets no viewer.
                if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                    return null;
                }
                // At this point the array has exactly one element.
                return new DocumentHistoryViewer(annotatedDocuments);
            }
        }};
    }
}
