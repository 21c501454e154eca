package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Collects annotation tracks to add to sequences and loads them in one go.
 */
public class AnnotationTrackRegistry extends AnnotationTrackLoader {


    /** Loads the collected tracks into the viewer; same as {@link #finish}. */
    public void apply(SequenceViewerManager manager) {
        finish(manager);
    }
}
