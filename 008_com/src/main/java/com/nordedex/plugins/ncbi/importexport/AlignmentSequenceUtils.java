package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Methods for dealing with {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument}.
 */
public class AlignmentSequenceUtils {

    private AlignmentSequenceUtils(){
        //not meant to be instantiated
    }

    /**
     * Returns the sequence of the alignment in the given alphabet, falling back to the alignment's own sequence.
     */
    public static SequenceDocument getSequenceForAlphabet(SequenceAlignmentDocument alignmentDoc, SequenceDocument.Alphabet alphabet, int sequenceNumber) {
        // The alignment's own sequence is the fallback whenever there is no referenced sequence or
        // the lookup in the requested alphabet fails.
        SequenceDocument sequenceDocument = alignmentDoc.getSequence(sequenceNumber);
        try {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentDoc.getReferencedSequence(sequenceNumber);
            if(referencedSequence != null) {
                // If the referenced sequence is not null, its result replaces the default even
                // when getSequenceDocument returns null.
                sequenceDocument = referencedSequence.getSequenceDocument(alphabet);
            }
        } catch (DocumentOperationException e) {
            //if we couldn't get the non-DNA sequence, we'll just use the default
        }
        return sequenceDocument;
    }


    /**
     *
     * @param alignmentDoc Alignment to be searched
     * @param documentIndex index of the sequence (in the supplied alignment document) to be found
     * @return the referenced document, or null if there is none or it is part of a sequence list document
     */
    public static AnnotatedPluginDocument getReferencedDocument(SequenceAlignmentDocument alignmentDoc, int documentIndex){
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentDoc.getReferencedSequence(documentIndex);
        //the referenced document may be stored in a sequence list document, in which case it is not returned
        if (referencedSequence == null || (referencedSequence.getIndexInSequenceListDocument() != -1)){
            referencedSequence = null;
        }

        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }
}
