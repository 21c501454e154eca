package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

/**
 * Checks an annotation edit when the dialog's confirming action is performed. It returns false
 * when the user declines a warning or an input rule is broken, and true otherwise. It first waits,
 * under a delay dialog, for the primer intervals panel to finish calculating characteristics. Then
 * it runs its checks on the enclosing panel's state in a fixed order, and the first one that fails
 * stops the rest.
 */
class SequenceViewerAnnotationEditingPanel$18 extends Dialogs.DialogAction {
   final SequenceViewerAnnotationEditingPanel this$0;

   SequenceViewerAnnotationEditingPanel$18(SequenceViewerAnnotationEditingPanel panel, String name) {
      this.this$0 = panel;
      super(name);
   }

   public boolean performed(GDialog dialog) {
      // Blocks until the primer intervals panel, if there is one, finishes its characteristics
      // calculation; with no such panel the task returns at once.
      DelayDialog.executeTask(this.this$0, "Calculating characteristics", new Runnable() {

         final SequenceViewerAnnotationEditingPanel$18 this$1;

         {
            this.this$1 = SequenceViewerAnnotationEditingPanel$18.this;
         }

         @Override
         public void run() {
            if (this.this$1.this$0.primerIntervalsPanel != null) {
               this.this$1.this$0.primerIntervalsPanel.blockUntilCharacteristicsCalculated();
            }

         }
      });
      // Applies only to a new annotation of masked type whose selected sequence range has a max
      // inclusive index of 0 or more.
      if (this.this$0.annotation == null && this.this$0.isMaskedType() && this.this$0.selectionState.getSelectedSequenceRange().getMaxInclusive() >= 0) {
         String question = ApplicationInfo.getApplicationName() + " only considers " + "Masked" + " annotations on the consensus sequence when running operations. Are you sure you want to annotate non-consensus sequence(s)?";
         Object choice = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Masked Annotations Not on Consensus", this.this$0, Dialogs.DialogIcon.WARNING), question, "addMaskedToNonConsensusSequence", "Don't show again");
         // Any answer other than Continue, including closing the dialog, aborts the edit.
         if (choice != Dialogs.CONTINUE) {
            return false;
         }
      }

      // When several annotations are being edited at once, the interval and primer checks below
      // are skipped.
      if (this.this$0.multipleAnnotations != null) {
         return true;
      } else if (this.this$0.annotation == null && this.this$0.getIntervals().size() > 1000 && this.this$0.createSeparateAnnotationForEachInterval != null && !this.this$0.createSeparateAnnotationForEachInterval.isSelected() && !Dialogs.showOkCancelDialog("Are you sure you want to create a single annotation with " + StringUtilities.commaFormat(this.this$0.getIntervals().size()) + " intervals? This may cause performance issues. Performance should be better if you turn on '" + "Create separate annotation for each interval" + "'.", "Single Annotation?", this.this$0, Dialogs.DialogIcon.WARNING)) {
         return false;
      } else if (this.this$0.getIntervals().isEmpty()) {
         Dialogs.showMessageDialog("Annotations must have at least one interval. To delete this annotation, click on it in the Sequence View and press the Delete key.", "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
         return false;
      } else {
         String message;
         // A primer annotation must have one interval unless each interval becomes its own
         // annotation, and it may not overhang the sequence end. When both rules are broken, only
         // the interval message is shown.
         if (this.this$0.isPrimerType()) {
            message = null;
            if (this.this$0.getIntervals().size() > 1 && !this.this$0.createSeparateAnnotationForEachInterval()) {
               message = "Primer annotations can have only one interval.";
            } else if (this.this$0.annotationOverhangsSequence()) {
               message = "Primer annotations cannot overhang the end of sequence.";
            }

            if (message != null) {
               Dialogs.showMessageDialog(message, "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
               return false;
            }
         }

         // Only an existing annotation with a translation whose intervals were edited gets this
         // notice. The don't-show-again key contains the annotation type, so the choice is
         // remembered for each type.
         if (this.this$0.annotation != null && this.this$0.intervalsEdited && this.this$0.annotation.hasTranslation()) {
            message = "<html><b>Translation frame will not be updated automatically.</b><br><br>You can set the translation frame in the <i>Properties</i> section by editing or adding a 'codon_start' annotation property to have a value of 1, 2 or 3.</html>";
            boolean continueEditing = Dialogs.showContinueCancelDialogWithDontShowAgain(message, this.this$0.annotation.getType() + " Translation Frame", this.this$0, Dialogs.DialogIcon.INFORMATION, "Edit" + this.this$0.annotation.getType() + "CodonStart");
            if (!continueEditing) {
               return false;
            }
         }

         return true;
      }
   }
}
