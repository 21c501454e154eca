/*
 * Synchronized-view action that sets one annotation type's visibility in the target model, can
 * refresh listeners and controls, and when hiding tells both the primary and secondary annotation
 * controls.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;

public class SetAnnotationTypeVisible extends SynchronizedViewAction {
    private final String annotationType;
    private final boolean visible;
    private final boolean skipUpdate;

    public SetAnnotationTypeVisible(String annotationType, boolean visible, boolean skipUpdate) {
        this.annotationType = annotationType;
        this.visible = visible;
        this.skipUpdate = skipUpdate;
    }

    @Override
    public void apply(SequenceViewerContext context) {
        AnnotationType type = context.annotationModel.getAnnotationType(annotationType);
        type.visible = visible;
        // skipUpdate lets a caller set many types and fire a single change afterwards, as the
        // controller's state replay does.
        if(!skipUpdate) {
            context.annotationModel.fireAnnotationsChanged();
            context.annotationControls.settingsChanged();
        }
        // Hiding is reported to the controls even when updates are skipped.
        if (!visible) {
            context.annotationControls.primaryControls.annotationTypeHidden(type.name);
            context.annotationControls.secondaryControls.annotationTypeHidden(type.name);
        }
    }

    public String toString() {
        return "setAnnotationTypeVisible(" + annotationType + "," + visible + ")";
    }
}
