/*
 * Deletes the selected annotation and every other annotation in its group. The group is read
 * before the selected annotation is removed. That annotation's sequence is reported first, then
 * each sequence returned by the group removal. With nothing selected, an error is shown and
 * nothing changes.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class DeleteSelectedGroupAction extends EditingAction {
    @Override
    public String toString() {
        return "delete annotations of selected group";
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        SequenceAnnotationWrapper selAnnotation = context.selection.getSelectedAnnotation();
        if (selAnnotation == null) {
            context.editor.showError("No selected annotation");
        } else {
            String group = selAnnotation.getGroup();
            context.annotations.removeAnnotation(selAnnotation);
            context.editor.annotationsChanged(selAnnotation.getSequenceIndex());

            for (int seq : context.annotations.removeAnnotationsInGroup(group, selAnnotation.getSequenceIndex())) {
                context.editor.annotationsChanged(seq);
            }
        }
        return null;
    }
}
