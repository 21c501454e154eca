package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * AnnotateReplaceAction adds an annotation to a range, replacing
 * the annotations currently in that range.
 *
 */
public class AnnotateReplaceAction extends EditingAction {
  
    SequenceAnnotation annotation;
  
    /**
     * Both bounds go unchanged to replaceAnnotation. Their order is not checked here.
     */
    int start, end;
  
    /**
     * Create an instance which would replace any annotations between
     * start and end with the provided annotation.
     * @param start the start of the interval
     * @param end the end of the interval
     */
    public AnnotateReplaceAction(SequenceAnnotation annotation, int start, int end) {
      this.annotation = annotation;
      this.start = start;
      this.end = end;
    }
  
    @Override
    public String toString() {
      return  "AnnotateReplace:" + start + "," + end + ":" + annotation;
    }
  
    /**
     * Execute the action.
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null.
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
    	view.annotationEditor.replaceAnnotation(start, end, annotation);  
    	view.editHistory.markModified(start);
      return  null;
    }
  
  }
