/*
 * Holds whether to trim by ambiguous bases and the highest count allowed, and lays both controls
 * out on one row; callers read the two settings through the package-level getters.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JPanel;

class AmbiguityTrimOptions extends Options{
    private final IntegerOption ambiguityLimit;
    private final BooleanOption trimByAmbiguity;

    AmbiguityTrimOptions() {
        String ambiguityMethodDescription = "Finds the shortest possible low quality ends where the rest of the sequence has no more than this number of 'N' characters";
        String ambigLabel = "Maximum Ambiguous Bases:";
        trimByAmbiguity = addBooleanOption("ambiguity", ambigLabel, true);
        trimByAmbiguity.setDescription(ambiguityMethodDescription);
        // The default limit is 2, and zero is allowed, so no 'N' may remain in the kept part of
        // the sequence.
        ambiguityLimit = addIntegerOption("ambiguityLimit", "Maximum ambiguous bases:", 2, 0, Integer.MAX_VALUE);
        ambiguityLimit.setDescription(ambiguityMethodDescription);
        // Passing true makes the limit editable only while the checkbox is ticked.
        trimByAmbiguity.addDependent(ambiguityLimit, true);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        panel.addTwoComponents(trimByAmbiguity.getComponent(), ambiguityLimit.getComponent(), false, false);
        return panel;
    }

    boolean shouldTrimByAmbiguities() {
        return trimByAmbiguity.getValue();
    }

    int getAmbiguityLimit() {
        return ambiguityLimit.getValue();
    }
}
