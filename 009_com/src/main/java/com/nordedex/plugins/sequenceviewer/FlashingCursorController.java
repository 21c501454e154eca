/*
 * Blinks the editing cursor in the sequence viewer. A 500 ms named Swing timer starts in the
 * constructor and runs until stopFlashing. On each tick it toggles cursor visibility on the canvas
 * whenever there are cursor regions, then repaints through repaintCursorRow. That method always
 * repaints the whole canvas, and also the top component when the row is negative or belongs to the
 * reference sequence.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

public class FlashingCursorController {
    private SequenceViewerManager viewer;


    private SequenceViewerSelectionController selectionModel;

    /**
     * Ticks on the Swing event thread and does nothing unless the viewer is in editing mode.
     */
    private Timer flashTimer = new NamedTimer("SequenceViewerFlashingCursorTimer", 500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!viewer.editing.isEditing()) {
                return;
            }
            List<SelectedRegion> selections = selectionModel.getCursorRegions();
            if (!selections.isEmpty()) {
                viewer.canvas.invertCursorVisibilityWhenEditing();
            }
            for (SelectedRegion selection : selections) {
                Interval region = selection.getSequenceInterval();
                int x1 = selection.getResidueInterval().getMin();
                repaintCursorRow(region.getMin(), region.getMaxExclusive() - 1, x1);
                int row = region.getMin();
                // The column just before the cursor is repainted as well. In single-sequence view,
                // a cursor at column 0 wraps to the row's last residue, so a sequence of length
                // 120 gives column 119.
                x1--;
                if (x1 < 0 && viewer.isSingleSequenceView()) {
                    x1 = viewer.residues.getSequenceLength(row) - 1;
                }

                repaintCursorRow(region.getMin(), region.getMaxExclusive() - 1, x1);
            }
        }
    });

    public void repaintCursorRow(int row, int row2, int x1) {
        viewer.canvas.repaint();

        if (row < 0 || viewer.referenceSequence.contains(row)) {
            viewer.panel.getTopComponent().repaint();
        }
    }

    public FlashingCursorController(SequenceViewerManager viewer) {
        this.viewer = viewer;
        selectionModel = this.viewer.selectionManager;

        assert this.selectionModel != null;

        flashTimer.start();
    }

    public void stopFlashing() {
        flashTimer.stop();
    }
}
