/*
 * Moves one read of a contig. It asks the user for a new 1-based start, selects the read's span
 * between its leading and trailing gaps, and applies a move edit by the difference between the new
 * and old start.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import javax.swing.JOptionPane;

/**
 * Moves a read of a contig to another position.
 */
public final class MoveRead {
    private MoveRead() {
    }

    /**
     * Asks for the position where the read should start, selects the read and moves it there.
     */
    public static void moveRead(SequenceViewerManager manager, int sequenceIndex) {
        // The read covers the columns from the end of its leading gaps up to where its trailing
        // gaps begin.
        int start = manager.residues.getLeadingGapsLength2(sequenceIndex);
        int end = manager.residues.getTrailingGapsStart(sequenceIndex);
        String answer = JOptionPane.showInputDialog(manager.canvas, "Move the read to start at position:", Integer.toString(start + 1));
        if (answer == null) {
            return;
        }
        int newStart;
        try {
            // Converts the 1-based answer to 0-based. For a read at start 4 (shown as 5), typing
            // 10 gives newStart 9, so the read moves by 5.
            newStart = Integer.parseInt(answer.trim()) - 1;
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(manager.canvas, "\"" + answer + "\" is not a position.", "Move Read", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An unchanged start makes no selection and no edit.
        if (newStart == start) {
            return;
        }
        manager.selectionManager.applySelectionState(new SequenceViewerSelectionState(new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, end)));
        manager.editing.applyAction(new MoveResiduesEdit(newStart - start));
    }
}
