/*
 * Restores a new ordering of annotation tracks for one sequence's annotation group. The before and
 * after track lists and an insert index are held, and the group does the rearranging before the
 * track bar is re-enabled.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackId;

import java.util.List;

public class MoveTracks extends EditOperation {

    private int sequenceIndex;
    /**
     * oldTracks and newTracks are stored as passed in, so the lists must not be changed by the
     * caller after construction.
     */
    private List<AnnotationTrackId> oldTracks;
    private List<AnnotationTrackId> newTracks;
    private int insertIndex;

    public MoveTracks(int sequenceIndex, List<AnnotationTrackId> oldTracks, List<AnnotationTrackId> newTracks, int insertPosition) {
        this.sequenceIndex = sequenceIndex;
        this.oldTracks = oldTracks;
        this.newTracks = newTracks;
        this.insertIndex = insertPosition;
    }

    @Override
    public String toString() {
        return "Moving tracks for sequence " + sequenceIndex;
    }

    @Override
    public EditOperation apply(SequenceViewer context, boolean reverseOperation, boolean modifiesOriginalDocument) {
        AnnotationGroup group = context.annotationGroup.getGroup(sequenceIndex);
        // The group receives both lists and the insert index and works out the move itself; this
        // operation only picks the group by sequence index.
        group.restoreTrackLists(oldTracks, newTracks, context, insertIndex);
        context.trackBar.setEnabled(true);            
        return null;
    }
}
