package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Tracks mouse and selection state while annotations and their qualifiers are edited.
 */
public class QualifierDialogs {
    private final SequenceViewerManager viewer;

    public QualifierDialogs(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
