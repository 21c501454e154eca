/*
 * Positions one sequence so that its leading gap count equals newPosition, optionally reverse
 * complementing it first. promptForMove confirms the document is editable, asks for a 1-based
 * position and the reverse option, and submits the action through performAction. apply reverse
 * complements if asked, calls moveSequence, reinitialises contig ordering and selects the
 * sequence. Unless the editor is reverting, it also schedules a zoom onto the middle of the
 * sequence through ThreadUtilities.invokeLater. moveSequence either inserts gaps at column 0 or
 * calls shiftGapsInRange on the leading columns.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;

public class MoveSequencesHorizontally extends EditingAction {

    private final int sequenceIndex;
    private int newPosition;
    private boolean reverseComplement;

    public MoveSequencesHorizontally(int sequenceIndex, int newPosition, boolean reverseComplement) {
        this.sequenceIndex = sequenceIndex;
        this.newPosition = newPosition;
        this.reverseComplement = reverseComplement;
    }

    @Override
    public String toString() {
        return "EditingActionMoveSequencesHorizontally sequence " + sequenceIndex+" to "+newPosition + " reverse="+reverseComplement;
    }

    @Override
    public EditingAction apply(final SequenceViewerManager manager, boolean setModified, boolean undoing) {
        if(reverseComplement) {
            // The reverse complement happens before the move, so newPosition is measured against
            // the reversed sequence's leading gaps.
            ReverseComplement.reverseComplement(sequenceIndex, manager, true,null);
        }

        moveSequence(sequenceIndex, newPosition, manager);

        manager.initializeContigOrdering();
        manager.selectionManager.selectSequence(sequenceIndex);
        if(!manager.editing.isReverting()) {
            final SequenceCharSequence residues = manager.residues.getSequence(sequenceIndex);
            // The zoom column is the mean of the leading gap length and the trailing gap start,
            // e.g. 20 and 120 give 70, the middle of the residues.
            final SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(sequenceIndex, (residues.getLeadingGapsLength() + residues.getTrailingGapsStartIndex()) / 2);
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                    manager.zoom.setZoom(manager.zoom.currentZoom, new SequenceViewerZoom.ZoomLevel(location, location));
                }
            });
        }
        return null;
    }

    public static void moveSequence(int sequenceIndex, int newPosition, SequenceViewerManager manager) {
        int currentLeadingGaps = manager.residues.getSequence(sequenceIndex).getLeadingGapsLength();
        // Example: 5 leading gaps and newPosition 8 give 3, so 3 gaps are inserted at column 0;
        // newPosition 2 gives -3, and shiftGapsInRange covers columns 0..2; equal values give a
        // range of 0..-1.
        int insertGaps = newPosition - currentLeadingGaps;
        if(insertGaps > 0) {
            RegionSelection selection = new RegionSelection(sequenceIndex, sequenceIndex, 0, SequenceCharSequence.withOnlyGaps(insertGaps), false, false, false);
            manager.editing.applyInsertion(selection);
        }else {
            manager.editing.shiftGapsInRange(sequenceIndex, sequenceIndex, 0, -insertGaps-1, manager.maxSequenceLength, false);
        }
    }

    public static void promptForMove(SequenceViewerManager manager, int sequenceIndex) {
        // Nothing happens if the editability check with these options fails.
        if(!manager.editing.confirmEditableWithOptions(false,false,false,false,false,false,true,true)) {
            return;
        }

        Options options = new Options(MoveSequencesHorizontally.class);
        int oldSequenceMin = manager.residues.getResidueStart(sequenceIndex);
        Options.IntegerOption positionOption = options.addIntegerOption("position", "Position:", oldSequenceMin+1, 1, manager.maxSequenceLength);
        Options.BooleanOption reverseComplement = options.addBooleanOption("reverseComplement", "Also reverse complement", false);
        if(!Dialogs.showOptionsDialog(options, "Move read to position", false)) {
            return;
        }

        // The dialog value is 1-based, defaults to the current residue start plus 1 and is bounded
        // by 1..maxSequenceLength, so 1 is subtracted to get a 0-based position.
        int newSequenceMin = positionOption.getValue()-1;
        boolean reverse = reverseComplement.getValue();
        // No action is submitted when the position is unchanged and no reverse complement is
        // requested.
        if(newSequenceMin == oldSequenceMin && !reverse) {
            return;
        }

        manager.editing.performAction(new MoveSequencesHorizontally(sequenceIndex, newSequenceMin, reverse));
    }
}
