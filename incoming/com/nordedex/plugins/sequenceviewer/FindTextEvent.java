package com.nordedex.plugins.sequenceviewer;

/**
 * Records a change of the annotation filter text; applying it sets the same text.
 */
public class FindTextEvent extends ViewerAction {
    private final String filterText;

    public FindTextEvent(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.annotationsManager.setFilterText(filterText);
    }

    @Override
    public String toString() {
        return "findText(" + filterText + ")";
    }
}
