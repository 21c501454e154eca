/*
 * Deletes the selected annotation along with the others that share its type and name. The type and
 * name are read from the selection before it is removed. Removal of the rest is scoped by the
 * selection's sequence index, and each sequence index returned is reported as changed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.List;

public class DeleteSelectedTypeAndNameAction extends EditingAction {
    @Override
    public String toString() {
        return "delete annotations of selected type and name";
    }

    /**
     * With more than one annotation selected, an error is shown and the first is still returned.
     * With none selected, get(0) throws IndexOutOfBoundsException after the error is shown.
     */
    private SequenceAnnotationWrapper getSelectedWrapper(SequenceViewerContext context) {
        List<SequenceAnnotationWrapper> selAnnotations = context.selection.getSelectedAnnotations();
        if (selAnnotations.size() != 1) {
            context.editor.showError("No selected annotation. Got "+selAnnotations.size());
        }
        return selAnnotations.get(0);
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        SequenceAnnotationWrapper selAnnotation = getSelectedWrapper(context);

        String type = selAnnotation.getType();
        String typeName = selAnnotation.getName();

        context.annotations.removeAnnotation(selAnnotation);
        context.editor.annotationsChanged(selAnnotation.getSequenceIndex());

        for (int seq : context.annotations.removeAnnotations(type, typeName, selAnnotation.getSequenceIndex(), false)) {
            context.editor.annotationsChanged(seq);
        }
        return null;
    }

    public boolean canApply(SequenceViewerContext context) {
        return !getSelectedWrapper(context).isReadOnly();
    }

    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
