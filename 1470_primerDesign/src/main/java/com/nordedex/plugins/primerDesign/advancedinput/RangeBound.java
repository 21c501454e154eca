package com.nordedex.plugins.primerDesign.advancedinput;

import java.util.Arrays;
import java.util.List;

import javax.swing.JSpinner;

/**
 * Describes a lower or upper end of an {@link OptionGroup}.
 * <p/>
 * The combination of an upper bound, lower bound, and "optimal" value
 * describe an integer- or double-valued range.
 * <p/>
 * A pair of range bound objects (the {@code min} and {@code max} fields for
 * a group of option, for example) describe an allowed range of values for
 * the base parameter with the specified optimum.
 * <p/>
 * Each range bound has a stem string describing the parameter itself,
 * a descriptive suffix describing this member of the group, a key used to
 * look up its option, and a respective diplay name to go
 * on labels pointing to components associated with that bound.
 */
class RangeBound<ValueType> {
    private final String labelPrefix;
    private final int index;
    private final String key;
    private final String suffix;
    private final OptionWording wording;
    final ValueType value;

    private RangeBound(final String key, final String labelPrefix,
                       final String suffix, final OptionWording wording,
                       final ValueType value, final int index) {
        this.key = key;
        this.suffix = suffix;
        this.wording = wording;
        this.value = value;
        this.labelPrefix = labelPrefix;
        this.index = index;
    }

    /**
     * <p> Builds the minimum, preferred and maximum bounds of a range.</p>
     * <p> The members of the returned list are equal to the bounds defined by the
     * parameters. The key parameter defines a root name for option keys and
     * the bounds are labeled according to the <i>labelStem</i> parameter</p>
     *
     * @param group   the enclosing OptionGroup of the group
     * @param key     the root string of the key for stored fields.
     * @param labelStem A descriptive label for the value range in question.
     * @param min   The minimum value.
     * @param opt   The preferred value.
     * @param max The maximum value.
     */
    static <T> List<RangeBound<T>> ofRange(final OptionGroup group, final String key, final String labelStem,
                                           OptionWording wording, T min, T opt, T max) {
        // Indices 0, 1 and 2 match the min, opt, max order that callers index into. The list is
        // fixed-size.
        return Arrays.asList(
                new RangeBound<T>(group.minName(key), "Minimum ",
                        labelStem, wording, min, 0),
                new RangeBound<T>(group.optName(key), "Preferred ",
                        labelStem, wording, opt, 1),
                new RangeBound<T>(group.maxName(key), "Maximum ",
                        labelStem, wording, max, 2));
    }

    String getKey() {
        return key;
    }

    /**
     * For example, "Minimum primer Tm". This becomes the option label used in ordering messages.
     */
    String getLabel() {
        return labelPrefix + suffix;
    }

    /**
     * The option must already exist in the input under this key. The tooltip reads, for example,
     * "Preferred melting point (deg. celcius) for primers".
     */
    JSpinner createSpinner(final AdvancedInput input) {
        return input.describeSpinner(input.getOption(getKey()), labelPrefix +
                wording.describe(index));
    }
}
