/*
 * Provides an optional cap on sequence length after trimming, made of a checkbox and an integer
 * length that defaults to 1000. Integer.MAX_VALUE means no cap: getMaxLength returns it while the
 * box is unticked, and getSummary treats it as nothing to report. The parent places the checkbox
 * and the panel from buildLengthPanel itself.
 */
package com.nordedex.plugins.alignment.trimannotations;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings({"UnusedDeclaration"})
class MaximumLengthOptions extends TrimChildOptions {
    private final BooleanOption useOption;
    private final IntegerOption lengthOption;
    private JLabel lengthLabel;

    MaximumLengthOptions() {
        useOption = addBooleanOption("use", "Maximum length after trim:", false);
        useOption.setDisabledValue(false);
        lengthOption = addIntegerOption("maxLength", "(Trim excess from 3' end)", 1000, 0, Integer.MAX_VALUE);
        useOption.addDependent(lengthOption, true);
    }

    int getMaxLength() {
        // Ticked with 500 gives 500. Unticked gives Integer.MAX_VALUE, and so does a ticked value
        // of Integer.MAX_VALUE, which the allowed range permits.
        return useOption.getValue() ? lengthOption.getValue() : Integer.MAX_VALUE;
    }

    JComponent getUseComponent() {
        return useOption.getComponent();
    }

    // Puts the length field and its label side by side, aligned left. The label is created here,
    // so setEnabled can update it only after this has run, and a second call rebinds the field to
    // the newest label.
    JComponent buildLengthPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(lengthOption.getComponent(), constraints);

        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        lengthLabel = new JLabel(lengthOption.getLabel());
        panel.add(lengthLabel, constraints);

        return panel;
    }

    @Override
    String getSummary() {
        if(getMaxLength() != Integer.MAX_VALUE) {
            return "Max length after trim: " + getMaxLength();
        } else {
            return null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label copies the length field's resulting enabled state rather than the argument, so
        // the two always match after this call.
        super.setEnabled(enabled);
        if(lengthLabel != null) {
            lengthLabel.setEnabled(lengthOption.isEnabled());
        }
    }
}
