/*
 * Blinks the text cursor while the sequence viewer is being edited inline. A timer starts when the
 * object is built and keeps running until stop() is called. On each tick it does nothing unless
 * editing is active. Otherwise it flips the canvas cursor visibility and asks for repaints at each
 * selected region's cursor residue and at the residue just before it.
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

/**
 * A class that flashes the cursor on regular intervals when sequence viewer is in inline editing mode.
 */
public class CursorFlasher {
    private SequenceViewerManager viewer;

    private SequenceViewerSelectionController selection;

    private Timer cursorTimer = new NamedTimer("SequenceViewerFlashingCursorTimer", 500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if(!viewer.editing.isEditing()) {
                return;
            }

            List<SelectedRegion> regions = selection.getSequenceRegions();
            // Visibility flips once per tick, not once per region, so all cursors blink together.
            if (!regions.isEmpty())
                viewer.canvas.invertCursorVisibilityWhenEditing();

            for (SelectedRegion region : regions) {
                // Repaint the sequences that contains the cursor's old and new location
                Interval sequences = region.getSequences();
                int residue = region.getResidues().getMin();
                repaintRange(sequences.getMin(), sequences.getMaxExclusive() - 1, residue);
                int firstSequence = sequences.getMin();
                // Example: a cursor at residue 0 in a single-sequence view of length 120 gives
                // 119, the wrapped previous position. In other views the residue stays -1.
                if (--residue < 0 && viewer.isSingleSequenceView()) {
                    residue = viewer.residues.getSequenceLength(firstSequence)-1;
                }
                repaintRange(sequences.getMin(), sequences.getMaxExclusive() - 1, residue);
            }
        }
    });

    public void repaintRange(int startSequence, int endSequence, int residue) {
        viewer.canvas.repaint();
        if(startSequence < 0 || viewer.referenceSequence.isReferenceSequence(startSequence)) {
            viewer.panel.getTopComponent().repaint();
        }
    }


    public CursorFlasher(SequenceViewerManager viewer) {
        this.viewer = viewer;
        // The viewer's selection manager must already be set when this runs, though the assert
        // only checks that when assertions are on.
        selection = viewer.selectionManager;
        assert selection != null;
        cursorTimer.start();
    }

    public void stop() {
        cursorTimer.stop();
    }
}
