/*
 * Replaces the annotation at a stored location with a given annotation, then selects the result.
 * apply2 passes the location and new annotation to the view's annotation store and selects the
 * wrapper it returns. getTargetIndex reports which sequence the location refers to.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class EditingActionReplaceAnnotation extends EditingAction {
    SequenceAnnotation annotation;
    AnnotationLocation target;

    public EditingActionReplaceAnnotation(SequenceAnnotation annotation,
                                          AnnotationLocation target) {
        this.annotation = annotation;
        this.target = target;
    }

    @Override
    public String toString() {
        return "AnnotateReplace:" + target + ":" + annotation;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean directly, boolean noUndo) {
        // The returned wrapper is what gets selected, so the selection follows the new annotation.
        SequenceAnnotationWrapper wrapper = context.annotations.replaceAnnotation(target, annotation, true);
        context.selection.setSelection(context.selection.selectionOf(wrapper));
        return null;
    }

    public int getTargetIndex() {
        return target.getSequenceIndex();
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
