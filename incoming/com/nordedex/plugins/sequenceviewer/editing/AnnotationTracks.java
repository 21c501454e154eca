package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

/**
 * Finds the viewer's annotation tracks.
 */
public final class AnnotationTracks {
    private AnnotationTracks() {
    }

    /** @return the tracks of that name on every sequence */
    public static List<SequenceViewerAnnotationTrack> findTracks(String trackName, SequenceViewerManager manager) {
        return AnnotationTrackMenus.findTracksByName(trackName, manager);
    }
}
