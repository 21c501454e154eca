package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Actions offered on annotations in tooltips and menus.
 */
public class AnnotationViewActions {
    private final SequenceViewerManager viewer;

    public AnnotationViewActions(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
