package com.nordedex.plugins.cloning.range;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides a Geneious option for specifying a range of integers<br>
 * <ul>
 * <li>{@link Range} - the value of this option</li>
 * <li>{@link RangeOptionPanel} - the panel used to display the option</li>
 * </ul>
 */
public class RangeOption extends Options.Option<Range, RangeOptionPanel> {

    private final String textBefore;
    private final String textBetween;
    private final String textAfter;
    private final Range wholeRange;
    private final Range defaultRange;
    private final boolean isCircular;
    private final boolean isCompact;

    public RangeOption(String name, String textBefore, String textBetween, String textAfter,
                       Range wholeRange, Range defaultRange, boolean isCircular) {
        this(name, textBefore, textBetween, textAfter, wholeRange, defaultRange, isCircular, false);
    }

    public RangeOption(String name, String textBefore, String textBetween, String textAfter,
                       Range wholeRange, Range defaultRange, boolean isCircular, boolean isCompact) {
        // The default range is also handed to the base option as its initial value.
        super(name, "", defaultRange);
        this.textBefore = textBefore;
        this.textBetween = textBetween;
        this.textAfter = textAfter;
        this.wholeRange = wholeRange;
        this.defaultRange = defaultRange;
        this.isCircular = isCircular;
        this.isCompact = isCompact;
    }

    @Override
    protected void setValueOnComponent(RangeOptionPanel component, Range value) {
        component.setRange(value);
    }

    @Override
    protected RangeOptionPanel createComponent() {
        // A null value falls back to the default range, so the panel always starts from a concrete
        // range.
        Range value = getValue() == null ? defaultRange : getValue();
        final RangeOptionPanel panel = new RangeOptionPanel(textBefore, textBetween, textAfter, wholeRange, value, isCircular, isCompact);
        panel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Every spinner change in the panel is pushed straight back into the option value,
                // so the value tracks the UI without an explicit apply step.
                RangeOption.this.setValue(panel.getRange());
            }
        });
        return panel;
    }

    /**
     * @param valueAsString the string from which to return a value.
     * @return a value if it can be parsed from {@code valueAsString}, otherwise the default value.
     */
    @Override
    public Range getValueFromString(String valueAsString) {
        // Unparseable stored text yields the default range instead of an error, so a bad saved
        // value never blocks loading the option.
        try {
            return Range.parse(valueAsString);
        } catch (IllegalArgumentException e) {
            return defaultRange;
        }
    }

    public Range getWholeRange() {
        return wholeRange;
    }
}
