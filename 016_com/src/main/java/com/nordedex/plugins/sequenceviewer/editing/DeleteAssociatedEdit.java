/*
 * Removes the selected annotation, then marks as property-edited its own sequence and each
 * sequence that findMatchingSequences returns for that annotation's name and sequence index.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.util.List;

public class DeleteAssociatedEdit extends EditingAction {
    
    public DeleteAssociatedEdit() {

    }


    @Override
    public String toString() {
        return "delete annotations of selected group";
    }


    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        AnnotationRecord2 selectedAnnotation = controller.selectionModel.getSelectedAnnotation();
        if(selectedAnnotation == null) {
            controller.editingModel.throwEditError("No selected annotation");
            return null;
        }
        // The name is read first; the removed record is still used below for its sequence index.
        String name = selectedAnnotation.getName();
        controller.annotationManager.removeRecord(selectedAnnotation);
        controller.editingModel.markPropertyEdited(selectedAnnotation.getSequenceIndex());
        // The lookup runs after the removal, so it sees the annotation set without the selected
        // record.
        List<Integer> matchingSequences = controller.annotationManager.findMatchingSequences(name, selectedAnnotation.getSequenceIndex());
        for(int matchingSequence : matchingSequences) {
            controller.editingModel.markPropertyEdited(matchingSequence);
        }

        return null;
    }
}
