package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replaces the manager's annotation colorers with one AnnotationColorer per track name, in the
 * order of the array given to the constructor.
 */
public class SortTracks extends EditingAction {
    /**
     * The caller's array is held by reference, not copied, so later changes to it alter both
     * toString and apply.
     */
    private String[] trackNames;

    public SortTracks(String[] trackNames) {
        this.trackNames = trackNames;
    }

    @Override
    public String toString() {
        // For example, tracks "a" and "b" give "Sorting tracks by a, b".
        return "Sorting tracks by " + StringUtilities.join(", ", Arrays.asList(trackNames));
    }


    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean redo, boolean forBundle) {

        // A new list is built on every apply, so repeating the action installs fresh colorers in
        // the same order.
        List<AnnotationColorer> annotationColorerList = new ArrayList<AnnotationColorer>();
        for(String track : trackNames) {
            annotationColorerList.add(new AnnotationColorer(track));
        }

        manager.annotations.setAnnotationColorers(annotationColorerList);

        return null;
    }
}
