/*
 * Deletes all annotations of one type. apply2 deselects the selected annotation when its type
 * matches exactly, then removes the type's annotations, passing includeAllTracks through to the
 * store. It reports each sequence index that the removal returns. canApply refuses the
 * "restriction site" type.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class DeleteAnnotationsOfTypeAction extends EditingAction {
    public final String type;
    private final boolean includeAllTracks;

    public DeleteAnnotationsOfTypeAction(String type, boolean includeAllTracks) {
        this.type = type;
        this.includeAllTracks = includeAllTracks;
    }

    @Override
    public String toString() {
        return "delete annotations of type " + type;
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        SequenceAnnotationWrapper selAnnotation = context.selection.getSelectedAnnotation();
        if (selAnnotation != null) {
            if (selAnnotation.getType().equals(type)) {
                context.selection.deselectAnnotation(selAnnotation);
            }
        }
        for (int i : context.annotations.removeAnnotations(type, null, -2, includeAllTracks)) {
            context.editor.annotationsChanged(i);
        }
        return null;
    }

    public boolean canApply(SequenceViewerContext context) {
        // The comparison is exact, so "restriction site" written with other casing still passes.
        return !"restriction site".equals(type);
    }

    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
