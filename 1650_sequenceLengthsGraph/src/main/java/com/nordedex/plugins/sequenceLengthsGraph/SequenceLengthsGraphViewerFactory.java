/*
 * Decides whether the sequence lengths graph can be shown for a selection, and supplies its help
 * text, description and name. The checks in createViewer pass every document that is neither a
 * non-contig alignment nor a molecular structure; building the viewer is left to subclasses
 * through createDocumentViewer.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public abstract class SequenceLengthsGraphViewerFactory extends DocumentViewerFactory
{
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }
    
    public String getDescription()
    {
        return "Displays lengths of selected sequences.";
    }

    public String getName() {
        return "Lengths Graph";
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * One non-contig alignment or one molecular structure anywhere in the selection returns null
     * for the whole selection, even if the other documents are sequences.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] sequences) {
        for(AnnotatedPluginDocument document : sequences) {
            if (DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument seqDocument = (SequenceAlignmentDocument) document.getDocumentOrCrash();
                if(!seqDocument.isContig()) {
                    return null;
                }
            } else if (MolecularStructureDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return null;
            }
        }
        // Reached only when no document was rejected, so subclasses receive only sequences,
        // sequence lists and contigs.
        return createDocumentViewer(sequences);
    }

    protected abstract DocumentViewer createDocumentViewer(AnnotatedPluginDocument[] sequences);
}
