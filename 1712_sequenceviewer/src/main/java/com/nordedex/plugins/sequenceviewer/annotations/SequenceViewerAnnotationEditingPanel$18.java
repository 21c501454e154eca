/*
 * Checks run when the annotation editing dialog's confirming action is pressed. Returning false
 * stops at the first failed check or declined prompt, and returning true lets the edit go ahead.
 * It first waits for primer characteristics, then goes through the checks in order: a
 * masked-annotation warning, an early exit when editing multiple annotations, a prompt about a
 * very large single annotation, rejection of an empty interval list, primer interval rules, and a
 * translation-frame notice.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.Geneious;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class SequenceViewerAnnotationEditingPanel$18 extends Dialogs.DialogAction {
    final SequenceViewerAnnotationEditingPanel this$0;

    SequenceViewerAnnotationEditingPanel$18(SequenceViewerAnnotationEditingPanel patchedOuterThis, String default1) {
        super(default1);
        this.this$0 = patchedOuterThis;
    }

    public boolean performed(GDialog dialog) {
        // Blocks behind a delay dialog until primer characteristics are calculated, so the checks
        // below never run while that work is pending; with no primer intervals panel it does
        // nothing.
        DelayDialog.executeTask(this$0, "Calculating characteristics", new Runnable() {
            @Override
            public void run() {
                if(this$0.primerIntervalsPanel != null) {
                    this$0.primerIntervalsPanel.blockUntilCharacteristicsCalculated();
                }
            }
        });
	    // Applies only when a new annotation of masked type is being created.
	    if(this$0.annotation == null && this$0.isMaskedType()) { //only show the warning if we are creating a new annotation
	        // The warning appears only when the selected range's max inclusive index is zero or
	        // more; a negative value skips it.
	        if(this$0.selectionState.getSelectedRange().getMaxInclusive() >= 0) {
		        String newMaskedMessage = Geneious.getName() + " only considers " + "Masked" + " annotations on the consensus sequence when running operations. " +
				        "Are you sure you want to annotate non-consensus sequence(s)?";

		        // The answer can be remembered under the key "addMaskedToNonConsensusSequence";
		        // any result other than Continue cancels.
		        if(Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Masked Annotations Not on Consensus",
					            this$0, Dialogs.DialogIcon.WARNING), newMaskedMessage,
		                "addMaskedToNonConsensusSequence", "Don't show again"
		        ) != Dialogs.CONTINUE) {
		            return false;
		        }
	        }
	    }

        // When several annotations are edited at once, all the checks below are skipped.
        if (this$0.multipleAnnotations != null) {
            return true;
        }

		// Applies only to a new annotation with more than 1000 intervals while the
		// separate-annotation checkbox exists and is unchecked. For example, 1001 intervals
		// prompt, but 1000 do not.
		if(this$0.annotation == null && this$0.getIntervals().size() > 1000 && this$0.createSeparateAnnotationForEachInterval != null && !this$0.createSeparateAnnotationForEachInterval.isSelected()) {
		    //noinspection StringConcatenationMissingWhitespace,StringConcatenationMissingWhitespace,StringConcatenationMissingWhitespace
		    if(!Dialogs.showOkCancelDialog("Are you sure you want to create a single annotation with "
			    + StringUtilities.commaFormat(this$0.getIntervals().size()) + " intervals?"
		        + " This may cause performance issues."
			    + " Performance should be better if you turn on '" + "Create separate annotation for each interval" + "'.", "Single Annotation?", this$0, Dialogs.DialogIcon.WARNING)) {
			    return false;
		    }
		}

        //Here we check for problems with the annotation
        if (this$0.getIntervals().isEmpty()) {
            // The message is parented to the editing dialog, and the action then stops.
            Dialogs.showMessageDialog("Annotations must have at least one interval. " +
			        "To delete this annotation, click on it in the Sequence View and press the Delete key.",
			        "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        if (this$0.isPrimerType()) {
            String errorMessage = null;
            // A primer may span several intervals only when each interval becomes its own
            // annotation.
            if (this$0.getIntervals().size() > 1 && !this$0.createSeparateAnnotationForEachInterval()) {
                errorMessage = "Primer annotations can have only one interval.";
            } else if (this$0.annotationOverhangsSequence()) {
                errorMessage = "Primer annotations cannot overhang the end of sequence.";
            }
            if (errorMessage != null) {
                Dialogs.showMessageDialog(errorMessage, "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }
	    // Applies only to an existing translated annotation whose intervals were edited. The
	    // don't-show-again key includes the type, so type CDS gives "EditCDSCodonStart".
	    if (this$0.annotation != null && this$0.intervalsEdited && this$0.annotation.isTranslated()) {
		    if (!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Translation frame will not be updated automatically.</b><br><br>You can set the translation frame in the <i>Properties</i> section by editing or adding a 'codon_start' annotation property to have a value of 1, 2 or 3.</html>",
                    this$0.annotation.getType() + " Translation Frame", this$0, Dialogs.DialogIcon.INFORMATION, "Edit" + this$0.annotation.getType() + "CodonStart")) {
                return false;
            }
        }
        return true;
    }

}
