/*
 * Builds the error-probability trim settings: a checkbox that can only be used when at least one
 * sequence has quality values, a limit field that depends on it, and an HTML label that restates
 * the limit as a percentage. One listener rebuilds that label whenever the checkbox or the limit
 * changes. It is also run once during construction. The pieces are handed out one by one for a
 * parent to lay out, so createPanel refuses to build a panel.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class ErrorProbabilityOptions extends TrimChildOptions {

    private final BooleanOption enabledOption;
    private final DoubleOption limitOption;
    private final Option<String, ? extends JComponent> labelOption;


    ErrorProbabilityOptions(boolean atLeastOneQualitySequence) {
        String helpText = "Trim bases up until the point where trimming further bases will only improve the error rate by less than the limit.";
        enabledOption = addBooleanOption("errorProbability", "Error Probability Limit:", true);
        enabledOption.setEnabled(atLeastOneQualitySequence);
        enabledOption.setDescription(helpText);
        limitOption = addDoubleOption("errorLimit", "Error probability limit:", .05, 0.0, Double.MAX_VALUE);
        limitOption.setUnits("(decrease to trim more)");

        labelOption = addLabel("");
        labelOption.setRestoreDefaultApplies(false);
        labelOption.setRestorePreferenceApplies(false);

        SimpleListener errorProbListener = new SimpleListener() {
            public void objectChanged() {
                    // The text turns gray while the limit field is disabled, and the font is made
                    // smaller on Mac.
                    String style = "<span style=\"" + (limitOption.isEnabled() ? "" : " color:gray;") + (SystemUtilities.isMac() ? " font-size:90%" : "") + "\">";
                    String errorString = String.format("%1.1f", 100 * (Double) limitOption.getValue());
                    // Drops a trailing ".0" by cutting two characters. For example, 0.05 gives
                    // "5.0", which becomes "5", while 0.055 gives "5.5", which is kept.
                    if(errorString.endsWith("0")) {
                        errorString = errorString.substring(0, errorString.length() - 2);
                    }
                    labelOption.setValue("<html><i>" + style + "Trim regions with more than a " + errorString +"% chance of an error per base&nbsp;</span></i></html>");
            }
        };

        limitOption.addChangeListener(errorProbListener);
        enabledOption.addChangeListener(errorProbListener);
        // Fills the label once so it has text before the user changes anything.
        errorProbListener.objectChanged();
        limitOption.setIncrement(.001); 
        enabledOption.addDependent(limitOption, true);
        limitOption.setDescription(helpText);
        labelOption.setDescription(helpText);
        enabledOption.setDisabledValue(false);
    }

    JComponent getEnabledComponent() {
        return enabledOption.getComponent();
    }

    JComponent getLimitComponent() {
        return limitOption.getComponent();
    }

    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isActive() {
        // Needs the checkbox both enabled and ticked, so it stays false when no sequence has
        // quality values.
        return enabledOption.isEnabled() && enabledOption.getValue();
    }

    double getLimit() {
        return limitOption.getValue();
    }

    @Override
    String getSummary() {
        // Unlike isActive, this checks only the ticked value and ignores whether the checkbox is
        // enabled.
        if(enabledOption.getValue()) {
            return "Error probability: " + limitOption.getValue();
        }

        return null;
    }

    public JComponent getLabelComponent() {
        return labelOption.getComponent();
    }

    public JComponent getUnitComponent() {
        return limitOption.getUnitComponent();
    }
}
