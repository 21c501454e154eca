/*
 * Decides whether a sequence lengths graph viewer can be offered for the selected documents,
 * leaving the alphabet and the building of the viewer to subclasses. createViewer first rejects
 * the whole selection if it holds a non-contig alignment or a molecular structure document. It
 * then counts the sequences matching getAlphabet() and hands the documents to createSequenceViewer
 * only when that count is not below GuiUtils.l().
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GuiUtils;

import java.util.Arrays;

public abstract class SequenceLengthsGraphViewerFactory extends DocumentViewerFactory {

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. " +
               "The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of " +
               "this length.";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences.";
    }

    public String getName() {
        return "Lengths Graph";
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Returns null when no viewer should be shown. A single unsuitable document among the
     * selection is enough to reject all of them.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentType.isAlignment(document)) {
                // Contig alignments pass this check. Other alignments stop the loop at once.
                if (!((SequenceAlignmentDocument) document.getDocumentOrCrash()).isContig()) {
                    return null;
                }
            } else if (MolecularStructureDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return null;
            }
        }

        // Only sequences of the subclass's alphabet are counted, so the same selection can pass
        // for one subclass and fail for another.
        int numSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), getAlphabet());
        if (numSequences < GuiUtils.l()) {
            return null;
        }

        // Reached only after both filters pass, which createSequenceViewer relies on.
        return createSequenceViewer(documents);
    }

    protected abstract SequenceDocument.Alphabet getAlphabet();

    /**
     * The subclass may assume documents have already been filtered
     *
     * @param documents The documents to view
     * @return The viewer
     */
    protected abstract DocumentViewer createSequenceViewer(AnnotatedPluginDocument[] documents);
}
