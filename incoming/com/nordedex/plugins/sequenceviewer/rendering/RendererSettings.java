package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Settings and hover state used while rendering.
 */
public class RendererSettings {
    private final SequenceViewerManager viewer;

    public RendererSettings(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
