/*
 * Registers a plugin that contributes one document viewer factory for viewing and editing document
 * properties and meta-data. The factory matches selections of one or more plugin documents,
 * supplies its help page as an HTML string, and builds a NotesViewer for the selection. Before
 * building the viewer it checks whether every selected document is in the local repository and
 * passes that single flag along with the documents. The plugin also declares its supported API
 * range, with the maximum given as an integer and the minimum as a string.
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
        return "Meta-Data";
    }

    public String getDescription() {
        return "Allows you to add meta-data to your documents.";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The returned array holds exactly one anonymous factory, so this plugin contributes a
        // single viewer.
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    @Override
                    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                        return ViewPrecedence.INFO;
                    }

                    public String getName() {
                        return "Properties";
                    }

                    public String getDescription() {
                        return "Allows you to edit the properties of a document and add meta-data to it.";
                    }

                    public String getHelp() {
                        // The help page is assembled from HTML fragments using h3 headings and br
                        // breaks, with no enclosing html element, and is rebuilt on every call.
                        StringBuilder html = new StringBuilder();
                        html.append("The Properties view is available for any selection of documents. It allows you to view and modify fields such as Description and add structured meta-data.<br><br>");
                        html.append("<h3>Editing Fields</h3>");
                        html.append("Simply click on the value of a field to edit it. If several documents are selected, the new value will be saved on all of the documents.");
                        
                        html.append("<h3>Meta-data</h3>");
                        html.append("Meta-data can contain anything from a quick text note to highly structured field-based ");
                        html.append("data such as dates and decimals. Any meta-data attached to documents can be ");
                        html.append("searched, sorted and filtered on in the document table.<br><br>");
                        html.append("<h3>Adding meta-data</h3>");
                        html.append("To add meta-data, click \"Add Meta-Data\" above the Properties viewer and choose a meta-data type from ");
                        html.append("the popup menu. Meta-data types describe the structure of the information. ");
                        html.append("After choosing a type, it will be added with empty values. ");
                        html.append("When you have entered some values, click the \"Save\" button to save the meta-data to your ");
                        html.append("document. Existing meta-data can be edited in the same way as the values are entered. ");
                        html.append("To delete existing meta-data, click the small red cross above it.<br><br>");

                        html.append("<h3>Custom meta-data</h3>");
                        html.append("You can add your own meta-data types by clicking \"Add Meta-Data\" and selecting \"Edit ");
                        html.append("meta-data types...\".");
                        
                        return html.toString();
                    }

                    public boolean loadInternalPluginDocuments() {
                        return false;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // A minimum of 1 means an empty selection never matches, and
                        // Integer.MAX_VALUE as the maximum leaves no practical upper limit on
                        // selection size.
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
                        // The flag starts true and can only be cleared. An empty array would leave
                        // it true, but the selection signature requires at least one document.
                        boolean allInLocalRepository = true;
                        // The loop has no early exit and visits every document. For example, with
                        // three documents where only the second is remote, the flag becomes false
                        // at the second and stays false through the third.
                        for (AnnotatedPluginDocument document : docList) {
                            if (!document.isInLocalRepository()) {
                                allInLocalRepository = false;
                            }
                        }

                        // The viewer gets the same array it was built from, plus one flag covering
                        // the whole selection rather than a value per document.
                        return new NotesViewer(docList, allInLocalRepository);
                    }
                }
        };
    }
}
