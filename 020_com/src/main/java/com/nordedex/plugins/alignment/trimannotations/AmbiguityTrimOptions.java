/*
 * Options for trimming by ambiguous bases: a checkbox that turns the criterion on and a
 * non-negative limit on 'N' characters, shown side by side.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JPanel;

class AmbiguityTrimOptions extends Options {
    private final IntegerOption limitOption;
    private final BooleanOption enabledOption;

    AmbiguityTrimOptions() {
        String description = "Finds the shortest possible low quality ends where the rest of the sequence has no more than this number of 'N' characters";
        enabledOption = addBooleanOption("ambiguity", "Maximum Ambiguous Bases:", true);
        enabledOption.setDescription(description);

        limitOption = addIntegerOption("ambiguityLimit", "Maximum ambiguous bases:", 2, 0, Integer.MAX_VALUE);
        limitOption.setDescription(description);

        // The limit field is editable only while the checkbox is ticked.
        enabledOption.addDependent(limitOption, true);
    }

    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        // Both components go on a single row of the panel.
        panel.addTwoComponents(enabledOption.getComponent(), limitOption.getComponent(), false, false);
        return panel;
    }

}
