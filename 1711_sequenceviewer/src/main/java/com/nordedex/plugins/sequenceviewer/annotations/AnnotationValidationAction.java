/*
 * Validates the annotation editing panel's contents when its dialog action is triggered. It
 * returns false as soon as a check fails or the user declines a warning, and returns true only
 * after every check that applies has passed. It first waits for primer characteristics under a
 * delay dialog. It then runs its checks in a fixed order against the panel's state: whether an
 * existing annotation is being edited, its intervals and its type flags.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class AnnotationValidationAction extends Dialogs.DialogAction {
    final SequenceViewerAnnotationEditingPanel editingPanel;

    AnnotationValidationAction(SequenceViewerAnnotationEditingPanel editingPanel, String title) { 
        super(title);
        this.editingPanel = editingPanel;
    }

    public boolean performed(GDialog dialog) {
        // This runs before any check so that primer characteristic calculations are complete;
        // CharacteristicsTask does nothing when the panel has no primer intervals panel.
        DelayDialog.executeTask(editingPanel, "Calculating characteristics",
                new CharacteristicsTask(this));
        // This applies only to new Masked annotations with a selected sequence range whose upper
        // bound is non-negative. The warning can be suppressed through the remembered preference
        // key, and any answer other than Continue cancels.
        if(editingPanel.annotation == null && editingPanel.isMaskedType() && editingPanel.selectionState.getSelectedSequenceRange().getMaxInclusive() >= 0) {
            String message = ApplicationInfo.getApplicationName() + " only considers Masked annotations on the consensus sequence " +
                    "when running operations. Are you sure you want to annotate non-consensus sequence(s)?";
            if(Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Masked Annotations Not on Consensus", editingPanel, Dialogs.DialogIcon.WARNING),
                   message,
                    "addMaskedToNonConsensusSequence", "Don't show again") != Dialogs.CONTINUE) {
                return false;
            }
            
        }

        // When several annotations are edited together, the interval, primer and translation
        // checks below are all skipped.
        if (editingPanel.multipleAnnotations != null) {
            return true;
        }

        // Example: a new annotation with 1,001 intervals, with the separate-annotation checkbox
        // present but unticked, asks for confirmation, while 1,000 intervals pass silently.
        if (editingPanel.annotation == null && editingPanel.getIntervals().size() > 1000 &&
                editingPanel.createSeparateAnnotationForEachInterval != null && !editingPanel.createSeparateAnnotationForEachInterval.isSelected())
        {
            if (!Dialogs.showOkCancelDialog("Are you sure you want to create a single annotation with " +
                    StringUtilities.commaFormat(editingPanel.getIntervals().size()) + " intervals? This may cause performance issues. Performance should be better if you turn on 'Create separate annotation for each interval'.",
                    "Single Annotation?", editingPanel, Dialogs.DialogIcon.WARNING))
            {
                return false;
            }
        }

        if(editingPanel.getIntervals().isEmpty()) {
            Dialogs.showMessageDialog("Annotations must have at least one interval. To delete this annotation, " +
                    "click on it in the Sequence View and press the Delete key.", "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        if(editingPanel.isPrimerType()) {
            String errorMessage = null;
            // A primer may have several intervals only when each interval becomes its own
            // annotation; the overhang check runs only if the interval-count check passes.
            if(editingPanel.getIntervals().size() > 1 && !editingPanel.createSeparateAnnotationForEachInterval() ) {
                errorMessage = "Primer annotations can have only one interval.";
            } else if(editingPanel.annotationOverhangsSequence()) {
                errorMessage = "Primer annotations cannot overhang the end of sequence.";
            }

            if(errorMessage != null) {
                Dialogs.showMessageDialog(errorMessage, "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        // Only existing translatable annotations whose intervals were edited get this warning. Its
        // don't-show-again key includes the annotation type, so each type is remembered
        // separately.
        if(editingPanel.annotation != null && editingPanel.intervalsEdited && editingPanel.annotation.isTranslatable()) {
            boolean continueAnyway = Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Translation frame will not be updated automatically.</b><br><br>" +
                    "You can set the translation frame in the <i>Properties</i> section by editing " +
                    "or adding a 'codon_start' annotation property to have a value of 1, 2 or 3.</html>", editingPanel.annotation.getType() + " Translation Frame", editingPanel, Dialogs.DialogIcon.INFORMATION, "Edit"+editingPanel.annotation.getType()+"CodonStart");
            if(!continueAnyway) {
                return false;
            }
        }
        
        return true;
    }
}
