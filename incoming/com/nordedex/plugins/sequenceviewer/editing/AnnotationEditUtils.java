package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds annotation tracks of a viewer by name.
 */
public final class AnnotationEditUtils {
    private AnnotationEditUtils() {
    }

    /** @return whether any sequence has a track of that name */
    public static boolean hasTrack(String trackName, SequenceViewerManager viewer) {
        return !getAllTracks(trackName, viewer).isEmpty();
    }

    /** @return the tracks of that name on one sequence (-1 for the consensus) */
    public static List<AnnotationTrack> getTracks(String trackName, SequenceViewerManager viewer, int sequenceIndex) {
        List<AnnotationTrack> found = new ArrayList<AnnotationTrack>();
        for (AnnotationTrack track : viewer.annotationManager.getTracksAt(sequenceIndex)) {
            if (trackName.equals(track.getName())) {
                found.add(track);
            }
        }
        return found;
    }

    /** @return the tracks of that name on the consensus and every sequence */
    public static List<AnnotationTrack> getAllTracks(String trackName, SequenceViewerManager viewer) {
        List<AnnotationTrack> found = new ArrayList<AnnotationTrack>();
        for (int sequence = -1; sequence < viewer.getSequenceCount(); sequence++) {
            found.addAll(getTracks(trackName, viewer, sequence));
        }
        return found;
    }
}
