/*
 * Deletes all annotations of one type, with includeHidden passed on to the deletion. A selected
 * annotation of that type is deselected first. Each row index returned by the deletion is marked
 * changed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class DeleteAnnotationsOfType extends EditAction {
    public final String annotationType;
    private final boolean includeHidden;


    public DeleteAnnotationsOfType(String annotationType, boolean includeHidden) {
        this.annotationType = annotationType;
        this.includeHidden = includeHidden;
    }

    public String toString() {
        return "delete annotations of type " + annotationType;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        SequenceAnnotationWrapper wrapper = context.selection.getSelectedAnnotation();
        // The match is case-sensitive, unlike the rename in AnnotationTypeChange.
        if(wrapper != null && wrapper.getType().equals(annotationType)) {
            context.selection.deselect(wrapper);
        }

        for(int index : context.annotations.deleteAnnotations(annotationType, null, -2, includeHidden)) {
            context.rows.annotationsChanged(index);
        }

        return null;
    }

    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        // Restriction site annotations cannot be removed through this action; every other type
        // can.
        return !"restriction site".equals(annotationType);
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        return false;
    }
}
