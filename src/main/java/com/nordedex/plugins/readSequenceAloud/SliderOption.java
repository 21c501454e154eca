package com.nordedex.plugins.readSequenceAloud;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderOption extends Options.Option<Integer, JSlider> {
    private int minimum;
    private int maximum;

    public SliderOption(String label, String title, int value, int min, int max) {
        super(label, title, value);
        this.minimum = min;
        this.maximum = max;
        // The constructor value also becomes the default, e.g. 400 for the speed option.
        setDefaultValue(value);
    }

    public Integer parseValue(String value) {
        return Integer.parseInt(value);
    }

    protected Integer clamp(Integer value) {
        // Values outside min..max are pinned to the nearest bound, e.g. 600 with max 500 gives
        // 500.
        return Math.min(maximum, Math.max(minimum, value));
    }

    protected void setSliderValue(JSlider slider, Integer sliderValue) {
        slider.setValue(sliderValue);
    }

    protected JSlider createSlider() {
        final JSlider slider = new JSlider(minimum, maximum);
        slider.setValue((Integer) getValue());
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Each slider move is passed back as a string, so the option's value tracks the
                // slider through parseValue.
                setValueFromString("" + slider.getValue());
            }
        });
        return slider;
    }

    @Override
    protected JSlider createComponent() {
        return createSlider();
    }

    @Override
    protected void setValueOnComponent(JSlider component, Integer value) {
        setSliderValue((JSlider) component, (Integer) value);
    }

    @Override
    public Integer getValueFromString(String string) {
        return parseValue(string);
    }

    @Override
    protected Integer generateValidValue(Integer value) {
        return clamp((Integer) value);
    }
}
