/*
 * Keeps a per-index circular flag for the viewer's sequences, together with a parallel flag saying
 * whether each entry has been determined yet. Initialization fills the flags from the documents
 * when the viewer has no summary; otherwise entries are read from the document on first query.
 * Both lists are shifted, remapped and trimmed together, so index i refers to the same sequence in
 * each. The all-circular answer is cached and is recomputed only by updateAllCircular.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceFlagList;

import java.util.List;

/**
 * Tracks circular sequences
 *
 */
public class CircularityTracker {

    private SequenceFlagList circularFlags;
    private SequenceFlagList circularKnown;
    private boolean allCircular = false;

    private SequenceViewerContext viewer;

    public CircularityTracker(SequenceViewerContext viewer, List<SequenceDocument> initialDocuments) {
        this.viewer = viewer;
        this.initialize(initialDocuments);
    }

    public void refresh() {
        this.initialize(viewer.getSequences());
        if (viewer.optionsPanel != null) {
            viewer.optionsPanel.refresh();
        }
    }

    private void initialize(List<SequenceDocument> initialDocuments) {
        int size = initialDocuments.size();
        this.circularFlags = new SequenceFlagList(size, true);
        this.circularKnown = new SequenceFlagList(size, true);
        SequenceListSummary summary = viewer.getSequenceListSummary();
        // Without a summary every document is read now, so all entries are marked known.
        if (summary == null) {
            this.circularKnown.setAll(true);
            for (int i = 0; i < size; i++) {
                boolean circular = initialDocuments.get(i).isCircular();
                this.circularFlags.set(i, circular);
            }
        } else if (summary.getNumberOfCircularSequences() == 0) {
            this.circularKnown.setAll(true);
        }
        this.updateAllCircular(size);
    }

    public void updateAllCircular(int size) {
        boolean allCircularNew = true;

        SequenceListSummary summary = viewer.getSequenceListSummary();
        if (summary != null) {
            // The summary counts decide directly: 5 circular of 5 sequences gives true, and 4 of 5
            // gives false. Without a summary, every cached flag must be set.
            allCircularNew =
                    (summary.getNumberOfCircularSequences() == summary.getNumberOfSequences());
        } else {
            for (int j = 0; j < size; j++) {
                if (!this.circularFlags.get(j)) {
                    allCircularNew = false;
                }
            }
        }
        this.allCircular = allCircularNew;
    }

    public boolean isAllCircular() {
        return this.allCircular;
    }

    public boolean isCircular2(int sequenceIndex) {
        // Negative indices are answered as not circular instead of being looked up.
        if (sequenceIndex < 0) {
            return false;
        }
        if (!this.circularKnown.get(sequenceIndex)) { // Not known yet
            // Consult document to determine initial circularity:
            boolean circular = viewer.getSequence(sequenceIndex).isCircular();
            this.circularFlags.set(sequenceIndex, circular);
            this.circularKnown.set(sequenceIndex, true);
        }
        return this.circularFlags.get(sequenceIndex);
    }

    /**
     * Sets circularity for the sequence at the given index.
     *
     * @return true if the state changes
     */
    boolean setCircular(int sequenceIndex, boolean isNowCircular) {
        // Reading the old value through isCircular2 loads it from the document first if it is
        // unknown, so the returned change flag compares against the real previous state.
        boolean oldStatus = this.isCircular2(sequenceIndex);
        this.circularFlags.set(sequenceIndex, isNowCircular);
        this.circularKnown.set(sequenceIndex, true);
        return isNowCircular != oldStatus;
    }

    public void shiftRange(int start, int end, int delta) {
        // Both lists move by the same range and delta; otherwise flags would drift away from their
        // known markers.
        this.circularFlags.shift(start, end, delta);
        this.circularKnown.shift(start, end, delta);
    }

    
    public void remapIndices(int[] oldToNew, int[] oldToNoLongerUsed) {
        this.circularFlags.remap(oldToNew, oldToNoLongerUsed);
        this.circularKnown.remap(oldToNew, oldToNoLongerUsed);
    }

    public void removeIndex(int i) {
        this.circularFlags.remove(i);
        this.circularKnown.remove(i);
    }
}
