package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Collects annotation tracks to add to sequences while an edit is applied, and loads them at the end.
 */
public class AnnotationEditState extends AnnotationTrackLoader {


    /** Loads the collected tracks into the viewer; same as {@link #finish}. */
    public void applyPending(SequenceViewerManager manager) {
        finish(manager);
    }
}
