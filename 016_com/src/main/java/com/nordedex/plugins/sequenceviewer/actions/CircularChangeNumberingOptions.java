/*
 * Dialog options for picking a new origin of a circular sequence, shown to the user as a 1-based
 * position limited to the length of sequence 0. The default is 1, or one past the start of the
 * first selected region, and getOffset turns the answer back into a 0-based origin.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

class CircularChangeNumberingOptions  extends Options{
    private final IntegerOption offset;

    CircularChangeNumberingOptions(SequenceViewerController manager) {
        int selectedStart = 0;
        List<SelectedRegion> selectedRegions = manager.selectionModel.getSelectedRegions();
        if(selectedRegions != null && selectedRegions.size() > 0){
            // Only the first selected region counts.
            selectedStart = selectedRegions.get(0).getSelectedResidues().getFrom();
        }
        offset = addIntegerOption("offset", "Set origin to position:", 1, 1, manager.sequenceStore.getSequenceLength(0));
        // A selection starting at index 0 leaves the default of 1, which is the same value it
        // would set.
        if(selectedStart != 0){
            offset.setValue(selectedStart + 1);
        }
    }

    int getOffset(){
        // For example, entering 10 returns origin index 9.
        return offset.getValue() - 1; //offset is 0 based, but need 1 based origin for the option
    }
}
