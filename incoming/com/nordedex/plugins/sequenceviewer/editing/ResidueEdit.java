package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

/**
 * Residues inserted at the same position in a block of sequences. Immutable.
 */
public class ResidueEdit {
    /** The first and last sequence (inclusive) edited; -1 is the consensus. */
    public final int firstSequence;
    public final int lastSequence;
    /** Zero-based index of the residue the insertion goes before. */
    public final int position;
    /** What is inserted. */
    public final SequenceCharSequence residues;
    /** Whether the edit is recorded in the sequences' editing history annotations. */
    public final boolean recordHistory;

    public ResidueEdit(int firstSequence, int lastSequence, int position, CharSequence residues, boolean recordHistory) {
        this.firstSequence = firstSequence;
        this.lastSequence = lastSequence;
        this.position = position;
        this.residues = SequenceCharSequence.valueOf(residues);
        this.recordHistory = recordHistory;
    }
}
