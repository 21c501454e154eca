/*
 * Splits a two-document selection into a vector and an insert by circularity. Exactly one of the
 * first two documents must be circular, and that one is taken as the vector. The constructor
 * checks this first and then runs a restriction analysis on the insert, so a constructed pair
 * always holds one circular and one linear sequence.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import jebl.evolution.sequences.SequenceType;

class InsertVectorPair {

    private final AnnotatedPluginDocument firstIsVector;
    private final AnnotatedPluginDocument insert;
    private final boolean vector;

    /**
     * Only indexes 0 and 1 are read, so the array needs at least two entries; any further entries
     * are ignored.
     */
    InsertVectorPair(AnnotatedPluginDocument[] allDocuments) throws DocumentOperationException {
        vector = determineCircular(allDocuments);
        // When the first document is circular (vector is true), the insert is index 1 and the
        // vector is index 0; otherwise the two are swapped.
        insert = allDocuments[vector ? 1 : 0];
        // The linear insert is validated before the vector field is set, and a failure here aborts
        // construction.
        new RestrictionAnalyzer((SequenceDocument) insert.getDocument()).validate();
        firstIsVector = allDocuments[vector ? 0 : 1];
    }

    boolean isFirstVector() {
        return vector;
    }

    AnnotatedPluginDocument getInsert() {
        return insert;
    }

    AnnotatedPluginDocument getVector() {
        return firstIsVector;
    }
    /**
     * Index 0 when the first document is the vector and 1 otherwise, matching the position chosen
     * in the constructor.
     */
    SequenceSelection.SequenceIndex getVectorIndex() {
        return new SequenceSelection.SequenceIndex(isFirstVector() ? 0 : 1, SequenceType.NUCLEOTIDE,
                SequenceSelection.SequenceDocumentType.Sequence);
    }

	private boolean determineCircular(
            AnnotatedPluginDocument[] allDocuments
    ) throws DocumentOperationException {
        SequenceDocument first = (SequenceDocument) allDocuments[0].getDocumentOrNull();
        SequenceDocument second = (SequenceDocument) allDocuments[1].getDocumentOrNull();
        // Returns whether the first document is circular. The check throws when both or neither
        // are circular, so false means only the second one is circular.
        return checkCircularity(first.isCircular(), second.isCircular());
    }
    
    private boolean checkCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        validateCircularity(firstCircular, secondCircular);
        return firstCircular;
    }

    private void validateCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        if(firstCircular && secondCircular) {
            throw CantDoInsertException.BOTH_CIRCULAR;
        } else if (!firstCircular && !secondCircular){
            throw CantDoInsertException.NEITHER_CIRCULAR;
        }
    }
}
