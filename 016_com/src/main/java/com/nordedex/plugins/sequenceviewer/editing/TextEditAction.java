/*
 * Base for edits that put a caret-sized gap change at every selected region, repeated repeatCount
 * times. Each pass of shiftSelections splits the current selection into regions. It calls
 * shiftGapsIntoRange on one column per region, adjusting the positions of other regions that the
 * change moves. The selection is then replaced with one collapsed caret per region. Each pass
 * reads the selection written by the previous pass.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

abstract class TextEditAction extends EditingAction {
    /**
     * Number of passes shiftSelections makes; zero or less leaves the selection untouched.
     */
    final int repeatCount;
    /**
     * Passed as the final flag of shiftGapsIntoRange.
     */
    final boolean forward;

    public TextEditAction(boolean forward, int repeatCount) {
        this.forward = forward;
        this.repeatCount = repeatCount;
    }

    protected EditingAction shiftSelections(SequenceViewerController controller, boolean includeCurrent) {
        int actualRepeat = repeatCount;
        assert !controller.selectionModel.isEmpty();
        for(int repeat=0; repeat < actualRepeat; repeat++) {
           List<SelectedRegion> newSelection = controller.editingModel.splitSelectedRegions(controller.selectionModel.getSelectedRegions());
           List<SelectedRegion> originalSelection = new ArrayList<SelectedRegion>();
           for(int i=0; i < newSelection.size(); i++) {
               SelectedRegion newSelectedRegion = newSelection.get(i);
               SelectedRegion selectedRegion = newSelectedRegion.getOriginalRegion();
               Interval sequenceInterval = newSelectedRegion.getSelectedSequences();
               int residueStart = newSelectedRegion.getSelectedResidues().getMin();
               // With includeCurrent the target is the column before the caret, so a caret at 5
               // acts on column 4.
               if(includeCurrent) {
                   residueStart--;
               }
               int shift = 0;
               // A target of -1 (caret at 0 with includeCurrent) skips the edit and leaves the
               // caret at 0.
               if(residueStart >= 0) {
                   // The returned shift is added to the caret below and, when it equals 1, is
                   // treated as an insertion by shiftRegion.
                   shift = controller.editingModel.shiftGapsIntoRange(sequenceInterval.getMin(), sequenceInterval.getMaxInclusive(),
                                                                residueStart, residueStart, controller.gapOffset, forward);
                   // Regions still to be processed and carets already built on the same rows are
                   // both moved, since the edit moved columns in those sequences.
                   for(int j=i+1; j < newSelection.size(); j++) {
                       newSelection.set(j, shiftRegion(newSelection.get(j),  sequenceInterval, residueStart, shift == 1));
                   }

                   for(int j=0; j < originalSelection.size(); j++) {
                       originalSelection.set(j, shiftRegion(originalSelection.get(j),  sequenceInterval, residueStart, shift == 1));
                   }

               } else {
                   residueStart = 0;
               }
               // A region that held only the consensus keeps its caret on row -1.
               if(selectedRegion != null && selectedRegion.onlyContainsConsensusSequence()) {
                   originalSelection.add(new SelectedRegion(new Interval(-1), new Interval(residueStart+shift, residueStart+shift)));
               } else {
                   originalSelection.add(new SelectedRegion(sequenceInterval, new Interval(residueStart+shift, residueStart+shift)));
               }
           }
           // The LinkedHashSet drops carets that became identical while keeping their order.
           LinkedHashSet<SelectedRegion> s = new LinkedHashSet<SelectedRegion>(originalSelection);
           controller.selectionModel.setSelectedRegions(new ArrayList<SelectedRegion>(s));
        }
        return null;
    }

    /**
     * Only regions on the same rows, with the interval in either direction, are moved. After a
     * removal, a caret right of residueStart moves left one column, so 7 becomes 6 when
     * residueStart is 5. After an insertion, a caret at or left of residueStart moves right one.
     * The result keeps a link to the original region.
     */
    private static SelectedRegion shiftRegion(SelectedRegion originalSelectedRegion, Interval sequencesChanged, int residueStart, boolean inserted) {
        boolean sameSequences = sequencesChanged.equals(originalSelectedRegion.getSelectedSequences()) || sequencesChanged.reverse().equals(originalSelectedRegion.getSelectedSequences());
        SelectedRegion originalRegion = originalSelectedRegion.getOriginalRegion();
        if(originalRegion == null) {
            originalRegion = originalSelectedRegion;
        }
        if(sameSequences && originalSelectedRegion.getSelectedResidues().getMin() > residueStart && !inserted) {
            int shiftedResidue = originalSelectedRegion.getSelectedResidues().getMin() - 1;
            return new SelectedRegion(originalSelectedRegion.getSelectedSequences(), 
                                      new Interval(shiftedResidue, shiftedResidue), originalRegion);
        } else if(sameSequences && originalSelectedRegion.getSelectedResidues().getMin() <= residueStart && inserted) {
            int shiftedResidue = originalSelectedRegion.getSelectedResidues().getMin() + 1;
            return new SelectedRegion(originalSelectedRegion.getSelectedSequences(),
                                      new Interval(shiftedResidue, shiftedResidue), originalRegion);
        } else {
            return originalSelectedRegion;
        }

    }

}
