package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

public class CombinedAlignmentAndAminoAcidSequenceDocument extends CombinedAlignmentAndSequenceDocument implements AminoAcidSequenceDocument{

    /**
     * Construct with the two documents to combine (an amino acid sequence and an alignment)
     * @param sequenceDocument      the sequence document
     * @param alignmentDocument     the alignment document
     * @param obtainSharedPropertiesFromSequence	Whether fields that are shared by both (such as name) to give precedence to the
     * values in the sequence document
     * @param showSequenceView      whether the sequence view should be shown initially when opening the combined document
     */
    public CombinedAlignmentAndAminoAcidSequenceDocument(AminoAcidSequenceDocument sequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean obtainSharedPropertiesFromSequence, boolean showSequenceView ) {
        // The cast throws ClassCastException unless the amino acid document is also an
        // EditableSequenceDocument, because sequence edits on the combined document are passed
        // through to it.
        super((EditableSequenceDocument) sequenceDocument, alignmentDocument, obtainSharedPropertiesFromSequence, showSequenceView);
    }

    /**
     * Leaves both documents null until fromXML fills them in.
     */
    public CombinedAlignmentAndAminoAcidSequenceDocument() {
        super();
    }
}
