/*
 * Sets a genetic code by first updating the options panel's genetic code option and then the
 * editing component, and returns null. The undo flags are not consulted, and toString reports the
 * code's name.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.evolution.sequences.GeneticCode;

/**
 * Undoable action to set the "genetic code" property on a SequenceViewerManager
 *
 */
public class SetGeneticCodeAction extends EditingAction {

    private GeneticCode geneticCode;

    public SetGeneticCodeAction(GeneticCode geneticCode) {
        this.geneticCode = geneticCode;
    }

    public String toString() {
        return "Set Genetic Code: " + geneticCode.getName();
    }

    public EditingAction apply2(SequenceViewerManager owner, boolean undo, boolean undoable) {
        owner.optionsPanel.translationOptions.geneticCodeOption.setValue(geneticCode);
        owner.editing.setGeneticCode(geneticCode);
        return null;
    }
}
