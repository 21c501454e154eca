/*
 * Optional upper bound on sequence length after trimming. getMaxLength combines the flag and the
 * value, returning Integer.MAX_VALUE when the flag is off, and getSummary relies on that. The
 * length label exists only after createLengthPanel, so setEnabled updates it only once the panel
 * has been built.
 */
package com.nordedex.plugins.alignment.trimannotations;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MaximumLengthOptions extends TrimChildOptions {

    private final BooleanOption enabledOption = addBooleanOption("use", "Maximum length after trim:", false);
    private final IntegerOption lengthOption;
    /**
     * Created by createLengthPanel and null until then.
     */
    private JLabel lengthLabel;

    MaximumLengthOptions() {
        enabledOption.setDisabledValue(false);

        lengthOption = addIntegerOption("maxLength", "(Trim excess from 3' end)", 1000, 0, Integer.MAX_VALUE);
        enabledOption.addDependent(lengthOption, true);
    }

    int getMaxLength() {
        // Integer.MAX_VALUE means no limit, so callers can compare lengths without checking the
        // flag.
        return enabledOption.getValue() ? lengthOption.getValue() : Integer.MAX_VALUE;        
    }

    JComponent getEnabledComponent() {
        return enabledOption.getComponent();
    }
    
    JComponent createLengthPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(lengthOption.getComponent(), constraints);
        // Adds a 5-pixel gap on each side of the label; REMAINDER ends the row after it.
        constraints.insets = new Insets(0,5,0,5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The option's label is shown as a separate JLabel after the field, so setEnabled must
        // grey it out by hand.
        lengthLabel = new JLabel(lengthOption.getLabel());
        panel.add(lengthLabel, constraints);
        return panel;
    }
    
    @Override
    String getSummary() {
        // A ticked flag with the value Integer.MAX_VALUE also yields null, because it cannot be
        // told apart from the disabled case.
        if(getMaxLength() != Integer.MAX_VALUE) {
            return "Max length after trim: " + getMaxLength();
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Copies the field's enabled state, which also follows the dependency on the flag; this is
        // skipped until createLengthPanel has run.
        if (lengthLabel != null) {
            lengthLabel.setEnabled(lengthOption.isEnabled());
        }
    }
}
