/*
 * Registers a plugin whose only contribution is one document viewer factory, named "Properties",
 * which builds a NotesViewer for the selected documents. The factory accepts any selection of one
 * or more plugin documents and supplies HTML help text. The viewer is editable only when every
 * selected document is in the local repository.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Provides the ability to add and remove notes to/from documents, and presents notes to the user in the notes pane.
 */
public class NotesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Meta-Data";
    }

    public String getDescription() {
        return "Allows you to add meta-data to your documents.";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A one-element array: the anonymous factory below is the only viewer this plugin
        // provides.
        return new DocumentViewerFactory[] {
            new DocumentViewerFactory() {
                public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                    return DocumentViewerFactory.ViewPrecedence.INFO;
                }

                public String getName() {
                    return "Properties";
                }

                public String getDescription() {
                    return "Allows you to edit the properties of a document and add meta-data to it.";
                }

                public String getHelp() {
                    // The help is an HTML fragment, with sections headed by h3 tags and paragraphs
                    // split by <br><br>. The pieces are appended with no separator, so a piece
                    // whose sentence continues in the next append must end with its own space, as
                    // "field-based " does before "data".
                    StringBuilder help = new StringBuilder();
                    help.append("The Properties view is available for any selection of documents. It allows you to view and modify fields such as Description and add structured meta-data.<br><br>");
                    help.append("<h3>Editing Fields</h3>");
                    help.append("Simply click on the value of a field to edit it. If several documents are selected, the new value will be saved on all of the documents.");
                    help.append("<h3>Meta-data</h3>");
                    help.append("Meta-data can contain anything from a quick text note to highly structured field-based ");
                    help.append("data such as dates and decimals. Any meta-data attached to documents can be ");
                    help.append("searched, sorted and filtered on in the document table.<br><br>");
                    help.append("<h3>Adding meta-data</h3>");
                    help.append("To add meta-data, click \"Add Meta-Data\" above the Properties viewer and choose a meta-data type from ");
                    help.append("the popup menu. Meta-data types describe the structure of the information. ");
                    help.append("After choosing a type, it will be added with empty values. ");
                    help.append("When you have entered some values, click the \"Save\" button to save the meta-data to your ");
                    help.append("document. Existing meta-data can be edited in the same way as the values are entered. ");
                    help.append("To delete existing meta-data, click the small red cross above it.<br><br>");
                    help.append("<h3>Custom meta-data</h3>");
                    help.append("You can add your own meta-data types by clicking \"Add Meta-Data\" and selecting \"Edit ");
                    help.append("meta-data types...\".");
                    return help.toString();
                }

                public boolean loadInternalPluginDocuments() {
                    // createViewer below reads only isInLocalRepository on the
                    // AnnotatedPluginDocument wrappers and never their PluginDocument contents.
                    return false;
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // A single signature that allows from 1 to Integer.MAX_VALUE documents of
                    // PluginDocument type, so a selection has no practical upper size limit.
                    return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
                    };
                }

                public DocumentViewer createViewer(AnnotatedPluginDocument[] docs) {
                    // Starts true and turns false at the first document outside the local
                    // repository. The loop breaks there because one such document decides the
                    // result. For example, with three documents where the second is not local, the
                    // loop stops after two checks and the result is false. An empty array would
                    // leave it true, but the signature requires at least one document.
                    boolean editable = true;
                    for(AnnotatedPluginDocument doc : docs) {
                        if(!doc.isInLocalRepository()) {
                            editable = false;
                            break;
                        }
                    }

                    // The same flag covers the whole selection, so a mixed selection is shown
                    // read-only.
                    return new NotesViewer(docs, editable);
                }
            }        
        };
    }
}
