/*
 * Holds an ambiguity-based trim setting, a checkbox plus a maximum count of 'N' bases. Unlike the
 * other trim option classes here, it lays both out itself on one row of its own panel.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JPanel;

/**
 * @noinspection ClassNamingConvention
 */
class AmbiguityTrimOptions extends Options {
    private final Options.IntegerOption ambiguityLimit;
    private final Options.BooleanOption trimByAmbiguity;

    AmbiguityTrimOptions() {
        String ambiguityMethodDescription = "Finds the shortest possible low quality ends where the rest of the sequence has no more than this number of 'N' characters";
        String ambigLabel = "Maximum Ambiguous Bases:";
        // Checked by default with a limit of 2; the limit accepts 0 upward and is tied to the
        // checkbox through addDependent.
        trimByAmbiguity = addBooleanOption("ambiguity", ambigLabel, true);
        trimByAmbiguity.setDescription(ambiguityMethodDescription);
        ambiguityLimit = addIntegerOption("ambiguityLimit", "Maximum ambiguous bases:", 2, 0, Integer.MAX_VALUE);
        ambiguityLimit.setDescription(ambiguityMethodDescription);
        trimByAmbiguity.addDependent(ambiguityLimit, true);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        panel.addTwoComponents(trimByAmbiguity.getComponent(), ambiguityLimit.getComponent(), false, false);
        return panel;
    }

    /**
     * Reports the checkbox value only; the limit is read separately through getAmbiguityLimit.
     */
    boolean shouldTrimByAmbiguities() {
        return trimByAmbiguity.getValue();
    }

    int getAmbiguityLimit() {
        return ambiguityLimit.getValue();
    }

}
