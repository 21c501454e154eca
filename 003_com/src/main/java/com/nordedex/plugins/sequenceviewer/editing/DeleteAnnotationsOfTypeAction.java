package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

/**
 * DeleteAnnotationsOfTypeAction is the action to remove all annotations with a given
 * type.
 *
 */
public class DeleteAnnotationsOfTypeAction extends EditingAction {

    /** The annotation type */
    public final String annotationType;

    /** @param annotationType the annotation type */
    public DeleteAnnotationsOfTypeAction(String annotationType) {
        this.annotationType = annotationType;
    }

    @Override
    public String toString() {
        return "delete annotations of type " + annotationType;
    }

    /**
     * Execute the action, removing the annotations with the given type.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null.
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
    	// The hovered annotation is reported as deleted only when its type matches.
    	EditableAnnotation annotation = view.historyManager.getHoverAnnotation();
    	if(annotation != null && annotation.getType().equals(annotationType) ){
    		view.historyManager.onAnnotationDeleted(annotation);	
    	}
    	// The name is null and the position is -2, unlike the by-name delete, which passes the
    	// annotation's name and position. Each matching row is marked modified.
    	for(int row: view.annotationEditor.findMatchingPositions(annotationType, null, -2)){
    		 view.editHistory.markModified(row);
    	}
    	
        return null;
    }

}
