/*
 * Viewer change that sets the annotation filter string on the annotation model, then repaints the
 * canvas so the filter shows.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetAnnotationFilter extends ViewerChange {
    private final String filter;

    public SetAnnotationFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.annotations.setFilter(filter);
        viewer.repaintCanvas();
    }

    @Override
    public String toString() {
        return "setAnnotationFilter(" + filter + ")";
    }
}
