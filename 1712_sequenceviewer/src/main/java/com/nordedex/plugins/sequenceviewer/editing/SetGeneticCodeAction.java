/*
 * Sets the genetic code by updating the translation options control, wrapped in a
 * GeneticCodeOption, and then passing the code to the editing state; it always returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.evolution.sequences.GeneticCode;

/**
 * An {@link EditingAction} that sets the genetic code, updating any appropriate GUI fields and flags.
 */
public class SetGeneticCodeAction extends EditingAction {

    public SetGeneticCodeAction(GeneticCode geneticCode) {
        this.geneticCode = geneticCode;
    }

    @Override
    public String toString() {
       return "Set Genetic Code: " + geneticCode.getName(); 
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean doingUndo, boolean doingRedo) {

        // The display control is set before the editing state, so both hold the same code once
        // apply returns.
        manager.controls.displayOptions.translationOptions.geneticCode.setValue(new com.nordedex.utilities.GeneticCodeOption(geneticCode));
        manager.editing.setGeneticCode(geneticCode);
        return null;
    }

    private GeneticCode geneticCode;
}
