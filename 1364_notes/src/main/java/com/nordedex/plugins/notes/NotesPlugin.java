/*
 * Registers one document viewer factory, named Notes, which accepts any selection of one or more
 * documents and opens a NotesViewer on it at the lowest view precedence. The factory also supplies
 * the HTML help text and decides editability: the viewer is editable only when every selected
 * document is in the local repository.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class NotesPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Notes";
    }

    public String getDescription() {
        return "Allows you to add notes to your documents.";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Together with getMaximumApiVersion, this states the range of host API versions the plugin
     * declares; the maximum is returned as an int and the minimum as a string.
     */
    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {
                    // The lowest precedence lets viewers with a higher precedence for the same
                    // selection come first.
                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.LOWEST;
                    }

                    public String getName() {
                        return "Notes";
                    }

                    public String getDescription() {
                        return "Allows you to add custom notes to any document.";
                    }

                    public String getHelp() {
                        // Builds HTML: breaks separates paragraphs and h3 headings start sections.
                        StringBuilder helpText = new StringBuilder();
                        String breaks = "<br><br>";
                        helpText.append("The notes view is available for any selection of documents. It allows you to add, ");
                        helpText.append("edit and view custom notes on documents.").append(breaks);
                        helpText.append("Notes can contain anything from a quick text note to highly structured field-based ");
                        helpText.append("data such as dates and decimals. Any data attached to documents using notes can be ");
                        helpText.append("searched, sorted and filtered on.").append(breaks);
                        helpText.append("<h3>Adding notes</h3>");
                        helpText.append("To add a note, click \"Add Custom note\" above the Note viewer and choose a note type from ");
                        helpText.append("the popup menu. Note types describe the structure of the information in a note. ");
                        helpText.append("After choosing a note type, it will be added to the note viewer with empty values. ");
                        helpText.append("When you have entered some values, click the \"Save\" button to save the note to your ");
                        helpText.append("document. Existing notes can be edited in the same way as the values are entered.");
                        helpText.append("To delete an existing note, click the small red cross above the note.").append(breaks);
                        helpText.append("<h3>Custom notes</h3>");
                        helpText.append("You can add your own note types by clicking \"Add Custom note\" and selecting \"Edit ");
                        helpText.append("note types...\".");
                        return helpText.toString();
                    }

                    public boolean loadInternalPluginDocuments() {
                        return false;
                    }

                    // A single signature accepting from one up to Integer.MAX_VALUE documents of
                    // type PluginDocument, so any non-empty selection of such documents qualifies.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // One document outside the local repository makes the whole viewer
                        // read-only. Example: two local documents and one remote give editable
                        // false. An empty array leaves it true, although the signature requires at
                        // least one document.
                        boolean editable = true;
                        for (AnnotatedPluginDocument document : annotatedDocuments) {
                            if (!document.isInLocalRepository()) {
                                editable = false;
                            }
                        }
    
                        return new NotesViewer(annotatedDocuments, editable);
                    }
                }
        };
    }
}
