/*
 * Synchronized-view action that sets the annotation model's filter string on the target context,
 * then reports the filter change to that context.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetAnnotationFilter extends SynchronizedViewAction {
    private final String filter;

    public SetAnnotationFilter(String filter) {
        this.filter = filter;   
    }

    @Override
    public void apply(SequenceViewerContext context) {
        context.annotationModel.setFilter(filter);
        context.annotationFilterChanged();
    }

    public String toString() {
        return "setAnnotationFilter(" + filter + ")";
    }
}
