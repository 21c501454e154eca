/*
 * Represents a sequence of a given length that consists only of gaps. Two factories choose a
 * nucleotide or an amino acid subtype. The private constructor means only the nested subclasses,
 * and therefore only the factories, can create instances. Field lookups return null and
 * annotations are empty. URN, creation date, HTML, XML and displayable fields throw
 * UnsupportedOperationException, so an instance cannot be saved or shown as a standalone document.
 */
package com.nordedex.plugins.sequenceConcatenation;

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

abstract class SequenceOfGaps implements SequenceDocument {

    /**
     * Name and description are stored as given; an empty string is allowed.
     */
    static SequenceOfGaps getNucleotideInstance(int length, String name, String description) {
        return new NucleotideSequenceOfGapsDocument(length, name, description);
    }

    static SequenceOfGaps getAminoAcidInstance(int length, String name, String description) {
        return new AminoAcidSequenceOfGapsDocument(length, name, description);
    }

    /**
     * Being private limits subclassing to the nested classes below.
     */
    private SequenceOfGaps(int length, String name, String description) {
        this.length = length;
        this.name = name;
        this.description = description;
    }

    private final int length;
    private final String name;
    private final String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * Rebuilt on each call; the residue string is empty, so every position comes from the gap
     * padding sized by length.
     */
    public SequenceCharSequence getCharSequence() {
        return SequenceCharSequence.withTerminalGaps(0, "", length);
    }

    public int getSequenceLength() {
        return length;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // A new empty list each call, so callers may change it without affecting other calls.
        return new ArrayList<SequenceAnnotation>();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Returns null for every field code, even though getName returns the stored name.
     */
    public Object getFieldValue(String fieldCode) {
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

    public void fromXML(Element rootElement) throws XMLSerializationException {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Adds only the nucleotide interface, so type checks see the gaps as a nucleotide sequence.
     */
    private static final class NucleotideSequenceOfGapsDocument extends SequenceOfGaps implements NucleotideSequenceDocument {

        NucleotideSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }

    /**
     * Adds only the amino acid interface, for protein partitions.
     */
    private static final class AminoAcidSequenceOfGapsDocument extends SequenceOfGaps implements AminoAcidSequenceDocument {

        AminoAcidSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }
}
