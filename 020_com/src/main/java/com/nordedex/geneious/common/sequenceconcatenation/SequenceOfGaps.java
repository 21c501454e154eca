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
 * A sequence made only of gaps, used to hold gaps between sequences when concatenating.
 *
 */
public abstract class SequenceOfGaps implements SequenceDocument {

    /**
     * A gap-only sequence of fixed length used as filler. Its identity and serialization methods
     * throw UnsupportedOperationException.
     */
    private final int length;
    private final String name;
    private final String description;

    /**
     * This class in instantiated if you have a series of nucleotides sequences and want to concate them but leave
     * a gap between certain pairs.
     *
     * @param length  the number of gaps desired
     * @param name  the name of the object created
     * @param description  a free text description of the object
     * @return  the completed object
     */
    public static SequenceOfGaps createNucleotide(int length, String name, String description) {
        return new NucleotideSequenceOfGapsDocument(length, name, description);
    }

    /**
     * This class in instantiated if you have a series of amino acid sequences and want to concate them but leave
     * a gap between certain pairs.
     *
     * @param length  char length of object created
     * @param name  the name of the object created
     * @param description  a free text description of the object
     * @return  the completed object
     */
    public static SequenceOfGaps createAminoAcid(int length, String name, String description) {
        return new AminoAcidSequenceOfGapsDocument(length, name, description);
    }

    /**
     * The constructor is private, so only the two nested kinds exist, and they are made only
     * through the factories.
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
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        // The characters are produced again on each call, never stored.
        return SequenceCharSequence.withOnlyGaps(length);
    }

    public int getSequenceLength() {
        return length;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return new ArrayList<SequenceAnnotation>();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        // Returns null, not an empty list. Callers must check for null.
        return null;
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    /**
     * It has no URN or creation date, so it cannot be stored or referenced like a real document.
     */
    public URN getURN() {
        throw new UnsupportedOperationException("not supported");
    }

    public Date getCreationDate() {
        throw new UnsupportedOperationException("not supported");
    }

    public String toHTML() {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * It cannot be serialized, so it must not end up in a stored document's parts.
     */
    public Element toXML() {
        throw new UnsupportedOperationException("not supported");
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Has the nucleotide type, so the gaps pass nucleotide type checks.
     */
    private static final class NucleotideSequenceOfGapsDocument extends SequenceOfGaps implements NucleotideSequenceDocument {

        NucleotideSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }

    }

    private static final class AminoAcidSequenceOfGapsDocument extends SequenceOfGaps implements AminoAcidSequenceDocument {

        AminoAcidSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }

    }

}
