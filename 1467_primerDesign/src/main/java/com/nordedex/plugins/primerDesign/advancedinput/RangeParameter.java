package com.nordedex.plugins.primerDesign.advancedinput;

import java.util.Arrays;
import java.util.List;

import javax.swing.JSpinner;

/**
 * One of the three members of a min/preferred/max triple; index 0, 1 or 2 gives its place and
 * selects the unit label.
 */
class RangeParameter<ValueType> {
    private final String keyPrefix;
    private final int index;
    private final String optionName;
    private final String suffix;
    private final ParameterUnit unit;
    final ValueType value;

    RangeParameter(String optionName, String keyPrefix, String suffix, ParameterUnit unit, ValueType value, int index) {
        this.optionName = optionName;
        this.suffix = suffix;
        this.unit = unit;
        this.value = value;
        this.keyPrefix = keyPrefix;
        this.index = index;
    }

    /**
     * Creates a list of 3 parameter options: Minimum, Preferred and Maximum
     *
     * @param panelBuilder {@code AdvancedInputLayout} that knows how to name these parameters
     * @param category the category name of these parameters
     * @param min minimum value
     * @param opt preferred value
     * @param max maximum value
     * @return list of range parameters
     */
    static<T> List<RangeParameter<T>> createRange(AdvancedInputLayout panelBuilder, String category, String labelSuffix, ParameterUnit unit, T min, T opt, T max) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; the
        // order min, preferred, max is relied on by index elsewhere.
        return Arrays.asList(
                new RangeParameter<T>(
                        panelBuilder.minParameterName(category),
                        panelBuilder.minimumLabel(""),
                        labelSuffix,
                        unit,
                        min,
                        0
                ),
                new RangeParameter<T>(
                        panelBuilder.optParameterName(category),
                        panelBuilder.preferredLabel(""),
                        labelSuffix,
                        unit,
                        opt,
                        1
                ),
                new RangeParameter<T>(
                        panelBuilder.maxParameterName(category),
                        panelBuilder.maximumLabel(""),
                        labelSuffix,
                        unit,
                        max,
                        2
                )
        );

    }

    String getOptionName() {
        return optionName;
    }

    String getKey() {
        // For example keyPrefix "Minimum " and suffix "Tm" give "Minimum Tm".
        return keyPrefix + suffix;
    }

    JSpinner createSpinner(AdvancedInput advancedInput) {
        // Looks the option up by its generated name, so the option must have been created before
        // the spinner.
        return advancedInput.createSpinner(advancedInput.getOption(getOptionName()), keyPrefix + unit.getLabel(index));
    }
}
