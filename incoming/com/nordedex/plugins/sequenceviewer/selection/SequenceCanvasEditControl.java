package com.nordedex.plugins.sequenceviewer.selection;

/**
 * Tells the canvas whether the selection is shown while editing.
 */
public interface SequenceCanvasEditControl {

    SequenceViewerSelectionState getSelectionState();

    boolean isSelectionVisible();

    boolean isSequenceSelectionVisible(int sequenceIndex);
}
