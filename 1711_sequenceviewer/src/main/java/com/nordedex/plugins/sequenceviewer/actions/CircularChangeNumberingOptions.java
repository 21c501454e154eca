/*
 * Builds the dialog that asks for a new origin on a circular sequence, showing 1-based positions
 * to the user and handing back a 0-based offset.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

class CircularChangeNumberingOptions extends Options {
    private final IntegerOption offsetOption;

    CircularChangeNumberingOptions(SequenceViewerContext manager) {
        int i = 0;
        List list = manager.selectionModel.getSelectedRegions();
        if (list != null && list.size() > 0) {
            i = ((SelectedRegion) list.get(0)).getResidues().getFrom();
        }

        offsetOption = addIntegerOption("offset", "Set origin to position:", 1, 1, manager.sequenceInfo.getLength(0));
        // With a selection whose first region starts at 0-based residue 9, the box is prefilled
        // with 10; with no selection i stays 0 and the default of 1 stands.
        if (i != 0) {
            offsetOption.setValue(i+1);
        }
    }

    int getOffset() {
        // Converts back to 0-based: an entry of 10 gives offset 9.
        return offsetOption.getValue()-1;
    }
}
