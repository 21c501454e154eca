/*
 * Blinks the editing cursors in a sequence viewer by firing a Swing timer every 500 ms from
 * construction until stopBlinking is called. On each tick, and only while the viewer is editing,
 * it reads the insertion blocks from the viewer's cursor model, flips cursor visibility once, and
 * then asks for a repaint of each block's row and the row above it.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

import unnamed.SequenceRegion;
import unnamed.SequenceSelection2;

/**
 * This class toggles the visibility of the cursors every 500 milliseconds while editing.
 */
public class CursorBlinker {
    private SequenceViewer2 sequenceViewer;
    private SequenceSelection2 cursorModel;

    /**
     * Visibility is inverted once per tick for all blocks together, so every cursor blinks in
     * step; nothing is flipped when there are no insertion blocks.
     */
    private Timer blinkTimer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(!sequenceViewer.editState.isEditing()) {
                return;
            }
            List<SequenceRegion> regions = cursorModel.getInsertionBlocks();
            if(!regions.isEmpty()) {
                sequenceViewer.sequencePanel.invertCursorVisibilityWhenEditing();
            }
            for (SequenceRegion region : regions) {
                Interval visibleRegion = region.getBaseInterval();
                int row = region.getRowInterval().getMin();
                repaintRegion(visibleRegion.getMin(), visibleRegion.getMaxExclusive() - 1, row);
                int startBase = visibleRegion.getMin();
                // The row above is repainted too; on row 0 of a wrapped position it becomes the
                // last row, e.g. with 3 rows at startBase, row -1 becomes 2.
                row = row - 1;
                if(row < 0 && sequenceViewer.isWrappingAt(startBase)) {
                    row = sequenceViewer.rowLayout.getRowCount(startBase) - 1;
                }
                repaintRegion(visibleRegion.getMin(), visibleRegion.getMaxExclusive() - 1, row);
            }
        }
    });

    /**
     * The start, end and row arguments only decide whether the top component is also repainted
     * (when start is negative); the whole sequence panel is repainted every time.
     */
    public void repaintRegion(int start, int end, int row) {
        sequenceViewer.sequencePanel.repaint();
        if(start < 0) {
            sequenceViewer.viewerPanel.getTopComponent().repaint();
        }
    }

    /**
     * The viewer's cursorModel must already be set, because the timer reads it on every tick.
     */
    public CursorBlinker(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        cursorModel = sequenceViewer.cursorModel;
        assert cursorModel != null;

        blinkTimer.start();
    }

    /**
     * A Swing timer keeps firing until stopped, so this must be called when the viewer is
     * discarded.
     */
    public void stopBlinking() {
        blinkTimer.stop();
    }
}
