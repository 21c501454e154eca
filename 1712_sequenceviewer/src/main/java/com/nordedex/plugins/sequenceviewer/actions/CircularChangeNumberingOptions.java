/*
 * Dialog options that ask for a new origin position on the first sequence. The field shows
 * one-based positions from 1 to that sequence's length and is prefilled from the start of the
 * first selected region. getOffset converts the value back to zero-based.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

class CircularChangeNumberingOptions extends Options {
    private final IntegerOption offsetOption;

    CircularChangeNumberingOptions(SequenceViewerManager sequenceViewer) {
        int initialValue = 0;
        List<SelectedRegion> selectedRegions = sequenceViewer.selectionManager.getSelectedRegions();
        if(selectedRegions != null && selectedRegions.size() > 0) {
            // Only the first selected region counts, and its zero-based start is used.
            initialValue = selectedRegions.get(0).getInterval().getFrom();
        }

        offsetOption = this.addIntegerOption("offset",  "Set origin to position:", 1, 1, sequenceViewer.residues.getSequenceLength(0));
        // A selection starting at 0 leaves the default of 1, which means the same origin anyway; a
        // selection starting at 99 shows 100.
        if(initialValue != 0) {
            offsetOption.setValue(initialValue + 1);
        }
    }

    int getOffset() {
        // Maps the one-based field back to zero-based: an entry of 100 gives an offset of 99.
        return offsetOption.getValue() - 1;
    }

}
