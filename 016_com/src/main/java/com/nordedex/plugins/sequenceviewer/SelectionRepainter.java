/*
 * Blinks the editing cursor. The constructor starts a Swing timer that fires every 500 ms. While
 * the viewer is editing, each tick toggles cursor visibility once and repaints around every
 * zero-width selection. The timer keeps running until stopTimer is called.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

public class SelectionRepainter {

    private SequenceViewerController viewer;
    private SelectionController selection;

    private Timer timer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            if (!viewer.editingModel.isEditing()) {
                return;    
            }

            List<SelectedRegion> zeroResidueRegions = selection.getSelectedRegionsWithoutResidues();
            if(!zeroResidueRegions.isEmpty()) {
                viewer.canvas.invertCursorVisibilityWhenEditing();
            }
            for(SelectedRegion region : zeroResidueRegions) {
                Interval range = region.getSelectedSequences();
                int residue = region.getSelectedResidues().getMin();
                int sequence = range.getMin();

                // Repaints at the cursor's residue and then at the one before it, so both
                // neighbours of a zero-width cursor are redrawn. On a wrap-around sequence of
                // length 500, a cursor at 0 repaints 0 and 499.
                repaintRegion(range.getMin(), range.getMaxExclusive() - 1, residue);
                //the cursor before the first residue wraps to the end of the sequence
                if (--residue < 0 && viewer.hasWrapAround(sequence)) {
                    residue = viewer.sequenceStore.getSequenceLength(sequence) - 1;
                }

                repaintRegion(range.getMin(), range.getMaxExclusive() - 1, residue);
            }
        }
    });

    /**
     * Repaints the whole canvas whatever the range. The panel's top component is repainted too
     * when the range starts above the first sequence.
     */
    public void repaintRegion(int minimumSequence, int maximumSequence, int residueIndex) {
        viewer.canvas.repaint();
        if(minimumSequence < 0) { //above the first sequence
            viewer.panel.getTopComponent().repaint();
        }
    }

    public SelectionRepainter(SequenceViewerController viewer) {
        this.viewer = viewer;
        selection = viewer.selectionModel;
        assert(selection != null);
        timer.start();
    }

    public void stopTimer() {
        timer.stop();
    }
}
