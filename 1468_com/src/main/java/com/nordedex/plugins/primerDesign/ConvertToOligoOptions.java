/*
 * Adds two things to the characteristics options: a hidden recalculate flag for inputs that are
 * already oligos, and a confirmation step when long sequences are selected. The flag defaults to
 * true and also reads true when disabled. It is enabled only when the caller says the selection
 * holds an oligo.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;

public class ConvertToOligoOptions extends CharacteristicsOptions {
    private final BooleanOption recalculateOption;
    /**
     * Zero when no input is long. Otherwise it is the number of input sequences, which only
     * chooses singular or plural wording.
     */
    private final int numLongInputSequences;
    public ConvertToOligoOptions(boolean enableRecalculateCharacteristicsOption, int numInputSeqsIfAnyTooLong) {
        super(ConvertToOligoOptions.class);
        numLongInputSequences = numInputSeqsIfAnyTooLong;
        recalculateOption = addBooleanOption("shouldRecalculateCharacteristicsForExistingOligos", "Recalculate Characteristics for Oligos:", true);
        recalculateOption.setDescription("You have selected one or more documents that are already Oligos. Enabling this option will cause Geneious to recompute characteristics for them, otherwise the documents will not be modified.");
        recalculateOption.setVisible(false);
        recalculateOption.setDefaultValue(true);
        // A disabled option still reports true, so shouldRecalculate returns true when no selected
        // document is an oligo.
        recalculateOption.setDisabledValue(true);
        recalculateOption.setEnabled(enableRecalculateCharacteristicsOption);
    }

    public boolean shouldRecalculate() {
        return recalculateOption.getValue();
    }

    public void setShouldRecalculate(boolean shouldRecalculate) {
        recalculateOption.setValue(shouldRecalculate);
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // Asks the user to continue or cancel, with a don't-show-again choice stored under its own
        // key. With no long inputs, it continues without asking.
        if(numLongInputSequences > 0){
            return Dialogs.showContinueCancelDialogWithDontShowAgain(
                    "<html><b>Continuing will convert " + (numLongInputSequences > 1 ? "each sequence" : "the entire sequence") +
                            " into an oligo document.</b><br><br>" +
                            "This operation converts full sequences into oligo documents (primers or " +
                            "probes) and cannot be undone.<br><br>" +
                            "To add a primer annotation to a selected region of your sequence, use " +
                            "<i>Primers -> Characteristics for Selection</i>, or <i>Add Annotation</i> in the Sequence View.</html>",
                    "Excessively Long Oligo" + (numLongInputSequences > 1 ? "s" : ""), null, Dialogs.DialogIcon.INFORMATION,
                    "convertExcessivelyLongOligo"
            );
        }else{
            return true;
        }
    }
}
