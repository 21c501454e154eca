/*
 * Holds an optional cap on sequence length after trimming, as a checkbox and an integer field. A
 * parent lays them out side by side through getLeftComponent and getRightComponent. When the box
 * is unchecked, the cap reads as Integer.MAX_VALUE, which also means "no cap" in the description.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @noinspection ClassNamingConvention
 */
class MaximumLengthOptions extends TrimChildOptions {
    private final Options.BooleanOption useMaximumLength;
    private final Options.IntegerOption maximumLength;
    /**
     * Set only by getRightComponent, so setEnabled updates it only once that method has been
     * called; each call replaces it with a new label.
     */
    private JLabel label;

    MaximumLengthOptions() {
        useMaximumLength = addBooleanOption("use", "Maximum length after trim:", false);
        useMaximumLength.setDisabledValue(false);
        maximumLength = addIntegerOption("maxLength", "(Trim excess from 3' end)", 1000, 0, Integer.MAX_VALUE);
        useMaximumLength.addDependent(maximumLength, true);
    }

    int getMaximumLength() {
        // Integer.MAX_VALUE stands for no limit, so an entered value of exactly that also yields
        // no description.
        return useMaximumLength.getValue() ? maximumLength.getValue() : Integer.MAX_VALUE;
    }

    JComponent getLeftComponent() {
        return useMaximumLength.getComponent();
    }

    JComponent getRightComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(maximumLength.getComponent(), constraints);
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The field's own label text is shown beside it on the right rather than as its usual
        // label.
        label = new JLabel(maximumLength.getLabel());
        panel.add(label, constraints);
        return panel;
    }

    @Override
    String getDescription() {
        if(getMaximumLength() != Integer.MAX_VALUE) {
            return "Max length after trim: " + getMaximumLength();
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(label != null) {
            // The label follows the field's own enabled state, which also depends on the checkbox.
            label.setEnabled(maximumLength.isEnabled());
        }
    }
}
