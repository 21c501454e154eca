package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * The annotation tracks of one sequence, with the track height they are drawn at.
 */
public class AnnotationTrackGroup extends AnnotationTrackSet {

    public AnnotationTrackGroup(int trackHeight) {
        super(trackHeight);
    }

    /**
     * Loads the annotations of a track, for the tracks of that name in the viewer.
     *
     * @return whether they were loaded
     */
    public static boolean lockTrackLoad(String trackName, SequenceViewerManager manager, boolean postLoad, boolean shouldBeVisible) {
        return loadAnnotations(trackName, manager, postLoad, shouldBeVisible);
    }
}
