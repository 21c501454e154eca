package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

public class DocumentUtils {
    private DocumentUtils() {
    }

    /**
     * Builds an identifier that starts with "geneious|". If a referenced document is given, its
     * URN alone follows. Otherwise the owner's URN and the sequence index follow, joined by ':',
     * so that sequences in the same document stay distinct. With index 2 the result ends in ":2".
     */
    public static String buildUrn(AnnotatedPluginDocument annotatedPluginDocument, int sequenceIndex, AnnotatedPluginDocument referencedDocument) {
        // The suppression is for an IDE inspection and has no effect at run time.
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder builder = new StringBuilder();
        builder.append("geneious").append('|');
        if(referencedDocument == null) {
            builder.append(annotatedPluginDocument.getURN().toString()).append(':').append(sequenceIndex);
        }
        else {
            builder.append(referencedDocument.getURN().toString());
        }
        return builder.toString();
    }

    /**
     * Finds the document for the sequence with index {@code sequenceIndex} in {@code document}.
     * Returns the referenced sequence if one is available and resolves to a sequence, otherwise
     * returns the sequence itself.
     * @param document the alignment document
     * @param alphabet the alphabet to get the referenced sequence with
     * @param sequenceIndex the index of the sequence in the alignment to get an appropriate document for
     * @return the referenced sequence if available, otherwise the sequence in {@code document}.
     */
    public static SequenceDocument resolveSequence(SequenceAlignmentDocument document, SequenceDocument.Alphabet alphabet, int sequenceIndex) {
        SequenceDocument sequenceDocument = document.getSequence(sequenceIndex);
        try {
            // If getting the referenced sequence fails for any reason, the in-document sequence is
            // used. This method therefore never throws DocumentOperationException.
            SequenceAlignmentDocument.ReferencedSequence referenced = document.getReferencedSequence(sequenceIndex);
            if(referenced == null) {
                return sequenceDocument;
            }
            SequenceDocument referencedSequenceDocument = referenced.getSequenceDocument(alphabet);
            // If the reference resolves to something that is not a sequence, the local copy is
            // kept so that the return type still holds.
            if(!DocumentType.isSequence(referencedSequenceDocument)) {
                return sequenceDocument;
            }
            return referencedSequenceDocument;
        } catch (DocumentOperationException e) {
            return sequenceDocument;
        }
    }

    /**
     * Returns the referenced document only when it is a standalone sequence document. A reference
     * into a sequence list has an index other than -1 and gives null, as does a missing reference
     * or one of another class.
     */
    public static AnnotatedPluginDocument getReferencedDocument(SequenceAlignmentDocument document, int sequenceIndex) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = document.getReferencedSequence(sequenceIndex);
        if(referencedSequence == null ||
                referencedSequence.getIndexInSequenceListDocument() != -1 ||
                !SequenceDocument.class.isAssignableFrom(referencedSequence.getReferencedDocument().getDocumentClass())
                ) {

            referencedSequence = null;
        }
        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }

}
