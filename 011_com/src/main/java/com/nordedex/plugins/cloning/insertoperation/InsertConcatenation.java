/*
 * Wraps a vector sequence and an insert sequence as annotated documents, vector first, and joins
 * them into one circular sequence document.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class InsertConcatenation{

    /**
     * The wrappers are built once in the constructor, so each concatenate call passes the same two
     * documents in vector, insert order.
     */
    private AnnotatedPluginDocument[] documents;

    InsertConcatenation(SequenceDocument vector, SequenceDocument insert){
        documents = toPluginDocuments(vector, insert);
    }

    AnnotatedPluginDocument concatenate() throws DocumentOperationException {
        // The overlap length of 1 and the circular flag are passed unchanged to
        // SequenceConcatenationUtilities.concatenateSequences.
        int overlapLength = 1;
        boolean concatenateCircular = true;
        return DocumentUtilities.createAnnotatedPluginDocument(
                SequenceConcatenationUtilities.concatenateSequences(documents, concatenateCircular, overlapLength));
    }

    private AnnotatedPluginDocument[] toPluginDocuments(SequenceDocument vector, SequenceDocument insert) {
        return new AnnotatedPluginDocument[]{
                DocumentUtilities.createAnnotatedPluginDocument(vector),
                DocumentUtilities.createAnnotatedPluginDocument(insert)
        };
    }

}
