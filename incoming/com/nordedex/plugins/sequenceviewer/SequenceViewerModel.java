package com.nordedex.plugins.sequenceviewer;


/**
 * The viewer's data model: sequences, consensus and settings.
 */
public class SequenceViewerModel {
    private final SequenceViewerManager viewer;

    private boolean stale = true;

    public SequenceViewerModel(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /** Marks what is derived from the viewer's data as out of date, to be worked out again when next used. */
    public void update() {
        stale = true;
    }

    /** @return whether the derived data must be worked out again */
    public boolean isStale() {
        return stale;
    }
}
