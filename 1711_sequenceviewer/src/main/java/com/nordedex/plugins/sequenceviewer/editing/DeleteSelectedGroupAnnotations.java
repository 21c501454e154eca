/*
 * Deletes the selected annotation and then the rest of its group, passing the selected
 * annotation's row index, and marks each affected row changed. No selection only shows a warning.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class DeleteSelectedGroupAnnotations extends EditAction {

    public String toString() {
        return "delete annotations of selected group";
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        SequenceAnnotationWrapper wrapper = context.selection.getSelectedAnnotation();
        if(wrapper == null) {
            context.rows.showWarning("No selected annotation");
            return null;
        }

        // Read before the wrapper is deleted so the group name comes from the live annotation.
        final String groupName = wrapper.getGroupName();

        context.annotations.deleteAnnotation(wrapper);

        context.rows.annotationsChanged(wrapper.getSequenceIndex());

        for(int index : context.annotations.deleteAnnotationsInGroup(groupName, wrapper.getSequenceIndex())) {
            context.rows.annotationsChanged(index);
        }

        return null;
    }
}
