/*
 * Provides an optional cap on sequence length after trimming, shown as a checkbox on the left and
 * a panel on the right that holds the number field and its note. When the cap is off it reads as
 * Integer.MAX_VALUE, so callers can compare lengths without a separate check.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MaximumLengthOptions extends TrimChildOptions {
    private final BooleanOption useMaximumLength;
    private final IntegerOption maximumLength;
    private JLabel label;

    MaximumLengthOptions() {
        useMaximumLength = addBooleanOption("use", "Maximum length after trim:", false);
        maximumLength = addIntegerOption("maxLength", "(Trim excess from 3' end)", 1000, 0, Integer.MAX_VALUE);
        
        useMaximumLength.addDependent(maximumLength, true);
    }

    int getMaximumLength() {
        // An unticked checkbox gives Integer.MAX_VALUE even if a value is entered; for example,
        // unticked with 500 still returns MAX_VALUE.
        return useMaximumLength.getValue() ? maximumLength.getValue() : Integer.MAX_VALUE;
    }

    JComponent getLeftComponent() {
        return useMaximumLength.getComponent();
    }

    JComponent getRightComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.NONE;

        panel.add(maximumLength.getComponent(), con);
        con.insets = new Insets(0, 5, 0, 5);
        con.gridwidth = GridBagConstraints.REMAINDER;
        // The integer option's own label text is shown as a separate JLabel beside the field, and
        // keeping a reference lets setEnabled grey it out together with the field.
        label = new JLabel(maximumLength.getLabel());
        panel.add(label, con);

        return panel;
    }

    @Override
    String getDescription() {
        // Returns null when no cap is in effect; ticked with 1000 it gives "Max length after trim:
        // 1000".
        return getMaximumLength() != Integer.MAX_VALUE ? "Max length after trim: " + getMaximumLength() : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The label stays null until getRightComponent has built the panel.
        if(label != null) {
            label.setEnabled(maximumLength.isEnabled());
        }
    }
}
