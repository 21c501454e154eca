/*
 * Pairs a nucleotide sequence with an alignment as one document by handing both to the shared
 * combined base class, after making sure the sequence is editable. The no-argument constructor
 * sets nothing, so fromXML must fill the instance in before it is used.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

public class CombinedAlignmentAndNucleotideSequenceDocument extends CombinedAlignmentAndSequenceDocument implements NucleotideSequenceDocument {

    public CombinedAlignmentAndNucleotideSequenceDocument(NucleotideSequenceDocument nucleotideSequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean preferSequence, boolean sequenceView) {
        // A sequence that already implements EditableSequenceDocument is passed on as it is; any
        // other sequence is replaced by the result of createSequenceCopyEditable, so sequence
        // edits go to the object that call returns.
        super(nucleotideSequenceDocument instanceof EditableSequenceDocument ? (EditableSequenceDocument) nucleotideSequenceDocument : SequenceUtilities.createSequenceCopyEditable(nucleotideSequenceDocument), alignmentDocument, preferSequence, sequenceView);
    }

    /**
     * Creates a null, unuseable, document.
     */
    public CombinedAlignmentAndNucleotideSequenceDocument() {
        //needed for serialization
    }
}
