/*
 * Records for each sequence index whether that sequence is circular, using two parallel flag
 * lists: the values, and whether each value has been read yet. When the viewer has no summary,
 * every flag is filled eagerly from the sequences. With a summary, flags are read lazily by
 * isCircular2 unless the summary reports no circular sequences. Editing code must call shiftFlags,
 * reorderFlags or removeFlag alongside sequence changes so that both lists stay aligned with the
 * sequence indices.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.FlagList;

import java.util.List;

public class CircularityTracker {

    /**
     * circularFlags holds values, and circularFlagsKnown says which of them are valid; both lists
     * must always have the same length and order.
     */
    private FlagList circularFlags;
    private FlagList circularFlagsKnown;

    /**
     * Cached by updateAllCircular and read without recomputation by isAllCircular.
     */
    private boolean allCircular = false;

    private SequenceViewer viewer;

    public CircularityTracker(SequenceViewer viewer, List<SequenceDocument> sequences) {
        this.viewer = viewer;
        initialize(sequences);
    }

    /**
     * state may be null, in which case only the flags are rebuilt and no layout refresh is
     * requested.
     */
    public void refresh() {
        initialize(viewer.getSequences());
        if(viewer.state != null) {
            viewer.state.refreshLayout();
        }
    }

    private void initialize(List<SequenceDocument> sequences) {
        final int count = sequences.size();
        circularFlags = new FlagList(count, true);
        circularFlagsKnown = new FlagList(count, true);

        SequenceListSummary summary = viewer.getSummary();
        // Without a summary, every sequence is asked directly, so all flags are known after this
        // loop.
        if (summary == null) {
            circularFlagsKnown.setAll(true);
            for (int a = 0; a < count; a++) {
                boolean isCircular = sequences.get(a).isCircular();
                circularFlags.set(a, isCircular);
            }            
        } else {
            // A summary with zero circular sequences lets every flag be treated as known without
            // reading any sequence. Otherwise the known flags stay as created and are resolved on
            // demand.
            if(summary.getNumberOfCircularSequences() == 0) {
                circularFlagsKnown.setAll(true);    
            }            
        }
        updateAllCircular(count);
    }

    public void updateAllCircular(int count) {
        boolean allCirc = true;
        SequenceListSummary summary  = viewer.getSummary();
        if(summary != null) {
            // With a summary the answer comes from its counts, for example 3 circular of 3 gives
            // true. Without one, any unset flag gives false, and a count of 0 leaves the result
            // true.
            allCirc = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
        } else {
            for (int a = 0; a < count; a++) {
                if(!circularFlags.get(a)) {
                    allCirc = false;
                }
            }
        }

        this.allCircular = allCirc;
    }

    public boolean isAllCircular() {
        return allCircular;
    }

    /**
     * Negative indices return false without touching the flag lists.
     */
    public boolean isCircular2(int sequenceIndex) {
        if(sequenceIndex < 0) {
            return false;
        }

        // the circular flag is read from the sequence lazily the first time it is needed
        if(!circularFlagsKnown.get(sequenceIndex)) {
            boolean circular = viewer.getSequence(sequenceIndex).isCircular();
            circularFlags.set(sequenceIndex, circular);
            circularFlagsKnown.set(sequenceIndex, true);
        }
        return circularFlags.get(sequenceIndex);
    }

    /**
     * The old value is read through isCircular2, which may load it from the sequence first. The
     * result is true only when the stored value actually changed.
     */
    boolean setCircular(int sequenceIndex, boolean circular) {
        boolean oldValue = isCircular2(sequenceIndex);
        circularFlags.set(sequenceIndex, circular);
        circularFlagsKnown.set(sequenceIndex, true);
        return circular != oldValue;
    }

    /**
     * Both lists are shifted by the same arguments so values and known-markers stay paired.
     */
    public void shiftFlags(int start, int end, int amount) {
        circularFlags.shift(start, end, amount);
        circularFlagsKnown.shift(start, end, amount);
    }

    public void reorderFlags(int[] sourceIndices, int[] destIndices) {
        circularFlags.reorder(sourceIndices, destIndices);
        circularFlagsKnown.reorder(sourceIndices, destIndices);
    }

    public void removeFlag(int sequenceIndex) {
        circularFlags.remove(sequenceIndex);
        circularFlagsKnown.remove(sequenceIndex);
    }
}
