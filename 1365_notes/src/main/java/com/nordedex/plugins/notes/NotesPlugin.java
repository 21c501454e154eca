/*
 * Registers a plugin that adds one document viewer for editing document properties and attaching
 * meta-data. The plugin reports its name, description, version and the API version range it
 * accepts. Its single viewer factory matches any selection of one or more documents and ranks the
 * view at info precedence. It also supplies HTML help text, and builds a NotesViewer that is told
 * whether every selected document is in the local repository.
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

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    /**
     * The upper bound is given as a whole number, while the lower bound below is given as a dotted
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Exactly one factory is returned, so this plugin contributes a single Properties view.
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {

                    public ViewPrecedence getPrecedence() {
                        return DocumentViewerFactory.ViewPrecedence.INFO;
                    }

                    public String getName() {
                        return "Properties";
                    }

                    public String getDescription() {
                        return "Allows you to edit the properties of a document and add meta-data to it.";
                    }

                    public String getHelp() {
                        // The help is an HTML fragment: sections start with h3 headings and
                        // paragraphs are split with double br tags, so the pieces are appended in
                        // display order.
                        StringBuilder html = new StringBuilder();
                        html.append("The Properties view is available for any selection of documents. It allows you to " +
                                "view and modify fields such as Description and add structured meta-data.<br><br>");
                        html.append("<h3>Editing Fields</h3>");
                        html.append("Simply click on the value of a field to edit it. If several documents " +
                                "are selected, the new value will be saved on all of the documents.");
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

                    @Override
                    public boolean loadInternalPluginDocuments() {
                        return false;
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Minimum 1 and maximum Integer.MAX_VALUE on the base PluginDocument class
                        // means any document type in any non-empty selection matches, so an empty
                        // selection never reaches createViewer.
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(
                                        PluginDocument.class,
                                        1,
                                        Integer.MAX_VALUE)
                        };
                    }

                    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
                        // The flag starts true and is cleared by any document outside the local
                        // repository; for example, with three documents where only the second is
                        // remote, it ends false. The loop keeps going after a false result, which
                        // does not change the outcome.
                        boolean allInLocalRepository = true;
                        for (AnnotatedPluginDocument document : docList) {
                            if (!document.isInLocalRepository()) {
                                allInLocalRepository = false;
                            }
                        }
                        // The viewer receives the same array that was passed in, not a copy,
                        // together with the combined local-repository flag.
                        return new NotesViewer(docList, allInLocalRepository);
                    }
                }
        };
    }

}
