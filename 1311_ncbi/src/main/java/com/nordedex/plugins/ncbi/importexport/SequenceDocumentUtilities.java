/*
 * SequenceDocumentUtilities gathers stateless helpers used when turning alignment rows into
 * exported records. One builds a source identifier from a document's URN, another picks the
 * sequence to export for a row, and the third finds the standalone document a row points to. The
 * two alignment helpers fall back to the row's own sequence or to null instead of failing when a
 * row has no usable reference.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

public class SequenceDocumentUtilities {
    private SequenceDocumentUtilities(){
        //private constructor
    }
    /**
     * When linkedDoc is present its URN alone is used. Otherwise the container's URN and the row
     * index are combined; a container with URN U and index 3 gives "geneious|U:3".
     */
    public static String buildSourceId(AnnotatedPluginDocument containerDoc, int index, AnnotatedPluginDocument linkedDoc){
        final String sPrefix = "geneious|";
        final String sequenceURI = sPrefix + (linkedDoc == null ? containerDoc.getURN() + ":" + index : linkedDoc.getURN());//build URI here
        return sequenceURI;
    }
    /**
     * The referenced sequence is preferred, in the requested alphabet. The alignment's own row
     * sequence is returned when there is no reference, when the reference does not resolve to a
     * sequence, or when resolving it throws DocumentOperationException.
     */
    public static SequenceDocument getSequenceOrReferenced(SequenceAlignmentDocument alignment, SequenceDocument.Alphabet alphabet, int sequenceIndex) {
        SequenceDocument slSequence = alignment.getSequence(sequenceIndex);

        try {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(sequenceIndex);
            if (referencedSequence == null) {

                return slSequence;
            }
            SequenceDocument sequence = referencedSequence.getSequenceDocument(alphabet);
            if (!DocumentType.isSequence(sequence)) {

                return slSequence;
            }
            return sequence;
        } catch (DocumentOperationException e) {
        }
        return slSequence;
    }
    /**
     * This returns null unless the row references a standalone sequence document. A reference into
     * a sequence list, shown by an index other than -1, or to a document whose class is not a
     * SequenceDocument, also gives null.
     */
    static public AnnotatedPluginDocument getReferencedDocument(SequenceAlignmentDocument alignment, int sequenceIndex) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(sequenceIndex);
        if (referencedSequence == null) {
            return null;
        }
        if (referencedSequence.getIndexInSequenceListDocument() != -1 || !SequenceDocument.class.isAssignableFrom(referencedSequence.getReferencedDocument().getDocumentClass())) {
            return null;
        }
        return referencedSequence.getReferencedDocument();
    }
}
