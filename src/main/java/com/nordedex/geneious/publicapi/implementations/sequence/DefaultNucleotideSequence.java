/*
 * Nucleotide sequence document with no state of its own, and the base of
 * DefaultNucleotideGraphSequence. Each constructor forwards to DefaultSequenceDocument, and the
 * shorter forms fill the missing description, creation date and URN with null.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

import jebl.evolution.sequences.Sequence;

public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequenceDocument {

    public DefaultNucleotideSequence() {}

    public DefaultNucleotideSequence(String name, CharSequence charSequence) {
        // Both shorter constructors end in the five-argument one, so name and sequence alone yield
        // a null description, date and URN.
        this(name, null, charSequence, null);
    }

    public DefaultNucleotideSequence(String name, String description, CharSequence charSequence, Date creationDate) {
        this(name, description, charSequence, creationDate, null);
    }

    public DefaultNucleotideSequence(String name, String description, CharSequence charSequence, Date creationDate, URN urn) {
        super(name, description, charSequence, creationDate, urn);
    }

    public DefaultNucleotideSequence(NucleotideSequenceDocument sequence, Date creationDate) {
        super(sequence, creationDate);
    }

    public DefaultNucleotideSequence(Sequence jeblSequence) {
        super(jeblSequence);
    }
}
