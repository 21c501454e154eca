/*
 * Describes an alignment to the go-to-position parser: every row reports one shared length, the
 * length of row 0 read once at construction, and the view is never treated as circular.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * {@link SequenceData} implementation for sequence alignment
 */
class AlignmentSequenceData extends SequenceData {
    private final int length;

    AlignmentSequenceData(SequenceViewerManager manager) {
        super(manager);
        this.length = manager.residues.getSequenceLength(0);
    }

    @Override
    public int getSequenceLength2(int sequenceIndex) {
        return length;
    }

    @Override
    public int getMaxLength(Interval sequenceInterval) {
        return length;
    }

    @Override
    public boolean isCircular() {
        return false;
    }

    @Override
    boolean isLarge() {
        // More than 10,000 loaded rows counts as large, which makes the base findSequence return
        // -1 and getSequenceNames return an empty list.
        return getSequenceCount(false) > 10000;
    }
}
