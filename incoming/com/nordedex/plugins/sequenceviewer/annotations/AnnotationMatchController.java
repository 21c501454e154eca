/*
 * Holds the SequenceViewerManager passed to the constructor in a final field, set once and never
 * reassigned.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Matches annotations against the viewer's extensions.
 */
public class AnnotationMatchController {
    private final SequenceViewerManager viewer;

    public AnnotationMatchController(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
