/*
 * Rearranges the annotation tracks of one sequence by handing the before and after track positions
 * and the target index to that sequence's track list. It then invalidates the track layout so the
 * new order is laid out again. isMergeable returns false, so it is never merged with other
 * actions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;

import java.util.List;

public class MoveTracks extends EditAction {


    private List<AnnotationPosition> tracksBefore;
    private List<AnnotationPosition> tracksAfter;
    private int sequenceIndex;
    private int targetIndex;

    public MoveTracks(int sequenceIndex, List<AnnotationPosition> tracksBefore, List<AnnotationPosition> tracksAfter, int index) {
        this.sequenceIndex = sequenceIndex;
        this.tracksBefore = tracksBefore;
        this.tracksAfter = tracksAfter;
        targetIndex = index;
    }


    @Override
    public String toString() {
        return "Moving tracks for sequence " + sequenceIndex;
    }

    @Override
    public EditAction apply2(final SequenceViewerManager context, boolean setModified, boolean isUndoing) {
        context.annotationModel.getTrackList(sequenceIndex).moveTracks(tracksBefore, tracksAfter, context, targetIndex);
        context.trackLayout.invalidate(true);
        return null;
    }


    @Override
    public boolean isMergeable() {
        return false;
    }



}
