/*
 * Registers a plugin that adds one document viewer, a "History" tab shown for a single selected
 * document. The plugin and its viewer factory share the same help text. The factory's selection
 * signature limits it to one document. createViewer then checks again and turns down folder-view
 * documents before building a DocumentHistoryViewer for what is left.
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
     * HTML-style text using <br> breaks, returned by both the plugin's and the factory's getHelp
     * so the two help pages always match.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible " +
            "for the edit. If documents are referenced by the entry their names are displayed as hyperlinks. If option " +
            "values were stored they are recreated in an options panel, which can be displayed by clicking the " +
            "\"Display Options\" button" +
            "<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, "+
            "selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting " +
            "\"Store history...\"";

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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * Only a major version number is given here, unlike the dotted string the minimum uses.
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
                        // The arguments 1, 1 give a minimum and maximum of one document of any
                        // PluginDocument type, so multi-selections never match this viewer.
                        return new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                        };
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Repeats the one-document rule from the signature, returning null instead
                        // of a viewer for any other count, including an empty array.
                        if (annotatedDocuments.length != 1) {
                            return null;
                        }
                        // isAssignableFrom also catches subclasses of FolderViewDocument, so every
                        // folder-view document class gets null here even though it passed the
                        // signature.
                        if (FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        // The array passed on is known to hold exactly one document that is not a
                        // folder view.
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
}
