package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

/**
 * Presents a nucleotide graph sequence and an alignment as one document. The chromatogram and
 * quality members below are answered by the embedded sequence.
 */
public class CombinedAlignmentAndNucleotideGraphSequenceDocument extends CombinedAlignmentAndSequenceDocument implements EditableNucleotideGraphSequenceDocument {

    /**
     * Creates a new document containing the supplied nucleotide graph sequence document
     * and alignment.
     * <p>
     * If the nucleotide graph is not an EditableSequenceDocument, then a editable
     * copy will be created by calling {@link SequenceUtilities#createSequenceCopyEditable}.
     *
     * @param nucleotideGraphSequenceDocument - the sequence to embed
     * @param alignmentDocument               - the alignment to embed
     * @param preferSequence                  - should the sequence be preferred if there is any ambiguity
     *                                        between the sequence and the alignment?
     * @param sequenceView                    - should the sequence be shown in the sequence view (or the alignment view)?
     */
    public CombinedAlignmentAndNucleotideGraphSequenceDocument(NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean preferSequence, boolean sequenceView) {
        // An editable argument is stored and later edited in place. Any other argument is replaced
        // by an editable copy, so edits never reach the caller's object.
        super(nucleotideGraphSequenceDocument instanceof EditableSequenceDocument ? (EditableSequenceDocument) nucleotideGraphSequenceDocument : SequenceUtilities.createSequenceCopyEditable(nucleotideGraphSequenceDocument), alignmentDocument, preferSequence, sequenceView);
    }

    /**
     * Creates a null, un-useable, document.
     */
    public CombinedAlignmentAndNucleotideGraphSequenceDocument() {
        //needed for serialization
    }

    /**
     * Each graph member casts the stored sequence to EditableNucleotideGraphSequenceDocument. The
     * constructor only checks for EditableSequenceDocument, so a stored sequence lacking the graph
     * interface fails here with ClassCastException. On a document from the no-argument constructor
     * not yet filled by fromXML, these calls throw NullPointerException.
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) throws IllegalArgumentException {
        ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).setSequenceAndAnnotationsAndGraph(sequence, annotations, graph);
    }

    /**
     * No channel or position check is made here. The declared exceptions can only come from the
     * embedded sequence.
     */
    public int getChromatogramValue(int channel, int position) throws IndexOutOfBoundsException {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).getChromatogramValue(channel, position);
    }

    public boolean hasChromatogramValues(int channel) {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).hasChromatogramValues(channel);
    }

    public int getChromatogramPositionForResidue(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).getChromatogramPositionForResidue(position);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).hasChromatogramPositionsForResidues();
    }

    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).getSequenceQuality(position);
    }

    public boolean hasSequenceQualities() {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).hasSequenceQualities();
    }

    public int getChromatogramLength() {
        return ((EditableNucleotideGraphSequenceDocument)getSequenceDocument()).getChromatogramLength();
    }
}
