/*
 * Holds the minimum-length-after-trim setting: a checkbox with an integer length field that
 * depends on it. When the checkbox is off, getMinLength returns 0, and 0 means no minimum.
 * isMinimumVisible always returns false, so the checkbox, the field and the panel from
 * buildLengthPanel all start hidden.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MinimumLengthOptions extends TrimChildOptions {

    private final BooleanOption enabledOption;
    private final IntegerOption lengthOption;
    /**
     * Created only by buildLengthPanel, so it stays null until that runs, and setEnabled checks
     * for that.
     */
    private JLabel lengthLabel;

    MinimumLengthOptions() {
        enabledOption = addBooleanOption("use", "Minimum length after trim:", false);
        enabledOption.setDisabledValue(false);
        lengthOption = addIntegerOption("minLength", "(Discard shorter reads)", 20, 0, Integer.MAX_VALUE);
        lengthOption.setDescription("For paired reads, if either read is too short, then both reads are discarded");
        enabledOption.addDependent(lengthOption, true);
        lengthOption.setVisible(isMinimumVisible());
        enabledOption.setVisible(isMinimumVisible());
    }

    private boolean isMinimumVisible() {
        return false;
    }

    int getMinLength() {
        // With the default unticked checkbox this returns 0, even though the length field holds
        // 20.
        return enabledOption.getValue() ? lengthOption.getValue() : 0;
    }

    JComponent getEnabledComponent() {
        return enabledOption.getComponent();
    }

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
        panel.setVisible(isMinimumVisible());
        return panel;
    }

    public void setMinLength(int minLength) {
        // Ticks the checkbox first, because getMinLength ignores the length while it is unticked.
        enabledOption.setValue(true);
        lengthOption.setValue(minLength);
    }

    @Override
    String getSummary() {
        // Returns null whenever the minimum is 0, including when the checkbox is ticked with a
        // length of 0.
        return getMinLength() != 0 ? "Min length after trim: " + getMinLength() : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(lengthLabel != null) {
            // After the superclass update, the label copies the length field's enabled state so it
            // matches the field beside it.
            lengthLabel.setEnabled(lengthOption.isEnabled());
        }
    }
}
