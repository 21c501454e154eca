/*
 * Sorts a two-document selection into insert and vector by circularity. Exactly one of the two
 * nucleotide sequences must be circular, or a CantDoInsertException is thrown. The circular
 * document becomes the insert and the linear one the vector. The vector's restriction sites are
 * validated before any field is assigned, so a failed check leaves no object built. Callers then
 * read the roles back through the getters and getSequenceIndex.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import jebl.evolution.sequences.SequenceType;

class InsertDocumentPair {

    private final AnnotatedPluginDocument insertDocument;
    private final AnnotatedPluginDocument vectorDocument;
    private final boolean firstIsCircular;

    /**
     * Only docs[0] and docs[1] are read, and both must hold nucleotide sequences for the casts to
     * succeed.
     */
    InsertDocumentPair(AnnotatedPluginDocument[] docs) throws DocumentOperationException {

        boolean firstCircular = checkCircularity(docs);

        AnnotatedPluginDocument vectorDoc = docs[firstCircular ? 1 : 0];
        RestrictionSiteChecker checker = new RestrictionSiteChecker((NucleotideSequenceDocument)vectorDoc.getDocument());
        checker.validateAll();

        this.insertDocument = docs[firstCircular ? 0 : 1];
        this.vectorDocument = vectorDoc;
        this.firstIsCircular = firstCircular;
    }

    boolean isFirstCircular() {
        return this.firstIsCircular;
    }
    AnnotatedPluginDocument getVectorDocument() {
        return this.vectorDocument;
    }
    AnnotatedPluginDocument getInsertDocument() {
        return this.insertDocument;
    }

    /**
     * Points at the circular (insert) document's place in the selection: index 0 when the first
     * document is circular, otherwise 1.
     */
    SequenceSelection.SequenceIndex getSequenceIndex() {
        return new SequenceSelection.SequenceIndex(isFirstCircular() ? 0 : 1, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
    }

    private boolean checkCircularity(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        NucleotideSequenceDocument firstInsertOrVectorDoc = (NucleotideSequenceDocument) docs[0].getDocumentOrNull();
        NucleotideSequenceDocument secondInsertOrVector = (NucleotideSequenceDocument) docs[1].getDocumentOrNull();
        final boolean isFirstOrInsertCircular = firstInsertOrVectorDoc.isCircular();
        boolean isSecondCircular = secondInsertOrVector.isCircular();
        boolean firstCircular = validateCircularity(isFirstOrInsertCircular, isSecondCircular);
        return firstCircular;
    }

    /**
     * Once the pair is known to be mixed, this returns the first flag unchanged, so true means
     * docs[0] is the circular one.
     */
    private boolean validateCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        throwIfInvalidCircularity(firstCircular, secondCircular);
        return firstCircular;
    }

    /**
     * Two circular or two linear documents are rejected with the shared constant exceptions, and
     * each case gets its own message object.
     */
    private void throwIfInvalidCircularity(boolean firstIsCircular, boolean secondIsCircular) throws CantDoInsertException {
        if(firstIsCircular && secondIsCircular) {
            throw CantDoInsertException.BOTH_CIRCULAR;
        }
        if(!firstIsCircular && !secondIsCircular) {
            throw CantDoInsertException.NEITHER_CIRCULAR;
        }
    }
}
