/*
 * Registers a plugin that contributes one document viewer, labelled "History", which is offered
 * when exactly one document is selected and that document is not a folder view. The plugin and its
 * viewer factory return the same help text. The plugin also reports its own version and the range
 * of API versions it supports.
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
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a single anonymous factory, so no factory state is
     * shared between calls.
     */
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
                    // Minimum and maximum counts are both 1, so any PluginDocument type matches,
                    // but only when it is selected alone.
                    return new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                    };
                }

                @Override
                public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                    // Repeats the one-document rule from the signature inside createViewer,
                    // returning null rather than indexing into an array of the wrong size.
                    if(annotatedDocuments.length != 1) {
                        return null;
                    }
                    // isAssignableFrom matches FolderViewDocument and any of its subclasses. Those
                    // documents also satisfy the PluginDocument signature, so this check is the
                    // only place they are rejected.
                    if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                        return null;
                    }
                    // Passes the whole one-element array on, not just its first document.
                    return new DocumentHistoryViewer(annotatedDocuments);
                }
            }
        };
    }

    /**
     * The text uses <br> tags for its line breaks. Both getHelp methods return it, so an edit here
     * changes the plugin's help and the viewer's help together.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always " +
            "include the time and user responsible for the edit. If documents are referenced by the entry their names " +
            "are displayed as hyperlinks. If option values were stored they are recreated in an options panel, " +
            "which can be displayed by clicking the \"Display Options\" button" +
            "<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, " +
            "selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting " +
            "\"Store history...\"";

}
