/*
 * Marks a GenBank sequence document as an amino acid sequence by adding the
 * AminoAcidSequenceDocument interface, while every behaviour is inherited from
 * GenBankSequenceDocument.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

import java.util.Date;

public class GenBankAminoAcidSequence extends GenBankSequenceDocument implements AminoAcidSequenceDocument {

    /**
     * Leaves description, sequence and creation date unset.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public GenBankAminoAcidSequence() {
    }

    public GenBankAminoAcidSequence(String description, CharSequence sequence, Date creationDate) {
        super(description, sequence, creationDate);
    }

}
