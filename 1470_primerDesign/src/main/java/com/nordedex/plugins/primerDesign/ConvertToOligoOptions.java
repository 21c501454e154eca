/*
 * Adds a hidden recalculate checkbox to the primer-or-probe characteristics options.
 * ConvertToOligo reads it to decide whether documents that are already oligos get new
 * characteristics or are passed through unchanged.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

public class ConvertToOligoOptions extends CharacteristicsOptions {
    /**
     * A field initializer, so it runs after the superclass constructor and the checkbox comes
     * after the type choice and the Tm section.
     */
    private Options.BooleanOption recalculateOption = addBooleanOption("shouldRecalculateCharacteristicsForExistingOligos", "Recalculate Characteristics for Oligos:", true);

    public ConvertToOligoOptions(boolean enableRecalculateCharacteristicsOption) {
        recalculateOption.setDescription("You have selected one or more documents that are already Oligos. " +
                "Enabling this option will cause Geneious to recompute characteristics for them, otherwise the documents will not be modified.");
        // The checkbox is hidden, and its default and disabled values are both true. When it is
        // disabled because no oligo was selected, its value stays true.
        recalculateOption.setVisible(false);
        recalculateOption.setDefaultValue(true);
        recalculateOption.setDisabledValue(true);
        recalculateOption.setEnabled(enableRecalculateCharacteristicsOption);
    }

    public boolean shouldRecalculate() {
        return recalculateOption.getValue();
    }

    public void setShouldRecalculate(boolean shouldRecalculate) {
        recalculateOption.setValue(shouldRecalculate);
    }
}
