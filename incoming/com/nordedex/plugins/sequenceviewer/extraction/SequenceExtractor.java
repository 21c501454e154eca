package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;

/**
 * Extracts parts of the viewer's sequences: the selection of a viewer, as chosen by its
 * selection controller.
 */
public class SequenceExtractor {
    private final SequenceViewerManager viewer;
    private final SequenceViewerSelectionController selection;

    public SequenceExtractor(SequenceViewerManager viewer, SequenceViewerSelectionController selection) {
        this.viewer = viewer;
        this.selection = selection;
    }
}
