/*
 * Represents a fixed-length sequence made only of gaps. Two static factories return nucleotide or
 * amino acid subclasses, which differ only in the marker interface they implement. The residues
 * come from an empty residue string with terminal gaps covering the stored length. There are no
 * annotations, and the sequence is never circular. Display, identity and XML methods throw
 * UnsupportedOperationException, while getFieldValue returns null for every key.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Represents an immutable sequence of gaps.
 * <p/>
 * Nucleotide and amino acid instances are created by the static factory methods; several of the
 * {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument} methods are not supported.
 */
public abstract class SequenceOfGaps implements SequenceDocument {

    /**
     * All three values are set once by the constructor and never change.
     */
    private final int length;
    private final String name;
    private final String description;

    public static SequenceOfGaps getNucleotideInstance(int length, String name, String description) {
        return new NucleotideSequenceOfGapsDocument(length, name, description);
    }

    public static SequenceOfGaps getAminoAcidInstance(int length, String name, String description) {
        return new AminoAcidSequenceOfGapsDocument(length, name, description);
    }

    /**
     * Private, so instances come only from the nested subclasses via the factories. The length is
     * not validated.
     */
    private SequenceOfGaps(int length, String name, String description) {
        this.length = length;
        this.name = name;
        this.description = description;
    }

    
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public final String getSequenceString() {
        // Rebuilt from the character sequence on every call, so it always has exactly length gap
        // characters.
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        // An empty residue string with terminal gaps for the stored length, so every position is a
        // gap.
        return SequenceCharSequence.withTerminalGaps(0, "", length); 
    }

    public int getSequenceLength() {
        return length;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // A new empty list on each call, so changes a caller makes to it are not kept.
        return new ArrayList<SequenceAnnotation>();
    }

    public boolean isCircular() {
        return false;
    }

    //===========================
    //Methods not supported
    //===========================
    public List<DocumentField> getDisplayableFields() {
        throw new UnsupportedOperationException("not supported");
    }

    public Object getFieldValue(String key) {
        // Returns null for every key rather than throwing, unlike the other unsupported methods.
        return null;
    }

    public URN getURN() {
        throw new UnsupportedOperationException("not supported");
    }

    public Date getCreationDate() {
        throw new UnsupportedOperationException("not supported");
    }

    public String toHTML() {
        throw new UnsupportedOperationException("not supported");
    }

    public Element toXML() {
        throw new UnsupportedOperationException("not supported");
    }

    public void fromXML(Element element)
            throws XMLSerializationException {
        throw new UnsupportedOperationException("not supported");
    }

    //====================================================================
    // DNA or Amino Acid versions
    //====================================================================

    private static final class NucleotideSequenceOfGapsDocument extends SequenceOfGaps implements NucleotideSequenceDocument {
        /**
         * Adds only the nucleotide marker type. All behaviour is inherited.
         */
        NucleotideSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }

    private static final class AminoAcidSequenceOfGapsDocument extends SequenceOfGaps implements AminoAcidSequenceDocument {
        /**
         * Adds only the amino acid marker type. All behaviour is inherited.
         */
        AminoAcidSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }

}
