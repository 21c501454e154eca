/*
 * Deletes the hovered annotation together with the annotations that removeAnnotationGroup takes
 * out with it, then marks the affected positions modified in the edit history. No inverse action
 * is returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

public class DeleteAnnotationsByTypeAndNameAction extends EditingAction {
    
       @Override
       public String toString() {
          return  "delete annotations of selected type and name";
       }
    
       /**
        * Execute the action, removing all annotations with the same name and type
        * as the
        * editable annotation.
        *
        * @param scrollToAfterExecution see EditingAction.execute()
        * @return null
        */
       @Override
       public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
          EditableAnnotation annotation = view.historyManager.getHoverAnnotation();
          // With nothing hovered, a history error is raised and nothing is changed.
          if (annotation == null) {
            view.editHistory.throwHistoryError("No selected annotation");
            return  null; /* failed */
          }
          // Type and name are read before removal, because they are needed for the matching search
          // afterwards.
          String type = annotation.getType();
          String name = annotation.getName();
          view.annotationEditor.removeAnnotationGroup(annotation);
          view.editHistory.markModified(annotation.getPosition());
          // Each row that findMatchingPositions reports for this type and name is marked modified,
          // in addition to the hovered annotation's own position.
          for(int row : view.annotationEditor.findMatchingPositions(type, name, annotation.getPosition())){
        	  view.editHistory.markModified(row);
          }
          return  null;
       }
    
    
    }
