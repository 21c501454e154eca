/*
 * Registers a plugin whose viewer factory shows the viewer only when exactly one
 * IdentifyOrganismDocument is selected, and wraps that document in IdentifyOrganismViewer.
 * getDocumentOperations always offers the classify operation, and offers two more only when a
 * static check in another package returns true.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.ArrayList;
import java.util.List;

public class IdentifyOrganismPlugin extends GeneiousPlugin {
    public static final boolean enabled = true;
    /**
     * Help text explaining the two numbers in a "Loci Matched" entry.
     */
    public static final String LOCI_MATCHED_HELP = "When identifying using multiple loci, the 'Loci Matched' column of the results may list for example '1 of 2/3 matched'. In this case, the 2 refers to the number of query sequences that could have potentially matched and the 3 refers to the number of database sequences that could have potentially matched.";
    public static final String VIEWING_HELP = "When viewing the results for a single query sequence, double click a row from the table to display the pairwise alignment for that result (as long as the option to save pairwise alignments was checked in the operation options).";


    public String getName() {
        return "Sequence Classifier Viewer";
    }

    public String getDescription() {
        return "Classifies one or more sequences by comparing to a known database";
    }

    public String getHelp() {
        return "Classifies one or more sequences by comparing to a known database";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * Together with the minimum, this limits the plugin to API 4, from 4.912 upward.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new IdentifyOrganismViewerFactory()};
    }

    public String getAuthors() {
        return "Jordan Smith (Example Plant Health Agency) and Example Labs";
    }


        // a document viewer to view the results of running the Identify Organism operation
        public static class IdentifyOrganismViewerFactory extends DocumentViewerFactory {
            public String getName() {
                return "Classify Sequences Results";
            }
    
            public String getDescription() {
                // The description comes from the options help text, and getHelp reuses it.
                return IdentifyOrganismOptions.getHelpText();
    
            }
    
            public String getHelp() {
                return getDescription();
            }
    
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // A minimum and maximum of 1 mean the viewer is offered only for exactly one such
                // document, which createViewer depends on.
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(IdentifyOrganismDocument.class, 1, 1)};
            }
    
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                // Index 0 is safe because the selection signature requires exactly one document.
                return new IdentifyOrganismViewer(annotatedDocuments[0]);
            }
        }
    
    
        public DocumentOperation[] getDocumentOperations() {
            List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
            ops.add(new IdentifyOrganismOperation());
            // The two extra operations are added only when this check returns true; otherwise the
            // list holds just the classify operation.
            if (com.nordedex.geneious.common.f.d()) {
                ops.add(new MetaDataImportingOperation());
                ops.add(new GreenGenesDuplicateRemover());
            }
            // The list is converted to an array sized to the operations actually added.
            return ops.toArray(new DocumentOperation[ops.size()]);
        }




}
