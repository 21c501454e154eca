package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.CircularityFlagSet;

import java.util.List;

/**
 * Which of the viewer's sequences are circular, kept in step as sequences are moved.
 */
public class SequenceVisibilityState {
    private final SequenceViewerManager viewer;
    private CircularityFlagSet circular;
    private int count;

    public SequenceVisibilityState(SequenceViewerManager viewer, List<SequenceDocument> sequences) {
        this.viewer = viewer;
        count = sequences.size();
        circular = new CircularityFlagSet(count, true);
        for (int i = 0; i < count; i++) {
            circular.set(i, sequences.get(i).isCircular());
        }
    }

    public boolean isCircular(int sequenceIndex) {
        return circular.isCircular(sequenceIndex);
    }

    /** @return whether any sequence is circular */
    public boolean hasCircular() {
        for (int i = 0; i < count; i++) {
            if (circular.isCircular(i)) {
                return true;
            }
        }
        return false;
    }

    /** Changes the number of sequences, keeping the flags of those still there. */
    public void setSequenceCount(int sequenceCount) {
        CircularityFlagSet resized = new CircularityFlagSet(sequenceCount, true);
        for (int i = 0; i < Math.min(count, sequenceCount); i++) {
            resized.set(i, circular.isCircular(i));
        }
        circular = resized;
        count = sequenceCount;
    }

    /** Moves the flags of sequences from..to (inclusive) by diff places. */
    public void shift(int from, int to, int diff) {
        circular.shift(from, to, diff);
    }

    /** Puts the flags in a new order, as the sequences were. */
    public void reorder(int[] newOrder, int[] map) {
        circular.reorder(newOrder, map);
    }
}
