/*
 * Provides an integer option that is edited with a JSlider bounded by a fixed minimum and maximum.
 * The constructor rejects bad ranges, values pushed to the slider are clamped, and slider movement
 * writes back into the option. Text values are parsed as plain integers.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntegerSliderOption extends Options.Option<Integer, JSlider> {

    private int minValue;
    private int maxValue;

    public IntegerSliderOption(String name, String label, int minValue, int maxValue, int defaultValue) {
        super(name, label, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The bounds are checked after assignment; if they are invalid or the default lies outside
        // them, construction throws.
        if(maxValue < minValue) {
            throw new IllegalArgumentException("minValue=" + minValue + " but maxValue=" + maxValue);
        }
        if(defaultValue < minValue || defaultValue > maxValue) {
            throw new IllegalArgumentException("Default value not in range " + minValue + "->" + maxValue + " got " + defaultValue);
        }
    }

    public Integer parseValue(String value) {
        // Non-numeric text throws NumberFormatException.
        return Integer.parseInt(value);
    }

    protected void setSliderValue(JSlider slider, Integer value) {
        // Out-of-range values are clamped: for a range of 1 to 5, a value of 9 puts the slider at
        // 5 and -2 puts it at 1.
        if(value < minValue) {
            value = minValue;
        }
        if(value > maxValue) {
            value = maxValue;
        }
        slider.setValue(value);
    }

    protected JSlider createSlider() {
        final JSlider slider = new JSlider(minValue, maxValue, getValue()) {
            @Override
            public Dimension getPreferredSize() {
                // The width is fixed at 100 pixels, and the default height is kept.
                return new Dimension(100, super.getPreferredSize().height);
            }
        };
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Each slider move copies its value into the option.
                setValue(slider.getValue());
            }
        });
        // A spacing of 1 with snapping makes every integer a tick, and the painted labels follow
        // those ticks.
        slider.setMajorTickSpacing(1);
        slider.setSnapToTicks(true);
        slider.setPaintLabels(true);
        return slider;
    }

    protected JComponent createComponent() {
        return createSlider();
    }

    @Override
    protected void setValueOnComponent(JComponent component, Object value) {
        setSliderValue((JSlider)component, (Integer)value);
    }

    @Override
    public Object getValueFromString(String value) {
        return parseValue(value);
    }
}
