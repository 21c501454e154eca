/*
 * Editing action that swaps one positioned annotation for a replacement. apply asks the manager's
 * annotation component to replace it, then selects the region of the returned wrapper so that the
 * new annotation is highlighted. It returns null and ignores the silent and lastOperation flags.
 * getIndex reports the sequence index stored in the replaced annotation's position.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class ReplaceAnnotationOperation extends EditingAction {

    SequenceAnnotation replacement;
    AnnotationPosition annotation;

    public ReplaceAnnotationOperation(SequenceAnnotation replacement, AnnotationPosition annotation) {
        this.replacement = replacement;
        this.annotation = annotation;
    }

    @Override
    public String toString() {
        return "AnnotateReplace:"+annotation+":"+replacement;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean silent, boolean lastOperation) {
        SequenceAnnotationWrapper wrapper = manager.annotations.replaceAnnotation(annotation, replacement, true);
        // Selection must follow the replacement, because regionFor needs the wrapper that
        // replaceAnnotation returns.
        manager.selectionManager.select(manager.selectionManager.regionFor(wrapper));
        return null;
    }

    @Override
    public int getIndex() {
        return annotation.getSequenceIndex();
    }
}
