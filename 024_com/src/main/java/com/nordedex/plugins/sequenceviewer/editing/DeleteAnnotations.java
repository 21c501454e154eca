/*
 * Removes the single selected annotation and reports the change for its own document and for each
 * document index that findAnnotations returns for the same type and name. It is offered only when
 * that annotation is a restriction site.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.util.List;

public class DeleteAnnotations extends EditOperation {

    @Override
    public String toString() {
        return "delete annotations of selected type and name";
    }

    /**
     * Expects exactly one selected annotation and returns the first entry of the selection list.
     */
    private TrackedAnnotation getSelectedAnnotation(SequenceViewer viewer) {
        List<TrackedAnnotation> selectedAnnotations = viewer.selection.getSelectedAnnotations();
        if (selectedAnnotations.size()!=1) viewer.edits.reportError("No selected annotation. Got " + selectedAnnotations.size());
        return selectedAnnotations.get(0);
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean refresh, boolean notify) {
        TrackedAnnotation annotation = getSelectedAnnotation(viewer);
        // Type and name are captured before removal and then used for the linked-document lookup.
        String type = annotation.getType();
        String name = annotation.getName();

        viewer.annotations.remove(annotation);
        viewer.edits.annotationChanged(annotation.getDocumentIndex());

        // notify each document returned for annotations of the same type and name
        for (int linkedIndex : viewer.annotations.findAnnotations(type, name, annotation.getDocumentIndex(), false)) {
            viewer.edits.annotationChanged(linkedIndex);
        }
        return null;
    }

    @Override
    public boolean canApply(SequenceViewer viewer) {
        return getSelectedAnnotation(viewer).isRestrictionSite();
    }
}
