/*
 * Replaces the annotation at a known position with a resolved copy of a given annotation, then
 * selects the replacement.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class ReplaceAnnotationEdit extends EditAction {
    SequenceAnnotation annotation;
    AnnotationPosition replacement;

    public ReplaceAnnotationEdit(SequenceAnnotation annotation, AnnotationPosition replacement) {
        this.annotation = annotation;
        this.replacement = replacement;
    }

    @Override
    public String toString() {
        return "AnnotateReplace:" + replacement + ":" + annotation;
    }

    @Override
    public EditAction apply2(SequenceViewerManager context, boolean backwards, boolean showWarnings) {
        // Properties are resolved against the sequence that the replaced annotation belongs to.
        SequenceAnnotation newSequenceAnnotation = AnnotationPropertySource.resolveAnnotation(context, annotation, replacement.getSequenceIndex());
        SequenceAnnotationWrapper wrapper = context.annotationModel.replaceAnnotation(replacement, newSequenceAnnotation, true);
        // The selection is moved to the wrapper returned by the model, so the new annotation ends
        // up selected.
        context.selectionModel.setSelection(context.selectionModel.createSelection(wrapper));
        // No rewinding edit is returned.
        return null;
    }

    /**
     * Identifies the target by the replaced annotation's sequence index.
     */
    public int getTargetId() {
        return replacement.getSequenceIndex();
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerManager context) {
        return false;
    }
}
