/*
 * Backs an integer option with a panel holding a slider and a spinner built with the same minimum
 * and maximum. Edits in either widget call setValue, and when a value reaches the component,
 * setValueOnComponent clamps it and copies it into both widgets, touching each only when it
 * differs. createComponent must run before setValueOnComponent, because the latter uses the slider
 * and spinner fields it creates.
 */
package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A whole number between a minimum and a maximum, chosen with a slider and a number field beside it that
 * follow each other.
 */
public class SliderFieldIntegerOption extends Options.Option<Integer, JPanel> {
    private final int minimum;
    private final int maximum;
    private JSlider slider;
    private JSpinner spinner;

    public SliderFieldIntegerOption(String name, String label, int minimum, int maximum, int defaultValue) {
        super(name, label, defaultValue);
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    protected Integer generateValidValue(Integer currentValue) {
        // A null value passes through unclamped, so callers must allow a null result.
        if (currentValue == null) {
            return null;
        }
        // Clamps into the inclusive range: with limits 1 and 10, an input of 15 gives 10 and -3
        // gives 1.
        return Math.max(minimum, Math.min(maximum, currentValue));
    }

    @Override
    public Integer getValueFromString(String valueString) {
        // Surrounding white space is trimmed first; non-numeric text throws NumberFormatException
        // and null text throws NullPointerException.
        return Integer.valueOf(valueString.trim());
    }

    @Override
    protected void setValueOnComponent(JPanel component, Integer value) {
        if (value == null) {
            return;
        }
        int valid = generateValidValue(value);
        // Skipping equal values stops a set from firing a change event that would call setValue
        // again, which would otherwise bounce between slider and spinner.
        if (slider.getValue() != valid) {
            slider.setValue(valid);
        }
        if (((Integer) spinner.getValue()) != valid) {
            spinner.setValue(valid);
        }
    }

    @Override
    protected JPanel createComponent() {
        // The starting value is clamped first, because both JSlider and SpinnerNumberModel throw
        // IllegalArgumentException for a value outside their bounds.
        int value = generateValidValue(getValue());
        slider = new JSlider(minimum, maximum, value);
        spinner = new JSpinner(new SpinnerNumberModel(value, minimum, maximum, 1));
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setValue(slider.getValue());
            }
        });
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setValue((Integer) spinner.getValue());
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(slider, BorderLayout.CENTER);
        panel.add(spinner, BorderLayout.EAST);
        return panel;
    }
}
