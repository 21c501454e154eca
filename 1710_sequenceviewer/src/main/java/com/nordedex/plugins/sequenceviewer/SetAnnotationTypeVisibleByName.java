/*
 * Viewer action that sets the visible flag on an annotation type group found by name. When the
 * type is hidden, it also removes the type from both selections in the annotation controls.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeGroup;

public class SetAnnotationTypeVisibleByName extends ViewerAction {
    private final String typeName;
    private final boolean visible;
    private final boolean skipRefresh;

    public SetAnnotationTypeVisibleByName(String typeName, boolean visible, boolean skipRefresh) {
        this.typeName = typeName;
        this.visible = visible;
        this.skipRefresh = skipRefresh;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        AnnotationTypeGroup group = state.annotations.getAnnotationType(typeName);
        // The group from getAnnotationType is changed in place; the code does not handle a missing
        // name.
        group.visible = visible;
        // With skipRefresh true neither the event nor the control refresh happens, and the caller
        // must fire them later, as loadAnnotations does.
        if(!skipRefresh) {
            state.annotations.fireChanged();
            state.annotationControls.refresh();
        }

        // A hidden type is taken out of both selections even when refresh is skipped, so hidden
        // types are never left selected.
        if(!visible) {
            state.annotationControls.typeSelection.remove(group.name);
            state.annotationControls.trackTypeSelection.remove(group.name);
        }
    }

    @Override
    public String toString() {
        return "setAnnotationTypeVisible(" + typeName + ","+ visible +")";
    }
}
