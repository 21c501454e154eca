/*
 * Viewer change that shows or hides one annotation type, looked up by name, by writing its visible
 * flag directly.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;

public class SetAnnotationTypeVisible extends ViewerChange {
    private final String annotationType;
    private final boolean visible;
    private final boolean skipRefresh;

    public SetAnnotationTypeVisible(String annotationType, boolean visible, boolean skipRefresh) {
        this.annotationType = annotationType;
        this.visible = visible;
        this.skipRefresh = skipRefresh;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        AnnotationType at = viewer.annotations.getAnnotationType(annotationType);
        at.visible = visible;
        // skipRefresh skips only the annotation and control refresh. When hiding, both option
        // panels are still told the type is hidden.
        if(!skipRefresh) {
            viewer.annotations.refresh();
            viewer.controls.refreshControls();
        }
        if (!visible)
        {
            // Primary and secondary options are both notified so the two panels stay consistent.
            viewer.controls.primaryOptions.typeHidden(at.name);
            viewer.controls.secondaryOptions.typeHidden(at.name);
        }
    }

    @Override
    public String toString() {
        return "setAnnotationTypeVisible(" + annotationType + "," + visible + ")";
    }
}
