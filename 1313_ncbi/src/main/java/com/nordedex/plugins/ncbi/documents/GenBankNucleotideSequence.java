/*
 * Marks a GenBank sequence document as a nucleotide sequence by adding the
 * NucleotideSequenceDocument interface, while every behaviour is inherited from
 * GenBankSequenceDocument.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

public class GenBankNucleotideSequence extends GenBankSequenceDocument implements NucleotideSequenceDocument {

    /**
     * Leaves description, sequence and creation date unset.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public GenBankNucleotideSequence() {
    }

    public GenBankNucleotideSequence(String description, CharSequence sequence, Date creationDate) {
        super(description, sequence, creationDate);
    }

}
