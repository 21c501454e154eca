/*
 * Nucleotide form of the combined alignment-and-sequence document: it adds no behaviour and only
 * fixes the sequence side to a nucleotide document.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

public class CombinedAlignmentAndNucleotideSequenceDocument extends CombinedAlignmentAndSequenceDocument implements NucleotideSequenceDocument{

    public CombinedAlignmentAndNucleotideSequenceDocument() {
        super();
    }

    public CombinedAlignmentAndNucleotideSequenceDocument(NucleotideSequenceDocument sequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean obtainSharedPropertiesFromSequence, boolean showSequenceView) {
        // The cast needs the nucleotide document to also be an EditableSequenceDocument; otherwise
        // construction fails with ClassCastException.
        super((EditableSequenceDocument) sequenceDocument, alignmentDocument, obtainSharedPropertiesFromSequence, showSequenceView);
    }
}
