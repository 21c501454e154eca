/*
 * Applies a stored selection of region pairs to the viewer. The constructor keeps a new
 * RegionPairList built from its argument, and execute hands it to setSelection with both flags
 * false and returns no undo action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import unnamed.RegionPairList;

public class SetSelectionAction extends EditingAction {
    RegionPairList selection;

    public SetSelectionAction(RegionPairList selection) {
        this.selection = new RegionPairList(selection);
    }

    @Override
    public String toString() {
        return "SetSelection:"+selection;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer,boolean isUndo) {
        viewer.selection.setSelection(selection,false,false);
        return null;
    }

}
