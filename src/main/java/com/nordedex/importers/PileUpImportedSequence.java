/*
 * Alignment document that holds parsed sequences together with a format label and the raw
 * alignment text, passing them all unchanged to AlignmentDocumentContainingSequences.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.implementations.AlignmentDocumentContainingSequences;

import java.util.Date;
import java.util.List;

/**
 * An alignment + raw text of pileup for roundtripping.
 */
public class PileUpImportedSequence extends AlignmentDocumentContainingSequences {

    public PileUpImportedSequence() {
    }

    public PileUpImportedSequence(List sequences, String name, Date creationDate, String originalAlignmentFileName, String originalAlignmentText, int flags) {
        super(sequences, name, creationDate, originalAlignmentFileName, originalAlignmentText, flags);
    }
}
