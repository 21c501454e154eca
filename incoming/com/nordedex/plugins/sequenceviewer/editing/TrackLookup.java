package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds annotation tracks of a viewer by name.
 */
public final class TrackLookup {
    private TrackLookup() {
    }

    /** @return the tracks of that name on the consensus and every sequence */
    public static List<AnnotationTrack> findTracks(String trackName, SequenceViewer viewer) {
        List<AnnotationTrack> found = new ArrayList<AnnotationTrack>();
        for (int sequence = -1; sequence < viewer.getSequenceCount(); sequence++) {
            for (AnnotationTrack track : viewer.annotationManager.getTracksAt(sequence)) {
                if (trackName.equals(track.getName())) {
                    found.add(track);
                }
            }
        }
        return found;
    }
}
