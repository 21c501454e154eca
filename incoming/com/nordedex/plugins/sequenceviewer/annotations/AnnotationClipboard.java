package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Collects annotation tracks to add to sequences and loads them in one go.
 */
public class AnnotationClipboard extends AnnotationTrackLoader {

    /** Same as {@link #addTrack}. */
    public void add(SequenceViewerManager manager, int sequenceIndex, SequenceTrack track, boolean isUndoing) {
        addTrack(manager, sequenceIndex, track, isUndoing);
    }

}
