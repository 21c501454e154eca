/*
 * Adapts the shared primer editing panel to the sequence viewer. Direction, type and primer pair
 * come from the annotation editing panel. Subsequences, circularity and length come from the
 * sequence context and length fixed at construction.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.options.OptionsBuilder;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;

import javax.swing.event.ChangeListener;

class SequenceViewerPrimerEditingPanel extends PrimerEditingPanel {
    final SequenceViewerAnnotationEditingPanel.SequenceContext currentSequence;
    /**
     * Built on the first request for a gapped position and then reused; it stays valid for the
     * panel's lifetime because currentSequence is final.
     */
    private SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster gappedIndexAdjuster;
    final int sequenceLength;
    final SequenceViewerAnnotationEditingPanel editingPanel;

    SequenceViewerPrimerEditingPanel(SequenceViewerAnnotationEditingPanel editingPanel, OptionsBuilder sp2Options, ChangeListener optionsChangeListener, int index, DefaultNucleotideSequence primer, SequenceViewerExtension.SequenceAnnotationWrapper pair, SequenceViewerAnnotationEditingPanel.SequenceContext sequenceContext, int sequenceLength) {
        super(sp2Options, optionsChangeListener, index, primer, pair);
        this.editingPanel = editingPanel;
        this.currentSequence = sequenceContext;
        this.sequenceLength = sequenceLength;
    }

    protected SequenceAnnotationInterval.Direction getDirection() {
        return editingPanel.getDirection();
    }

    protected CharSequence getSubsequence(int start, int end) {
        // Delegates to the editing panel's static helper and passes the context's circular flag
        // along with the range.
        return SequenceViewerAnnotationEditingPanel.getSubSequence(currentSequence.sequence, currentSequence.circular, start, end);
    }

    protected int getAdjustedGappedPosition(int gappedPosition, int adjustment, boolean outwards) {
        if(gappedIndexAdjuster == null) {
            GappedIndexAdjusterTask task = new GappedIndexAdjusterTask(this);
            // The first call builds the adjuster through the editing panel's progress runner with
            // a gap-information message; later calls reuse the cached adjuster.
            gappedIndexAdjuster = editingPanel.manager.progressRunner.runWithProgress("Calculating gap information...", false, false, task);
        }
        return gappedIndexAdjuster.adjustGappedPosition(gappedPosition, adjustment, outwards);
    }

    protected String getType() {
        return editingPanel.getType();
    }

    public SequenceViewerExtension.SequenceAnnotationWrapper getPair() {
        return editingPanel.getPrimerPair();
    }

    protected boolean isCircular() {
        return currentSequence.circular;
    }

    protected int sequenceLength() {
        return sequenceLength;
    }
}
