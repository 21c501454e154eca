/*
 * Sorts a two-document selection into a circular vector and a linear insert, and rejects
 * selections where both or neither are circular. The constructor works in a fixed order: it finds
 * whether the first document is circular, uses that flag to pick the insert, validates the insert
 * (sites first, then a single cut), and only then picks the vector. The firstIsCircular field is
 * the shared state that both private lookups index by.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class InsertDocumentPair {

    private final NucleotideSequenceDocument vectorDocument;
    private final NucleotideSequenceDocument insertDocument;
    /**
     * Must be assigned before either private getter runs, because both choose their array index
     * from it.
     */
    private final boolean firstIsCircular;

    InsertDocumentPair(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        firstIsCircular = isFirstCircular(documents);
        insertDocument = getInsertDocument(documents);
        InsertValidator validator = new InsertValidator(insertDocument);
        validator.checkSites();
        validator.checkSingleCut();
        // The vector is looked up only after the insert passes both checks, so a failing check
        // throws before the vector is read.
        vectorDocument = getVectorDocument(documents);
    }

    NucleotideSequenceDocument getInsertDocument() {
        return insertDocument;
    }

    NucleotideSequenceDocument getVectorDocument() {
        return vectorDocument;
    }

    private boolean isFirstCircular(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Only elements 0 and 1 are read; any further documents in the array are ignored.
        NucleotideSequenceDocument firstDocument = (NucleotideSequenceDocument) documents[0].getDocumentOrNull();
        NucleotideSequenceDocument secondDocument = (NucleotideSequenceDocument) documents[1].getDocumentOrNull();
        return checkCircularity(firstDocument.isCircular(), secondDocument.isCircular());
    }

    /**
     * Once validation guarantees exactly one circular document, the first flag alone says which
     * index holds the vector: first circular and second linear gives true, so the vector is index
     * 0 and the insert is index 1.
     */
    private boolean checkCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        validateCircularity(firstCircular, secondCircular);
        return firstCircular;
    }

    private void validateCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        if (firstCircular && secondCircular) {
            throw CantDoInsertException.BOTH_CIRCULAR;
        }
        if (!firstCircular && !secondCircular) {
            throw CantDoInsertException.NEITHER_CIRCULAR;
        }
    }

    private NucleotideSequenceDocument getInsertDocument(AnnotatedPluginDocument[] documents) {
        return (NucleotideSequenceDocument) documents[firstIsCircular ? 1 : 0].getDocument();
    }

    private NucleotideSequenceDocument getVectorDocument(AnnotatedPluginDocument[] documents) {
        return (NucleotideSequenceDocument) documents[firstIsCircular ? 0 : 1].getDocument();
    }

}
