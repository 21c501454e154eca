/*
 * Records, for each sequence index, whether the sequence is circular, and a second flag set that
 * marks which of those values have already been read. When the manager has a list summary, values
 * are read lazily from the original sequences the first time isCircular2 asks for them. Without a
 * summary, every sequence is read up front. The shift, reorder and resize methods apply the same
 * change to both flag sets, so the two stay aligned by index as sequences move. allCircular is
 * worked out by updateAllCircular and cached until that method is called again.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.IndexedFlags;

import java.util.List;

public class CircularityTracker {
    private IndexedFlags circularFlags;
    private IndexedFlags verifiedFlags;
    private boolean allCircular = false;
    private SequenceViewerManager manager;

    public CircularityTracker(SequenceViewerManager manager, List<SequenceDocument> sequences) {
        this.manager = manager;
        initFlags(sequences);
    }

    /**
     * Rebuilds both flag sets from the manager's current sequence list, then refreshes the options
     * panel if the controls exist.
     */
    public void refresh() {
        initFlags(manager.getSequenceList());
        if (manager.controls != null) {
            manager.controls.refreshOptions();
        }
    }

    private void initFlags(List<SequenceDocument> sequences) {
        int numSeq = sequences.size();
        circularFlags = new IndexedFlags (numSeq, true);
        verifiedFlags = new IndexedFlags (numSeq, true);
        SequenceListSummary summary = manager.getSequenceListSummary();
        // Without a summary, every sequence's circularity is read now and all entries are marked
        // as read.
        if (summary == null) {
            verifiedFlags.reset(true);
            for (int i = 0; i < numSeq; i++) {
                boolean circular = sequences.get(i).isCircular();
                circularFlags.set (i, circular);
            }
        } else if (summary.getNumberOfCircularSequences() == 0) {
            verifiedFlags.reset(true);
        }
        updateAllCircular(numSeq);
    }

    /**
     * With a summary, the answer comes from its counts and the argument is ignored. Without one,
     * it is true only if each of the first numAlignedSequences flags is set.
     */
    public void updateAllCircular(int numAlignedSequences) {
        boolean temp = true;
        SequenceListSummary summary = manager.getSequenceListSummary();
        if (summary != null) {
            temp = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
        } else {
            for (int i = 0; i < numAlignedSequences; i++) {
                if (!circularFlags.get (i)) {
                    temp = false;
                }
            }
        }
        allCircular = temp;
    }

    public boolean isAllCircular() {
        return allCircular;
    }

    /**
     * Negative indexes are never circular. An unread index is loaded from the original sequence
     * once and cached.
     */
    public boolean isCircular2(int num) {
        if (num < 0) {
            return false;
        }
        if (!verifiedFlags.get(num)) {
            boolean circular = manager.getOriginalSequence(num).isCircular();
            circularFlags.set(num, circular);
            verifiedFlags.set(num, true);
        }
        return circularFlags.get (num);
    }

    /**
     * Reads the old value first, which can load it, then stores the new value as read. Returns
     * true only when the value changed.
     */
    boolean setCircular(int num, boolean circular) {
        boolean wasCircular = isCircular2(num);
        circularFlags.set(num, circular);
        verifiedFlags.set(num, true);
        if (circular != wasCircular) {
            return true;
        }
        return false;
    }

    public void shiftFlags (int src1, int src2, int dst) {
        circularFlags.shift(src1, src2, dst);
        verifiedFlags.shift(src1, src2, dst);
    }

    public void remapFlags(int[] sourceIndices, int[] destIndices) {
        circularFlags.reorder(sourceIndices, destIndices);
        verifiedFlags.reorder(sourceIndices, destIndices);
    }

    public void removeFlag(int num) {
        circularFlags.resize(num);
        verifiedFlags.resize(num);
    }
}
