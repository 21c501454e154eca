/*
 * Viewer action that stores an annotation filter string and then refreshes the annotation view so
 * the new filter is applied.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetAnnotationFilter extends ViewerAction {
    private final String filter;

    public SetAnnotationFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.annotations.setFilter(filter);
        state.refreshAnnotationView();
    }

    @Override
    public String toString() {
        return "setAnnotationFilter(" + filter + ")";
    }
}
