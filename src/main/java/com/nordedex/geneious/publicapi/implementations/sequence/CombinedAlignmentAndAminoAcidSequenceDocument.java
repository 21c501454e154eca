package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Presents an amino acid sequence and an alignment as one document. Sequence members act on the
 * embedded sequence and alignment members on the embedded alignment.
 */
public class CombinedAlignmentAndAminoAcidSequenceDocument extends CombinedAlignmentAndSequenceDocument implements AminoAcidSequenceDocument {

    /**
     * Creates a new document containing the supplied amino acid sequence document
     * and aligment.
     * <p>
     * If the amino acid sequence is not an EditableSequenceDocument, then a editable
     * copy will be created by calling {@link SequenceUtilities#createSequenceCopyEditable}.
     *
     * @param aminoAcidSequenceDocument - the sequence to embed
     * @param alignmentDocument         - the alignment to embed
     * @param preferSequence            - should the sequence be prefered if there is any ambiguity
     *                                  between the sequence and the alignment?
     * @param sequenceView              - should the sequence be shown in the sequence view (or the alignment view)?
     */
    public CombinedAlignmentAndAminoAcidSequenceDocument(AminoAcidSequenceDocument aminoAcidSequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean preferSequence, boolean sequenceView) {
        // The superclass keeps an EditableSequenceDocument. An editable argument is stored and
        // later edited in place. Any other argument is replaced by an editable copy, so edits
        // never reach the caller's object.
        super(aminoAcidSequenceDocument instanceof EditableSequenceDocument ? (EditableSequenceDocument) aminoAcidSequenceDocument : SequenceUtilities.createSequenceCopyEditable(aminoAcidSequenceDocument), alignmentDocument, preferSequence, sequenceView);
    }

    /**
     * Creates a null, unuseable, document.
     */
    public CombinedAlignmentAndAminoAcidSequenceDocument() {
        //needed for serialization
    }
}
