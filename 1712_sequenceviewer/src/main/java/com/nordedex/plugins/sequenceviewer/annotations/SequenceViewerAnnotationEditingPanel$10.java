/*
 * Wraps the primer editor so it edits annotations from the enclosing
 * SequenceViewerAnnotationEditingPanel. Direction, type and primer pair are read from this$0 on
 * every call. The sequence, circular flag and length are fixed when the panel is built.
 * getSubsequence slices currentSequence through the outer panel's static getSubSequence, so
 * circular sequences are handled there. Gap mapping is built on the first
 * getAdjustedGappedPosition call and reused after that.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.options.EditingOptions;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;

import javax.swing.event.ChangeListener;

class SequenceViewerAnnotationEditingPanel$10 extends PrimerEditingPanel {
    /**
     * Stays null until the first getAdjustedGappedPosition call, then the same mapper serves every
     * later call on this panel.
     */
    private SequenceViewerAnnotationEditingPanel.GapIndexMapper gappedIndexAdjuster;
    final SequenceViewerAnnotationEditingPanel.SequenceData currentSequence;
    final int sequenceLength;
    final SequenceViewerAnnotationEditingPanel this$0;

    SequenceViewerAnnotationEditingPanel$10(SequenceViewerAnnotationEditingPanel patchedOuterThis, EditingOptions optionsPanel, ChangeListener changeListener, int charactersPerLine, DefaultNucleotideSequence consensusSequence, SequenceViewerExtension.SequenceAnnotationWrapper primerPair, 
            SequenceViewerAnnotationEditingPanel.SequenceData currentSequence, int sequenceLength)
    {
        super(optionsPanel, changeListener, charactersPerLine, consensusSequence, primerPair);
        this.this$0 = patchedOuterThis;
        this.currentSequence = currentSequence;
        this.sequenceLength = sequenceLength;
    }

    protected SequenceAnnotationInterval.Direction getDirection() {
        return this$0.getDirection();
    }

    protected CharSequence getSubsequence(int start, int end) {
        return SequenceViewerAnnotationEditingPanel.getSubSequence(currentSequence.sequence, currentSequence.circular, start, end);
    }

    protected int getAdjustedGappedPosition(int indexToAdjust, int bases, boolean postprocessForExclusiveCoordinates) {
        // the gap information is calculated once, on first use
        if(gappedIndexAdjuster == null) {
            final AnnotationEditingRunnable runnable = new AnnotationEditingRunnable(this);
            // The mapper is computed under a progress runner titled "Calculating gap
            // information...", and the runnable's result becomes the cached mapper.
            gappedIndexAdjuster = this$0.manager.progressRunner.runWithProgress("Calculating gap information...", false, false, runnable);
        }
        // Shifts indexToAdjust by bases through the cached mapper, passing the
        // exclusive-coordinate flag through unchanged.
        return gappedIndexAdjuster.shiftGappedIndex(indexToAdjust, bases, postprocessForExclusiveCoordinates);
    }

    protected String getType() {
        return this$0.getType();
    }

    @Override
    public SequenceViewerExtension.SequenceAnnotationWrapper getPair() {
        return this$0.getPrimerPair();
    }

    protected boolean isCircular() {
        return currentSequence.circular;
    }

    protected int sequenceLength() {
        return sequenceLength;
    }

}
