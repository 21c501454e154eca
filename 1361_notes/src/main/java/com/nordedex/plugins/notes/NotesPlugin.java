/*
 * Registers a plugin that supplies one document viewer factory, whose viewers show and edit the
 * properties and meta-data of selected documents. The factory accepts any selection of one or more
 * plugin documents and ranks its view as information. It also supplies HTML help text and builds a
 * NotesViewer for each selection, telling it whether every selected document is in the local
 * repository.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class NotesPlugin extends NordedexGeneiousPlugin {

    /**
     * @return the name of this plugin.
     */
    public String getName() {
        return "Meta-Data";
    }

    /**
     * @return a brief description of what this plugin does.
     */
    public String getDescription() {
        return "Allows you to add meta-data to your documents.";
    }

    /**
     * @return the version of this plugin.
     */
    public String getVersion() {
        return "2025.2.2";
    }

   /**
    * Together with getMinimumApiVersion, this declares the range of host API versions the plugin
    * states it supports.
    */
   public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {

            // INFO precedence places this viewer among the information views that the host offers
            // for a selection.
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.INFO;
            }

            public String getName() {
                return "Properties";
            }

            public String getDescription() {
                return "Allows you to edit the properties of a document and add meta-data to it.";
            }

            public String getHelp() {
                // The help text is HTML, with br line breaks and h3 headings, and it describes
                // editing fields, adding, saving, deleting and custom meta-data types.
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
                return false;
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Matches from one up to Integer.MAX_VALUE documents of any PluginDocument type,
                // so any non-empty selection qualifies.
                return new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
                };
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
                // Starts true and is cleared by any one document outside the local repository, so
                // a mixed selection counts as not local; the loop keeps going after the first
                // miss, but the result does not change.
                boolean fromLocalRepository = true;
                for(AnnotatedPluginDocument document : docList){
                    if(!document.isInLocalRepository()){
                        fromLocalRepository = false;
                    }
                }
                return new NotesViewer(docList, fromLocalRepository);
            }
        }
            };
    }

}
