package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/**
 * Residues or gaps inserted at the same position in a block of sequences. Immutable.
 */
public class GapInsertion extends ResidueEdit {
    /** The edited block, as rows of the view. */
    public final int firstRow;
    public final int lastRow;
    /** Same as position. */
    public final int residueIndex;
    /** What is inserted; the same as residues. */
    public final CharSequence gaps;
    /** Whether the inserted text replaces residues rather than pushing them right. */
    public final boolean replace;
    /** Whether the inserted columns are taken from the left end of the alignment. */
    public final boolean leftAligned;
    /** Whether the consensus gets the same insertion. */
    public final boolean affectsConsensus;
    /** Whether the positions of the contig change. */
    public final boolean contigSpaceChanged;

    public GapInsertion(int firstSequence, int lastSequence, int position, CharSequence gaps, boolean replace, boolean leftAligned,
                        boolean affectsConsensus, boolean contigSpaceChanged) {
        super(firstSequence, lastSequence, position, gaps, true);
        this.firstRow = firstSequence;
        this.lastRow = lastSequence;
        this.residueIndex = position;
        this.gaps = gaps;
        this.replace = replace;
        this.leftAligned = leftAligned;
        this.affectsConsensus = affectsConsensus;
        this.contigSpaceChanged = contigSpaceChanged;
    }

    /** An insertion that changes the positions of the contig exactly when it affects the consensus. */
    public GapInsertion(int firstSequence, int lastSequence, int position, CharSequence gaps, boolean replace, boolean leftAligned,
                        boolean affectsConsensus) {
        this(firstSequence, lastSequence, position, gaps, replace, leftAligned, affectsConsensus, affectsConsensus);
    }

    /** Inserts text into one sequence, pushing the residues after it right. */
    public GapInsertion(int sequenceIndex, int position, CharSequence residues) {
        this(sequenceIndex, sequenceIndex, position, residues, false, false, true);
    }

    /** @return the same insertion moved along the sequences by offset */
    public GapInsertion shift(int offset) {
        return new GapInsertion(firstSequence, lastSequence, position + offset, gaps, replace, leftAligned, affectsConsensus, contigSpaceChanged);
    }

    /** @return the same insertion made in the consensus */
    public GapInsertion toConsensusInsertion() {
        return new GapInsertion(-1, -1, position, gaps, replace, leftAligned, false, contigSpaceChanged);
    }

    /** @return the region the insertion covers once made */
    public SelectedRegion getSelectedRegion() {
        return new SelectedRegion(firstSequence, lastSequence + 1, position, position + gaps.length());
    }

    @Override
    public String toString() {
        return "insert " + gaps.length() + " at " + position + " in " + firstSequence + ".." + lastSequence;
    }
}
