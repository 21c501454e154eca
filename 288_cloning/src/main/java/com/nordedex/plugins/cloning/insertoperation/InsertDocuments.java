/*
 * Splits a pair of selected documents into vector and insert by topology: exactly one must be
 * circular, and that one is the vector while the linear one is the insert. The constructor settles
 * the order first, then picks the insert and validates it with EnzymeSetFinder before storing the
 * vector, so an invalid insert fails construction.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import jebl.evolution.sequences.SequenceType;

class InsertDocuments {

    private final AnnotatedPluginDocument vector;
    private final AnnotatedPluginDocument insert;
    private final boolean vectorFirst;

    InsertDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        vectorFirst = determineVectorFirst(documents);
        insert = documents[vectorFirst ? 1 : 0];
        new EnzymeSetFinder(((NucleotideSequenceDocument)insert.getDocument())).validate();
        vector = documents[vectorFirst ? 0 : 1];
    }

    boolean isVectorFirst() {
        return vectorFirst;
    }

    AnnotatedPluginDocument getInsert() {
        return insert;
    }

    AnnotatedPluginDocument getVector() {
        return vector;
    }

    /**
     * Gives the vector's position in the selection: 0 when it came first, otherwise 1.
     */
    SequenceSelection.SequenceIndex getVectorSequenceIndex() {
        return new SequenceSelection.SequenceIndex(isVectorFirst() ? 0 : 1, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
    }

    private boolean determineVectorFirst(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Needs at least two documents with their contents loaded; a null from getDocumentOrNull
        // would throw NullPointerException here.
        boolean firstCircular =  ((NucleotideSequenceDocument)documents[0].getDocumentOrNull()).isCircular();
        boolean secondCircular = ((NucleotideSequenceDocument)documents[1].getDocumentOrNull()).isCircular();

        return checkCircularity(firstCircular, secondCircular);
    }

    private boolean checkCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        assertExactlyOneCircular(firstCircular, secondCircular);
        return firstCircular;//If the first one is circular, then therefore by implication the second one is linear
    }

    /**
     * If both are circular or neither is, this throws the matching CantDoInsertException;
     * otherwise it returns normally.
     */
    private void assertExactlyOneCircular(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        if(firstCircular && secondCircular) {
            throw CantDoInsertException.BOTH_CIRCULAR;
        }
        else if(!firstCircular && !secondCircular) {
            throw CantDoInsertException.NEITHER_CIRCULAR;
        }
    }
}
