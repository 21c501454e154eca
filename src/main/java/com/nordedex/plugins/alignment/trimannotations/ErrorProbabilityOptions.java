/*
 * Provides an on/off switch and a limit for trimming by error probability, and the switch can only
 * be used when at least one sequence has quality values. A parent panel places both components
 * itself, while callers read shouldUse and getLimit.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ErrorProbabilityOptions extends TrimChildOptions {
    private final BooleanOption use;
    private final DoubleOption limit;

    ErrorProbabilityOptions(boolean atLeastOneQualitySequence) {
        String errorMethodDescription = "Finds the shortest possible trims where the probability of an error in the rest of the sequence is not above this limit";
        String errorLabel = "Error Probability Limit:";
        use = addBooleanOption("errorProbability", errorLabel, true);
        // With no quality sequence the checkbox is disabled, and because shouldUse also checks
        // isEnabled, a disabled checkbox never turns this criterion on.
        use.setEnabled(atLeastOneQualitySequence);
        use.setDescription(errorMethodDescription);

        // The default limit is 0.05, and any non-negative double is accepted.
        limit = addDoubleOption("errorLimit", "Error probability limit:", 0.05, 0.0, Double.MAX_VALUE);
        use.addDependent(limit, true);
        limit.setDescription(errorMethodDescription);
        use.setDisabledValue(false);
    }

    JComponent getUseComponent() {
        return use.getComponent();
    }

    JComponent getLimitComponent() {
        return limit.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean shouldUse() {
        return use.isEnabled() && use.getValue();
    }

    double getLimit() {
        return limit.getValue();
    }

    @Override
    String getDescription() {
        // Returns null when unticked; ticked with 0.05 it gives "Error probability: 0.05".
        return use.getValue() ? "Error probability: " + limit.getValue() : null;
    }
}
