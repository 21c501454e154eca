/*
 * Holds the trim settings for one sequence end: whether that end may be trimmed, and an optional
 * minimum number of bases to remove. TrimOptions creates one instance for the 5' end and one for
 * the 3' end and reads isTrimEnabled and minimumValue when computing bounds. buildPanel creates
 * the bp label, so setEnabled can only keep that label in step once the panel has been built.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrimEndsOptions extends TrimChildOptions {
    private final BooleanOption trimOption;
    private final BooleanOption atLeastOption;
    private final IntegerOption minimumOption;
    private final TrimmableEnds trimmableEnd;

    TrimEndsOptions(final TrimmableEnds end) {
        trimmableEnd = end;

        // keyPrefix keeps the two instances' keys distinct, e.g. startTrim versus endTrim.
        trimOption = addBooleanOption(keyPrefix() + "Trim",
                "Trim " + angleLabel() + " End", true);
        trimOption.setDisabledValue(false);

        atLeastOption = addBooleanOption(keyPrefix() + "TrimAtLeast", "At least", false);
        // Unchecking Trim disables both At least and the bp field, and unchecking At least
        // disables the bp field; disabled options read false, false and 0.
        trimOption.addDependent(atLeastOption, true);

        minimumOption = addIntegerOption(keyPrefix() + "TrimMinimum", "bp", 0, 0, Integer.MAX_VALUE);
        atLeastOption.addDependent(minimumOption, true);
        atLeastOption.setDisabledValue(false);
        minimumOption.setDisabledValue(0);

        trimOption.addDependent(minimumOption, true);
    }

    private String keyPrefix() {
        // Any end other than Start, including Both, gets the end prefix and the 3' label.
        return trimmableEnd == TrimmableEnds.Start ? "start" : "end";
    }
    String angleLabel() {
        return (trimmableEnd == TrimmableEnds.Start ? "5" : "3") + "'";
    }
    boolean isTrimEnabled() { return trimOption.getValue(); }
    int minimumValue() {
        // An unchecked At least counts as no minimum whatever the field holds, e.g. a field of 20
        // with At least off gives 0.
        return atLeastOption.getValue() ? minimumOption.getValue() : 0;
    }

    JComponent trimComponent() { return trimOption.getComponent(); }
    JComponent buildPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        panel.add(atLeastOption.getComponent(), c);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(minimumOption.getComponent(), c);
        // The label takes all spare width, keeping the checkbox and field packed to the left.
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        minimumLabel = new JLabel(minimumOption.getLabel());
        panel.add(minimumLabel, c);

        return panel;
    }

    private JLabel minimumLabel;

    @Override
    String describe() {
        if (isTrimEnabled()) {
           // Returns null when trimming with no minimum, so nothing is listed; a 20 bp minimum at
           // the start gives Min 5' trim: 20.
           return minimumValue() == 0 ? null : "Min " + angleLabel() + " trim: " + minimumValue();
        }
        return "Do not trim " + angleLabel();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // The label is a plain JLabel outside the options, so its state is copied from the bp
        // field; it stays null until buildPanel runs.
        if (minimumLabel != null) {
            minimumLabel.setEnabled(minimumOption.isEnabled());
        }
    }
}
