package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Splits a two-document selection into the linear insert and the circular vector; exactly one of
 * the two must be circular.
 */
class InsertVectorPair {

    private final NucleotideSequenceDocument vectorDocument;
    private final NucleotideSequenceDocument insertDocument;
    private final boolean firstIsCircular;

    InsertVectorPair(AnnotatedPluginDocument[] input) throws DocumentOperationException {
        // Circularity is checked first so that a both-circular or neither-circular pair fails
        // before the insert is picked or its sites are validated.
        this.firstIsCircular = isFirstCircular(input);
        // The insert is the non-circular document: index 1 when the first is circular, otherwise
        // index 0.
        insertDocument = (NucleotideSequenceDocument) input[firstIsCircular ? 1 : 0].getDocument();
        RestrictionSiteCheck restrictionSiteCheck = new RestrictionSiteCheck(insertDocument);
        restrictionSiteCheck.validateSites();
        restrictionSiteCheck.checkSingleCutEnzymes();
        vectorDocument = (NucleotideSequenceDocument)input[firstIsCircular ? 0 : 1].getDocument();
    }

    NucleotideSequenceDocument getInsert() {
        return insertDocument;
    }

    NucleotideSequenceDocument getVector() {
        return vectorDocument;
    }

    private boolean isFirstCircular(AnnotatedPluginDocument[] input) throws DocumentOperationException {
        // Assumes at least two inputs, both nucleotide sequences.
        NucleotideSequenceDocument firstDocument = (NucleotideSequenceDocument) input[0].getDocumentOrNull();
        NucleotideSequenceDocument secondDocument = (NucleotideSequenceDocument) input[1].getDocumentOrNull();
        return checkCircularity(firstDocument.isCircular(), secondDocument.isCircular());
    }

    private boolean checkCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        validateCircularity(firstCircular, secondCircular);
        return firstCircular;
    }

    /**
     * Throws on both circular or neither circular, so a returned value always means exactly one is
     * circular.
     */
    private void validateCircularity(boolean firstCircular, boolean secondCircular) throws CantDoInsertException {
        if (firstCircular && secondCircular) {
            throw CantDoInsertException.BOTH_CIRCULAR;
        }
        if (!firstCircular && !secondCircular) {
            throw CantDoInsertException.NEITHER_CIRCULAR;
        }
    }
}
