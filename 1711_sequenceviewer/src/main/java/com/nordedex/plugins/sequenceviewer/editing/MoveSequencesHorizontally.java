/*
 * Moves one sequence along the alignment so that it has targetPosition leading gaps, optionally
 * reverse complementing it first. promptMoveRead asks for a 1-based position and the flag, and
 * performs the action only if something changes. apply2 then reverse complements if asked, calls
 * moveReadTo, selects the row and, outside batch mode, scrolls to the middle of the read.
 * moveReadTo changes the leading gaps by inserting gaps, or deleting columns, at column 0 of that
 * row only.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;

public class MoveSequencesHorizontally extends EditAction {
    private final int sequenceIndex;
    /**
     * 0-based count of leading gaps the sequence should end up with.
     */
    private int targetPosition;
    private boolean reverseComplement;

    public MoveSequencesHorizontally(int sequenceIndex, int targetPosition, boolean reverseComplement) {
        this.sequenceIndex = sequenceIndex;
        this.targetPosition = targetPosition;
        this.reverseComplement = reverseComplement;
    }

    @Override
    public String toString() {
        return "EditingActionMoveSequencesHorizontally sequence " + sequenceIndex + " to " + targetPosition + " reverse=" + reverseComplement;
    }

    @Override
    public EditAction apply2(final SequenceViewerManager context, boolean setModified, boolean isUndoing) {
        // Runs first, so the move is measured against the sequence as it is after reverse
        // complementing.
        if(reverseComplement) {
            ReverseComplementAllAction.reverseComplementSequence(sequenceIndex, context, true, null);
        }
        moveReadTo(sequenceIndex, targetPosition, context);
        context.sequencesChanged();
        context.selection.selectSequence(sequenceIndex);

        if (!context.editing.isBatchMode()) {
            SequenceCharSequence seq = context.sequences.getSequence(sequenceIndex);
            // Midpoint of the non-gap span: 10 leading gaps and trailing gaps starting at 30 give
            // column 20.
            int position = (seq.getLeadingGapsLength() + seq.getTrailingGapsStartIndex()) / 2;
            final SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(sequenceIndex, position);
            // Zooming is deferred with invokeLater, so it runs after this call returns.
            ThreadUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    context.zoom.zoomTo(context.zoom.currentZoom, new SequenceViewerZoom.LocationRange(location, location));
                }
            });
        }

        return null;
    }

    public static void moveReadTo(int sequenceIndex, int targetPos, SequenceViewerManager context) {
        SequenceCharSequence seq = context.sequences.getSequence(sequenceIndex);
        // Example: 5 leading gaps and target 8 give delta 3, so three gaps are inserted at column
        // 0. Target 2 gives -3, deleting columns 0..2 of this row, which lie inside its leading
        // gaps.
        int delta = targetPos - seq.getLeadingGapsLength();
        if(delta > 0) {
            EditPosition edit = new EditPosition(sequenceIndex, sequenceIndex, 0, SequenceCharSequence.withOnlyGaps(delta), false, false, false);
            context.editing.insert(edit);
        } else {
            context.editing.deleteRange(sequenceIndex, sequenceIndex, 0, -delta - 1, context.alignmentLength, false);
        }
    }

    public static void promptMoveRead(final SequenceViewerManager context, int sequenceIndex) {
        if(!context.editing.canEdit(false, false, false, false, false, false, false, true, true)) {
            return;
        }
        Options options = new Options(MoveSequencesHorizontally.class);
        int currentPosition = context.sequences.getLeadingGapsLength(sequenceIndex);
        // The dialog works in 1-based positions from 1 to alignmentLength, so the current start is
        // shown as leading gaps plus one.
        Options.IntegerOption positionOption = options.addIntegerOption("position", "Position:", currentPosition + 1, 1, context.alignmentLength);
        Options.BooleanOption reverseOption = options.addBooleanOption("reverseComplement", "Also reverse complement",false);
        if(!Dialogs.showOptionsDialog(options, "Move read to position", false)) {
            return;
        }

        int position = (Integer)positionOption.getValue() - 1;
        boolean reverseComplement = (Boolean)reverseOption.getValue();
        // The position is converted back to 0-based. Nothing is performed when the position is
        // unchanged and no reverse complement is asked for.
        if(position != currentPosition || reverseComplement) {
            context.editing.perform(new MoveSequencesHorizontally(sequenceIndex, position, reverseComplement));
        }
    }
}
