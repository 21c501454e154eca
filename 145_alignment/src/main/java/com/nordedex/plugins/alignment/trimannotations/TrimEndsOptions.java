/*
 * Holds the trim settings for one end of a sequence, chosen by the TrimmableEnds value: a trim
 * checkbox, an "At least" checkbox and a minimum base-pair count. The minimum field depends on
 * both checkboxes, and getMinimumTrim reports zero unless "At least" is ticked. The parent lays
 * out the trim checkbox and the panel from buildMinimumPanel itself. getSummary says nothing while
 * the end is trimmed with no minimum.
 */
package com.nordedex.plugins.alignment.trimannotations;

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
    private final TrimmableEnds ends;
    private JLabel minimumLabel;

    TrimEndsOptions(TrimmableEnds trimmableEnds) {
        this.ends = trimmableEnds;
        // Keys get a "start" or "end" prefix, such as "startTrim" and "endTrimMinimum", so the two
        // ends keep separate stored values.
        trimOption = addBooleanOption(getEndKey() + "Trim", "Trim " + getPrimeLabel() + " End", true);
        trimOption.setDisabledValue(false);
        atLeastOption = addBooleanOption(getEndKey() + "TrimAtLeast", "At least", false);
        trimOption.addDependent(atLeastOption, true);
        minimumOption = addIntegerOption(getEndKey() + "TrimMinimum", "bp", 0, 0, Integer.MAX_VALUE);
        atLeastOption.addDependent(minimumOption, true);
        atLeastOption.setDisabledValue(false);
        minimumOption.setDisabledValue(0);
        // The minimum also depends on the trim checkbox, not only on "At least".
        trimOption.addDependent(minimumOption, true);
    }

    private String getEndKey() {
        return ends == TrimmableEnds.Start ? "start" : "end";
    }

    /**
     * Start maps to 5', and any other end value maps to 3'.
     */
    String getPrimeLabel() {
        return (ends == TrimmableEnds.Start ? "5" : "3") + "'";
    }

    boolean isTrimming() {
        return trimOption.getValue();
    }

    void setTrimming(boolean val) {
        trimOption.setValue(val);
    }

    int getMinimumTrim() {
        return atLeastOption.getValue() ? minimumOption.getValue() : 0;
    }

    /**
     * Ticks both checkboxes first so that getMinimumTrim actually reports the given minimum.
     */
    void setMinimumTrim(int minimumTrim) {
        trimOption.setValue(true);
        atLeastOption.setValue(true);
        minimumOption.setValue(minimumTrim);
    }

    JComponent getTrimComponent() {
        return trimOption.getComponent();
    }

    JComponent buildMinimumPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(atLeastOption.getComponent(), constraints);

        constraints.insets = new Insets(0, 5, 0, 5);
        // RELATIVE puts the field next-to-last in the row. The label after it takes the spare
        // width through weightx 1, which keeps the controls at the left, and the 5-pixel insets
        // also apply to the label.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(minimumOption.getComponent(), constraints);

        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        minimumLabel = new JLabel(minimumOption.getLabel());
        panel.add(minimumLabel, constraints);

        return panel;
    }

    @Override
    String getSummary() {
        // Trimming 5' with a minimum of 20 gives "Min 5' trim: 20", and trimming with no minimum
        // gives null. Not trimming 3' gives "Do not trim 3'".
        if(isTrimming()) {
            if(getMinimumTrim() == 0) {
                return null;
            }
            return "Min " + getPrimeLabel() + " trim: " + getMinimumTrim();
        }
        else {
            return "Do not trim " + getPrimeLabel();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // minimumLabel exists only after buildMinimumPanel has run. It copies the field's
        // resulting enabled state.
        if(minimumLabel != null) {
            minimumLabel.setEnabled(minimumOption.isEnabled());
        }
    }
}
