package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class ReferencedSequenceUtils {

    private ReferencedSequenceUtils() {
    }
    /**
     * Build a geneious URN for the provided reference detail.
     * @param sad parent of the ReferencedSequence
     * @param indexInSequenceList index appended to the parent's URN when there is no referenced document
     * @param referencedDocument may be null; or the referenced document
     * @return geneious URN
     */

    public static String buildUrn(AnnotatedPluginDocument sad, int indexInSequenceList, AnnotatedPluginDocument /* nullable */ referencedDocument) {
        // Prefers the referenced document's URN; otherwise builds one from the parent's URN and
        // row index, for example parent URN plus ":3" for row 3.
        return "geneious|" + (referencedDocument == null ? sad.getURN() + ":" + indexInSequenceList : referencedDocument.getURN());
    }

    public static SequenceDocument getSequenceResolved(SequenceAlignmentDocument sad,
                                                       SequenceDocument.Alphabet alphabet, int rowIndex) {
        // Falls back to the alignment's own row when there is no reference or it cannot be
        // resolved.
        SequenceDocument sequence = sad.getSequence(rowIndex);
        // if it's a shallow alignment, we need special steps
        try {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = sad.getReferencedSequence(rowIndex);
            if (referencedSequence != null) {
                sequence = referencedSequence.getSequenceDocument(alphabet);
            }
        } catch (DocumentOperationException e) {
            // keep the alignment's own sequence
        }
        return sequence;
    }

    public static AnnotatedPluginDocument getReferencedDocument(SequenceAlignmentDocument sad, int rowIndex) {
        // we don't want to nest references or handle IndexInSequenceListDocument
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = sad.getReferencedSequence(rowIndex);
        // Only plain references are returned; one pointing into a sequence list (index other than
        // -1) is treated as none.
        if (referencedSequence != null && referencedSequence.getIndexInSequenceListDocument() == -1) {
            // no sequence list reference
        } else {
            referencedSequence = null;
        }
        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }
}
