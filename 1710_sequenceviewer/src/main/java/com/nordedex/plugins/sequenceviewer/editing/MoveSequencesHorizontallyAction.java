package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;

public class MoveSequencesHorizontallyAction extends EditingAction {

    private final int sequenceIndex;
    private int targetPosition;
    private boolean reverse;


    public MoveSequencesHorizontallyAction(int sequence, int targetPosition, boolean reverse) {
        sequenceIndex = sequence;
        this.targetPosition = targetPosition;
        this.reverse = reverse;
    }

    @Override
    public String toString() {
        return "EditingActionMoveSequencesHorizontally sequence "+sequenceIndex+" to "+targetPosition  + " reverse="+reverse;
    }


    @Override
    public EditingAction apply2(final SequenceViewerContext context, boolean setModified, boolean debug) {
        // The reverse complement runs first, so the leading gap length used by moveSequence is
        // measured on the complemented sequence.
        if (reverse)
            EditingActionReverseComplement.reverseComplementSequence(sequenceIndex, context, true, null);

        moveSequence(sequenceIndex, targetPosition, context);

        context.refreshAll();

        context.selection.selectSequence(sequenceIndex);

        if (!context.editing.isLocked()) {
            SequenceCharSequence sequence = context.sequences.getSequence(sequenceIndex);
            // Scrolls to the middle of the residues. For example, 10 leading gaps and trailing
            // gaps starting at 50 give column 30.
            final SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(sequenceIndex, (sequence.getLeadingGapsLength()+sequence.getTrailingGapsStartIndex())/2);
            // The scroll is deferred through invokeLater instead of running inside apply2.
            ThreadUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    context.zoom.scrollTo(context.zoom.current, new SequenceViewerZoom.Region(location, location));
                }
            });
        }
        return null;
    }

    public static void moveSequence(int sequenceIndex, int targetPosition, SequenceViewerContext context) {
        // For example, 10 leading gaps with target 15 gives shift 5, so 5 gaps are inserted at
        // column 0.
        int shift = targetPosition - context.sequences.getSequence(sequenceIndex).getLeadingGapsLength();

        if (shift>0) {
            //we need to insert some gaps
            SequencePosition p = new SequencePosition(sequenceIndex, sequenceIndex, 0, SequenceCharSequence.withOnlyGaps(shift), false, false, false);
            context.editing.insertGaps(p);
        } else {
            //we need to delete some gaps
            context.editing.moveResidues(sequenceIndex, sequenceIndex, 0, -shift-1, context.alignmentLength, false);
        }
    }

    public static void showMoveDialog(SequenceViewerContext context, int selectedIndex) {
        // The dialog is not shown at all when checkEditable reports the document as not editable.
        if (!context.editing.checkEditable(false, false, false, false, false, false, false, true, true))
            return;

        Options moveSequenceOptions = new Options(MoveSequencesHorizontallyAction.class);
        int oldPosition = context.sequences.getResidueStart(selectedIndex);
        Integer minPosition = 1;
        // Positions are shown 1-based and limited to 1..alignmentLength. For example, a residue
        // start of 20 is shown as 21.
        Options.IntegerOption option = moveSequenceOptions.addIntegerOption("position", "Position:", oldPosition+1, minPosition, context.alignmentLength);
        Options.BooleanOption reverse = moveSequenceOptions.addBooleanOption("reverseComplement", "Also reverse complement", false);
        if (Dialogs.showOptionsDialog(moveSequenceOptions, "Move read to position", false)) {
            // Converts back to 0-based. The action is queued only when the position changed or a
            // reverse complement was requested.
            int newPosition = option.getValue() - 1;
            boolean reversed = reverse.getValue();
            if (newPosition!=oldPosition  || reversed)
                context.editing.addAction(new MoveSequencesHorizontallyAction(selectedIndex, newPosition, reversed));
        }
    }
}
