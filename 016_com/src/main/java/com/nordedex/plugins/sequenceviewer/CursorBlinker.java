/*
 * Blinks the editing cursor of a sequence viewer by toggling its visibility every 500 ms and
 * repainting. The constructor caches the viewer's selection model and starts the timer right away.
 * stop() halts the timer.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

/**
 * Utility class which handles blinking the cursor.
 */
public class CursorBlinker {

    private SequenceViewer viewer;
    private SelectionModel selectionModel;

    /**
     * The end index and cursor position are not used here. Every call repaints the whole sequence
     * panel. A negative startSequence also repaints the main panel's top component.
     */
    public void refreshRange(int startSequence, int endSequence, final int cursorPos) {
        viewer.sequencePanel.repaint();
        if (startSequence < 0) {
            viewer.mainPanel.getTopComponent().repaint();
        }
    }


    /**
     * Swing timer ticks arrive on the event thread. While blinking is disabled the timer keeps
     * running but each tick returns at once. Visibility flips only once per tick, however many
     * regions are selected.
     */
    private Timer cursorTimer = new NamedTimer("SequenceViewerFlashingCursorTimer", 500, new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            if (!viewer.editingState.isCursorBlinkEnabled()) {
                return;
            }

            List<SelectedRegion> selectedRegions = selectionModel.getSelectedRegions();
            if (!selectedRegions.isEmpty()) {
                viewer.sequencePanel.invertCursorVisibilityWhenEditing();
            }
            for (SelectedRegion selectedRegion : selectedRegions) {
                Interval i = selectedRegion.getSequenceInterval();
                int cursorPos = selectedRegion.getResidueInterval().getMin();

                // Each region is repainted twice: once for the cursor at its first residue, and
                // once for the residue just before it.
                refreshRange(i.getMin(), i.getMaxExclusive() - 1, cursorPos);
                int start = i.getMin();
                // Example: a region starting at residue 0 gives cursorPos -1. On a circular
                // sequence of length 200 that becomes 199; otherwise it stays -1.
                cursorPos --;
                // on a circular sequence the cursor before the first residue wraps to the end
                if (cursorPos < 0 && viewer.isCircular(start)) {
                    cursorPos = viewer.sequences.getLength(start) - 1;
                }
                refreshRange(i.getMin(), i.getMaxExclusive() - 1, cursorPos);
            }
        }
    }
    );

    /**
     * @param viewer the viewer which this CursorBlinker will work on
     */
    public CursorBlinker(SequenceViewer viewer) {
        this.viewer = viewer;
        this.selectionModel = viewer.selectionModel;
        assert selectionModel != null;
        cursorTimer.start();
    }

    /**
     * Stops the CursorBlinker from blinking the cursor.
     */
    public void stop() {
        cursorTimer.stop();
    }


}
