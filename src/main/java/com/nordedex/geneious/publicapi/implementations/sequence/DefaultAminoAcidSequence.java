/*
 * Amino acid sequence document that adds no state of its own; each constructor passes its
 * arguments to DefaultSequenceDocument, and the shorter ones supply null for the missing
 * description, creation date and URN.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

import java.util.Date;

import jebl.evolution.sequences.Sequence;

public class DefaultAminoAcidSequence extends DefaultSequenceDocument implements AminoAcidSequenceDocument {

    public DefaultAminoAcidSequence() {}

    public DefaultAminoAcidSequence(String name, CharSequence charSequence) {
        // Chains through the four-argument constructor, so the five-argument superclass call
        // receives a null description, date and URN.
        this(name, null, charSequence, null);
    }

    public DefaultAminoAcidSequence(String name, String description, CharSequence charSequence, Date creationDate) {
        this(name, description, charSequence, creationDate, null);
    }

    public DefaultAminoAcidSequence(String name, String description, CharSequence charSequence, Date creationDate, URN urn) {
        super(name, description, charSequence, creationDate, urn);
    }

    public DefaultAminoAcidSequence(AminoAcidSequenceDocument sequence, Date creationDate) {
        super(sequence, creationDate);
    }

    public DefaultAminoAcidSequence(Sequence jeblSequence) {
        super(jeblSequence);
    }
}
