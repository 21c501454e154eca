package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * Statistics about the sequences of a viewer, recalculated when the sequences change.
 */
public class SequenceCollection {
    private final SequenceViewer2 viewer;
    private int sequenceCount = -1;

    public SequenceCollection(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    /** Forgets the statistics until the next {@link #recalculate}. */
    public void initialize() {
        sequenceCount = -1;
    }

    /** Works the statistics out again from the viewer's sequences. */
    public void recalculate() {
        sequenceCount = viewer.getSequenceCount();
    }

    /** @return the number of sequences, or -1 before the first calculation */
    public int getSequenceCount() {
        return sequenceCount;
    }
}
