/*
 * Offers an error-probability trim limit made of a checkbox, a decimal limit starting at 0.05, and
 * an HTML label that restates the limit as a percentage. The checkbox is enabled only when at
 * least one selected sequence has quality values. One listener rebuilds the label whenever the
 * limit or the checkbox changes. The parent options place the components through the getters,
 * because this class refuses to build its own panel.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class ErrorProbabilityOptions extends TrimChildOptions {
    private final BooleanOption enableOption;
    private final DoubleOption limitOption;
    /**
     * Restoring defaults or preferences is turned off for this label because its text is computed
     * by the listener below from the limit.
     */
    private final Option<String, ? extends JComponent> labelOption;

    ErrorProbabilityOptions(boolean atLeastOneQualitySequence) {
        String description = "Trim bases up until the point where trimming further bases will only improve the error rate by less than the limit.";
        enableOption = addBooleanOption("errorProbability", "Error Probability Limit:", true);
        enableOption.setEnabled(atLeastOneQualitySequence);
        enableOption.setDescription(description);
        limitOption = addDoubleOption("errorLimit", "Error probability limit:", 0.05, 0.0, Double.MAX_VALUE);
        limitOption.setUnits("(decrease to trim more)");
        labelOption = addLabel("");
        labelOption.setRestoreDefaultApplies(false);
        labelOption.setRestorePreferenceApplies(false);

        SimpleListener sl = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Greys the text when the limit field is disabled and makes it slightly smaller on
                // macOS.
                String disabledStyle = limitOption.isEnabled() ? "" : " color:gray;";
                String macSmaller = SystemUtilities.isMac() ? " font-size:90%" : "";
                String style = "<span style=\"" + disabledStyle + macSmaller + "\">";
                String trimRegion = "Trim regions with";
                // Shows the fraction as a percentage to one decimal: 0.05 becomes "5.0" and then
                // "5" after the check below, while 0.125 stays "12.5". The default locale is used,
                // so the separator may be a comma, and the two-character cut applies either way.
                String percentDesc = String.format("%1.1f", (double)limitOption.getValue() * 100.0);
                if(percentDesc.endsWith("0")) {//drops a trailing ".0" so whole percentages are shown without decimals
                    percentDesc = percentDesc.substring(0, percentDesc.length() - 2);
                }
                labelOption.setValue("<html><i>" + style + trimRegion + " more than a " + percentDesc + "% chance of an error per base&nbsp;" + "</span></i></html>");
            }
        };
        limitOption.addChangeListener(sl);
        enableOption.addChangeListener(sl);
        // Runs once now so the label has text before any change event arrives.
        sl.objectChanged();

        limitOption.setIncrement(0.001);
        enableOption.addDependent(limitOption, true);
        limitOption.setDescription(description);
        labelOption.setDescription(description);
        enableOption.setDisabledValue(false);
    }

    JComponent getEnableComponent() {
        return enableOption.getComponent();
    }

    JComponent getLimitComponent() {
        return limitOption.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    /**
     * True only when quality data left the checkbox enabled and it is also ticked. getSummary
     * below looks at the tick alone.
     */
    boolean isActive() {
        return enableOption.isEnabled() && enableOption.getValue();
    }

    double getLimitValue() {
        return limitOption.getValue();
    }

    @Override
    String getSummary() {
        if(enableOption.getValue()) {
            return "Error probability: " + limitOption.getValue();
        }
        else {
            return null;
        }
    }

    public JComponent getLabelComponent() {
        return labelOption.getComponent();
    }

    public JComponent getUnitComponent() {
        return limitOption.getUnitComponent();
    }
}
