/*
 * Subclass of the primer editing panel that answers its sequence questions from the enclosing
 * annotation editing panel and from the sequence info and length captured at construction.
 * Direction, type and the primer pair are read from the enclosing panel on every call, so they
 * follow its current state. Subsequence, circularity and length come from the captured values. Gap
 * adjustment builds its adjuster once, on first use, through the enclosing panel's task runner,
 * and reuses it after that.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.options.OptionsParent;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;

import javax.swing.event.ChangeListener;

class SequenceViewerAnnotationEditingPanel$10 extends PrimerEditingPanel {
   /**
    * Null until the first call to getAdjustedGappedPosition, then kept for the life of this panel.
    */
   private SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster gappedIndexAdjuster;
   final SequenceViewerAnnotationEditingPanel.SequenceInfo val$currentSequence;
   final int val$sequenceLength;
   final SequenceViewerAnnotationEditingPanel this$0;

   SequenceViewerAnnotationEditingPanel$10(SequenceViewerAnnotationEditingPanel panel, OptionsParent options, ChangeListener changeListener, int index, DefaultNucleotideSequence sequence, SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerAnnotationEditingPanel.SequenceInfo currentSequence, int sequenceLength) {
      this.this$0 = panel;
      this.val$currentSequence = currentSequence;
      this.val$sequenceLength = sequenceLength;
      // The captured values are stored before the superclass constructor runs, so overrides such
      // as sequenceLength() and isCircular() already return them if that constructor calls them.
      super(options, changeListener, index, sequence, annotation);
   }

   protected SequenceAnnotationInterval.Direction getDirection() {
      return this.this$0.getDirection();
   }

   protected CharSequence getSubsequence(int start, int end) {
      // Reads from the sequence captured at construction and passes its circular flag along, so
      // start and end are taken against that sequence rather than the panel's own.
      return SequenceViewerAnnotationEditingPanel.getSubSequence(this.val$currentSequence.sequence, this.val$currentSequence.circular, start, end);
   }

   protected int getAdjustedGappedPosition(int gappedPosition, int adjustment, boolean outwards) {
      // The first call blocks while the gap calculation task runs under the given progress label;
      // every later call reuses its result.
      if (this.gappedIndexAdjuster == null) {
         GapCalculationTask gapCalculationTask = new GapCalculationTask(this);
         this.gappedIndexAdjuster = this.this$0.manager.taskRunner.runTask("Calculating gap information...", false, false, gapCalculationTask);
      }

      return this.gappedIndexAdjuster.getAdjustedPosition(gappedPosition, adjustment, outwards);
   }

   protected String getType() {
      return this.this$0.getType();
   }

   @Override
   public SequenceViewerExtension.SequenceAnnotationWrapper getPair() {
      return this.this$0.getPrimerPair();
   }

   protected boolean isCircular() {
      return this.val$currentSequence.circular;
   }

   protected int sequenceLength() {
      return this.val$sequenceLength;
   }
}
