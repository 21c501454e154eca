/*
 * Screens a document selection before a lengths viewer is built. Alignments that are not contigs
 * and molecular structures make it return null, and any other selection goes to the subclass hook
 * createLengthsViewer. The strings supply the viewer's name, description and help text.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public abstract class SequenceLengthsGraphViewerFactory extends DocumentViewerFactory {

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. " +
                "The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences.";
    }

    public String getName() {
        return "Lengths Graph";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * One excluded document anywhere makes the whole selection get no viewer, while an empty array
     * passes straight to the hook.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // Non-contig alignments and molecular structures are not supported
        for(AnnotatedPluginDocument apd : annotatedPluginDocuments) {
            if(DocumentType.isAlignment(apd)) {
                // The cast is reached only after isAlignment returned true for this document.
                if(!((SequenceAlignmentDocument)apd.getDocumentOrCrash()).isContig()) {
                    return null;
                }
            } else if(MolecularStructureDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                return null;
            }
        }

        return createLengthsViewer(annotatedPluginDocuments);
    }

    /**
     * Receives only selections that passed the checks in createViewer.
     */
    protected abstract DocumentViewer createLengthsViewer(AnnotatedPluginDocument[] annotatedPluginDocuments);
}
