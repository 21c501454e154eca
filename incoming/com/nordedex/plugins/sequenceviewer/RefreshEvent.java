package com.nordedex.plugins.sequenceviewer;

/**
 * Asks the viewer to refresh its annotations once, after several option changes.
 */
public class RefreshEvent extends ViewerAction {

    @Override
    public void apply(SequenceViewerManager state) {
        state.annotationsManager.refreshAnnotations();
    }

    @Override
    public String toString() {
        return "refresh";
    }
}
