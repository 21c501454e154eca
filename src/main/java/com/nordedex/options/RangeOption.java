/*
 * Defines an option whose value is a RangeValue, edited through a RangeOptionPanel. The panel is
 * built from the stored labels, limits and flags with the current value, or the default when none
 * is stored, and each panel change is written back through setValue. Values read from strings go
 * through RangeValue.parse, falling back to the default range.
 */
package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides {@link com.nordedex.options.RangeOptionPanel} backed instances of {@link com.nordedex.geneious.publicapi.plugin.Options.Option}.
 *
 */
public class RangeOption extends Options.Option<RangeValue, RangeOptionPanel> {

    private final String minLabel;
    private final String maxLabel;
    private final String unitLabel;
    private final RangeValue limits;
    private final RangeValue defaultRange;
    private final boolean firstFlag;
    private final boolean secondFlag;

    public RangeOption(String name, String minLabel, String maxLabel, String unitLabel, RangeValue limits, RangeValue defaultRange, boolean firstFlag) {
        // The shorter constructor passes false for secondFlag.
        this(name, minLabel, maxLabel, unitLabel, limits, defaultRange, firstFlag, false);
    }

    public RangeOption(String name, String minLabel, String maxLabel, String unitLabel, RangeValue limits, RangeValue defaultRange, boolean firstFlag, boolean secondFlag) {
        // The option label passed up is empty; minLabel, maxLabel and unitLabel go to the panel
        // instead.
        super(name, "", defaultRange);
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        this.unitLabel = unitLabel;
        this.limits = limits;
        this.defaultRange = defaultRange;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    protected void setRange(final RangeOptionPanel rangeOptionPanel, RangeValue range) {
        rangeOptionPanel.setRange(range);
    }

    protected RangeOptionPanel createPanel() {
        // Falls back to the default range when no value is stored
        RangeValue value = getValue() == null ? defaultRange : getValue();

        final RangeOptionPanel rangeOptionPanel = new RangeOptionPanel(minLabel, maxLabel, unitLabel, limits, value, firstFlag, secondFlag);
        // Keeps the option value in step with the panel: each change event copies the panel's
        // range into the option.
        rangeOptionPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setValue(rangeOptionPanel.getRange());
            }
        });
        return rangeOptionPanel;
    }

    /**
     * A string that RangeValue.parse rejects with IllegalArgumentException yields defaultRange
     * instead of an error, so stored strings that do not parse fall back to the default.
     */
    public RangeValue parse(String string) {
        try {
            return RangeValue.parse(string);
        } catch (IllegalArgumentException e){
            return defaultRange;
        }
    }

    public RangeValue getLimits() {
        return limits;
    }

    @Override
    protected RangeOptionPanel createComponent() {
        return createPanel();
    }

    @Override
    protected void setValueOnComponent(RangeOptionPanel component, RangeValue value) {
        // Delegates to setRange, which a subclass may override.
        setRange((RangeOptionPanel)component, (RangeValue)value);
    }

    @Override
    public RangeValue getValueFromString(String optionsString) {
        return parse(optionsString);
    }
}
