/*
 * Deletes the single selected annotation, then the annotations with the same type and name,
 * passing the selected annotation's row index. getSelectedWrapper serves both apply2 and
 * isApplicableTo. Any selection other than exactly one annotation shows a warning, and the first
 * entry is then used anyway.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.List;

public class DeleteAnnotationsOfSelectedTypeAndName extends EditAction {

    public String toString() {
        return "delete annotations of selected type and name";
    }

    /**
     * Returns the first selected annotation; the warning does not stop the lookup.
     */
    private SequenceAnnotationWrapper getSelectedWrapper(SequenceViewerContext context) {
        List<SequenceAnnotationWrapper> selected = context.selection.getSelectedAnnotations();
        if(selected.size() != 1) {
            context.rows.showWarning("No selected annotation. Got " + selected.size());
        }
        return selected.get(0);
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        SequenceAnnotationWrapper wrapper = getSelectedWrapper(context);

        // Type and name are read before the wrapper is deleted, so the values come from the live
        // annotation.
        final String groupName = wrapper.getType();
        final String annotationName = wrapper.getAnnotationName();

        context.annotations.deleteAnnotation(wrapper);

        // The selected annotation's row is refreshed even if the bulk deletion below returns no
        // rows.
        context.rows.annotationsChanged(wrapper.getSequenceIndex());

        for(int index : context.annotations.deleteAnnotations(groupName, annotationName, wrapper.getSequenceIndex(), false)) {
            context.rows.annotationsChanged(index);
        }

        return null;
    }

    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        SequenceAnnotationWrapper wrapper = getSelectedWrapper(context);
        // A read-only selected annotation makes the action inapplicable.
        return !wrapper.isReadOnly();
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        return false;
    }
}
