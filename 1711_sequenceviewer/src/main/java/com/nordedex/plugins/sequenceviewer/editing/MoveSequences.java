/*
 * Moves the contiguous block of sequences covered by the single selected region by adjustment
 * places, through the context's moveSequences, and logs the request. It throws
 * IllegalStateException unless exactly one region is selected. It marks the document modified and
 * fires a change only when setModified is set and the editing state reports pending changes.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

public class MoveSequences extends EditAction {
    int adjustment;
    public MoveSequences(int adjustment) {
        this.adjustment = adjustment;
    }

    @Override
    public String toString() {
        return "MoveSequences " + adjustment;
    }

    @Override
    public EditAction apply2(SequenceViewerContext c, boolean setModified, boolean isUndoing) {
        List<SelectedRegion> selections = c.selection.getSelectedRegions();
        if(selections.size() != 1) {
            throw new IllegalStateException("Can only move sequences when a single region is selected");
        }
        SelectedRegion selection = selections.get(0);
        Interval sequencesToMove = selection.getSequences();
        Logs.infoButNotToStandardOut("sequencesToMove="+sequencesToMove+" adjustment="+adjustment+" setModified="+setModified+" isUndoing="+isUndoing);
        // The block is passed as an inclusive min..max range.
        c.moveSequences(sequencesToMove.getMin(), sequencesToMove.getMaxInclusive(), adjustment);
        if(setModified && c.editing.hasPendingChanges()) {
            c.editing.markModified();
            c.editing.fireChanged();
        }
        return null;
    }
}
