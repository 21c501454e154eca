/*
 * Tracks which sequences in a viewer are circular, as one flag per sequence index plus a cached
 * all-circular answer. The flags are filled from a list of documents at construction, or rebuilt
 * from a controller's original sequences by updateFromViewer. Set, move, reorder and remove pass
 * straight to the flag set. Only updateAllCircular refreshes the cached answer, so after those
 * single-flag edits it keeps its old value until that method is called.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.CircularityFlagSet;

import java.util.List;

/**
 * Circularity flags for the contents of a sequence viewer.
 */
public class CircularityFlags {
    private CircularityFlagSet circularFlags;
    private boolean allCircular = false;

    public CircularityFlags(List<SequenceDocument> sequences) {
        int count = sequences.size();
        circularFlags = new CircularityFlagSet(count, true);
        for (int i = 0; i < count; i++) {
            circularFlags.set(i, sequences.get(i).isCircular());
        }
        updateAllCircular(count);
    }

    /**
     * Copies the circular status from the controller to the flags
     *
     * @param controller resets the flags from this controller
     */
    public void updateFromViewer(SequenceViewerController controller) {
        int count = controller.getSequenceCount();
        circularFlags = new CircularityFlagSet(count, true);
        for (int i = 0; i < count; i++) {
            circularFlags.set(i, controller.getOriginalSequence(i).isCircular());
        }
        updateAllCircular(count);
        // The controls are told of the change only when the controller has them.
        if (controller.controls != null) {
            controller.controls.circularityChanged();
        }
    }

    /**
     * Scans the indices below count, and any false flag makes the answer false: for example,
     * [true, false, true] gives false, and a count of 0 gives true.
     */
    public void updateAllCircular(int count) {
        boolean allCircular = true;
        for (int i = 0; i < count; i++) {
            if (!circularFlags.isCircular(i)) {
                allCircular = false;
            }
        }
        this.allCircular = allCircular;
    }

    public boolean isAllCircular() {
        return allCircular;
    }

    public boolean isCircular2(int sequence) {
        // A negative index reports not circular instead of reaching the flag set.
        if (sequence < 0) {
            return false;
        }
        return circularFlags.isCircular(sequence);
    }

    void setCircular(int documentIndex, boolean circular) {
        circularFlags.set(documentIndex, circular);
    }

    public void moveFlags(int moveCount, int first, int afterLast) {
        circularFlags.move(moveCount, first, afterLast);
    }

    public void reorderFlags(int[] permutation, int[] nextPermutation) {
        circularFlags.reorder(permutation, nextPermutation);
    }

    public void removeFlag(int absoluteIndex) {
        circularFlags.remove(absoluteIndex);
    }
}
