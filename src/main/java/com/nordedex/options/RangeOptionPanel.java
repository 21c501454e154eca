/*
 * Lays out a horizontal row of labels and two integer spinners for a range's start and end, both
 * built with the same limits. Each spinner's listener pushes the other one when the two would
 * cross, so after any change getRange yields a start no greater than the end. setRange sets the
 * start first: from 10-20, setRange(30-40) sets start to 30, which drags the end to 30, and then
 * the end becomes 40.
 */
package com.nordedex.options;

import com.nordedex.components.ModifiedSpinnerNumberModel;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

/**
 * Panel to edit a {@link RangeValue}: minLabel [start] maxLabel [end] unitLabel. Both spinners stay
 * within the limits, and each drags the other along when it crosses it.
 */
class RangeOptionPanel extends JPanel {
    private final JSpinner minSpinner;
    private final JSpinner maxSpinner;

    RangeOptionPanel(String minLabel, String maxLabel, String unitLabel, RangeValue limits, RangeValue range, boolean firstFlag, boolean secondFlag) {
        minSpinner = new JSpinner(new ModifiedSpinnerNumberModel(range.getStart(), limits.getStart(), limits.getEnd(), 1));
        maxSpinner = new JSpinner(new ModifiedSpinnerNumberModel(range.getEnd(), limits.getStart(), limits.getEnd(), 1));
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        // An empty min label adds no label, so the row then begins with the start spinner; the max
        // label is always added.
        if (!"".equals(minLabel)) {
            add(new JLabel(minLabel));
        }
        add(minSpinner);
        add(new JLabel(maxLabel));
        add(maxSpinner);
        if (!"".equals(unitLabel)) {
            add(new JLabel(unitLabel));
        }
        // Example: with start 5 and end 8, raising start to 12 sets end to 12; the end spinner's
        // own listener then sees no crossing, so the two listeners never loop.
        minSpinner.addChangeListener(e -> {
            if ((Integer) minSpinner.getValue() > (Integer) maxSpinner.getValue()) {
                maxSpinner.setValue(minSpinner.getValue());
            }
        });
        maxSpinner.addChangeListener(e -> {
            if ((Integer) maxSpinner.getValue() < (Integer) minSpinner.getValue()) {
                minSpinner.setValue(maxSpinner.getValue());
            }
        });
    }

    /**
     * Added to both spinners, so the listener also fires when one spinner drags the other, which
     * can mean two calls for a single edit.
     */
    void addChangeListener(ChangeListener listener) {
        minSpinner.addChangeListener(listener);
        maxSpinner.addChangeListener(listener);
    }

    RangeValue getRange() {
        return new RangeValue((Integer) minSpinner.getValue(), (Integer) maxSpinner.getValue());
    }

    void setRange(RangeValue range) {
        minSpinner.setValue(range.getStart());
        maxSpinner.setValue(range.getEnd());
    }
}
