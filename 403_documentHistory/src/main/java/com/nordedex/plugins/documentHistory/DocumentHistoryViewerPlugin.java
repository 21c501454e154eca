/*
 * Adds a history viewer to the host application: the plugin reports its name, help and version
 * range, and supplies one viewer factory. That factory's createViewer turns a selection of exactly
 * one non-folder document into a DocumentHistoryViewer. The plugin and the factory share the same
 * help text, and the factory marks itself pro-only with info precedence.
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
     * HTML fragment whose <br> tags split paragraphs when shown; the same string backs the help of
     * both the plugin and the viewer factory.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a " +
            "document.<br><br>The exact information displayed is flexible, but is made up of entries each of which " +
            "will always include the time and user responsible for the edit. If documents are referenced by the entry " +
            "their names are displayed as hyperlinks. If option values were stored they are recreated in an options " +
            "panel, which can be displayed by clicking the \"Display Options\" button<br><br>Saving of history can be " +
            "disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" " +
            "then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Paired with the minimum above: the minimum string carries major version 4 plus a finer
     * component, while this maximum caps only the major version.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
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
                        return HELP_TEXT;
                    }

                    @Override
                    public boolean isProOnly() {
                        return true;
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Accepts exactly one document (minimum 1, maximum 1) of any
                        // PluginDocument type, so folder documents also match here and are
                        // filtered out in createViewer.
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Returning null yields no viewer; this repeats the one-document limit so
                        // an empty or multiple selection never reaches the constructor.
                        if (annotatedDocuments.length != 1) {
                            return null;
                        }
                        // Folder view documents pass the signature but get no history viewer;
                        // isAssignableFrom also excludes every subclass of FolderViewDocument.
                        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                            return null;
                        }
                        return new DocumentHistoryViewer(annotatedDocuments);
                    }
                }
        };
    }
}
