/*
 * Holds the quality-based trim settings, a checkbox and a probability limit. This class refuses to
 * build a panel, so a parent options object fetches the two components and places them in its own
 * layout. The checkbox can only be switched when some selected sequence has qualities, and its
 * disabled value is false.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * @noinspection ClassNamingConvention
 */
class ErrorProbabilityOptions extends TrimChildOptions{
    private final Options.BooleanOption use;
    private final Options.DoubleOption limit;

    ErrorProbabilityOptions(boolean atLeastOneQualitySequence) {
        String errorMethodDescription = "Finds the shortest possible trims where the probability of an error in the rest of the sequence is not above this limit";
        String errorLabel = "Error Probability Limit:";
        use = addBooleanOption("errorProbability", errorLabel, true);
        use.setEnabled(atLeastOneQualitySequence);
        use.setDescription(errorMethodDescription);
        // The limit defaults to 0.05 and accepts any value from 0 upward; it is tied to the
        // checkbox through addDependent.
        limit = addDoubleOption("errorLimit", "Error probability limit:", 0.05, 0.0, Double.MAX_VALUE);
        use.addDependent(limit, true);
        limit.setDescription(errorMethodDescription);
        use.setDisabledValue(false);
    }

    JComponent getUseComponent(){
        return use.getComponent();
    }

    JComponent getLimitComponent(){
        return limit.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    /**
     * Both conditions are needed: without quality data the checkbox is disabled, so a stored true
     * value is not acted on.
     */
    boolean shouldUse() {
        return use.isEnabled() && use.getValue();
    }

    double getLimit() {
        return limit.getValue();
    }

    @Override
    String getDescription() {
        if(use.getValue()) {
            return "Error probability: "+limit.getValue();
        }
        return null;
    }
}
