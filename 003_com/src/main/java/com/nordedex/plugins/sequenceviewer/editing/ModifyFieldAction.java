package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * Modify the value of a field for a sequence.
 */
public class ModifyFieldAction  extends EditingAction {
  
    /**
     * Row index in the view. It is passed to markModified without any range check.
     */
    public final int sequenceIndex;
  
    public final String fieldName;
  
    public final String value;
  
    /** @param sequenceIndex the index of the sequence to change. */
    public ModifyFieldAction(int sequenceIndex, String fieldName, String value) {
      this.sequenceIndex = sequenceIndex;
      this.fieldName = fieldName;
      this.value = value;
    }
  
    @Override
    public String toString() {
      return  "modify field " + fieldName + " in sequence " + sequenceIndex + " vew value =" + value;
    }
  
    /**
     * The field change goes through nameSource and only this one row is marked modified. Returns
     * null, so no inverse action is produced.
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
      view.nameSource.applyFieldChange(this);
      view.editHistory.markModified(sequenceIndex);
      return  null;
    }
  
  
  }
