package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides {@link com.nordedex.geneious.publicapi.plugin.Options.Option} backed instances of {@link javax.swing.JSlider}. Values are restricted
 * to the range zero to 1.
 *
 */
public class SliderOption extends Options.Option<Double, JSlider> {
    public SliderOption(String name, String label, Double defaultValue) {
        super(name, label, defaultValue);
        // Only the default is range-checked. Values that are parsed or set later are not clamped
        // here.
        if(defaultValue < 0 || defaultValue > 1) {
            throw new IllegalArgumentException("This option can only take values between 0 and 1 inclusive");
        }

    }

    public Double parse(String value) {
        // Throws NumberFormatException on non-numeric text.
        return Double.parseDouble(value);
    }

    protected void setSliderValue(JSlider slider, Double value) {
        // The slider works in thousandths. For example, 0.25 becomes 250, and values are
        // truncated, so 0.2509 also becomes 250.
        slider.setValue((int)(value*1000));
    }

    protected JSlider createSlider() {
        final JSlider slider = new JSlider(0, 1000, (int)(((Double)getValue())*1000));
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Converts back from thousandths, so stored values have a resolution of 0.001.
                setValue(slider.getValue()/ (double)1000);
            }
        });
        return slider;
    }

    @Override
    protected JSlider createComponent() {
        return createSlider();
    }

    @Override
    protected void setValueOnComponent(JSlider component, Double value) {
        setSliderValue(component, value);
    }

    @Override
    public Double getValueFromString(String value) {
        return parse(value);
    }
}
