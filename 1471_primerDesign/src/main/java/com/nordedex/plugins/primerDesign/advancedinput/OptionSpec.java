/*
 * Describes one option of a range triple (key, label, tag, describer, default value and position),
 * so the option can be registered first and its spinner found and described later by key.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import java.util.Arrays;
import java.util.List;

import javax.swing.JSpinner;

class OptionSpec<ValueType> {
    private final String label;
    private final int index;
    private final String key;
    private final String tag;
    private final OptionDescriber describer;
    final ValueType value;

    OptionSpec(String key, String label, String tag, OptionDescriber describer, ValueType value, int index) {
        this.key = key;
        this.tag = tag;
        this.describer = describer;
        this.value = value;
        this.label = label;
        this.index = index;
    }

    /**
     * Indexes 0, 1 and 2 mark min, preferred and max. The labels come out as "Minimum ",
     * "Preferred " and "Maximum " because the label methods get an empty string. Arrays.asList
     * returns a fixed-size list.
     */
    static <T> List<OptionSpec<T>> createTriple(RangeOptionAdder adder, String prefix, String tag,
                                                OptionDescriber describer,
                                                T min, T preferred, T max) {
        return Arrays.asList(
                new OptionSpec<T>(adder.minKey(prefix), adder.minLabel(""), tag, describer, min, 0),
                new OptionSpec<T>(adder.optKey(prefix), adder.preferredLabel(""), tag, describer, preferred, 1),
                new OptionSpec<T>(adder.maxKey(prefix), adder.maximumLabel(""), tag, describer, max, 2)
        );
    }

    String getKey() {
        return key;
    }

    /**
     * For example, "Minimum " plus the tag "primer size" gives "Minimum primer size".
     */
    String getFullName(){
        return label + tag;
    }

    /**
     * Looks the option up by key on owner, so it must already be registered. The description is,
     * for example, "Minimum size (bp) a primer can have".
     */
    JSpinner createSpinner(AdvancedInput owner) {
        return owner.getSpinnerSetSizeAndAddDescription(owner.getOption(getKey()), label
                    + describer.describe(index));
    }
}
