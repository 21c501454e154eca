package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

/**
 * An {@code OptionFactory} manufactures integer or double option groups. This is used to
 * apply common code to the creation of option groups in {@code OptionGroup}.
 */
abstract class OptionFactory<T extends Options.Option, V> {
    /**
     * The private constructor limits subclasses to the nested factories below.
     */
    private OptionFactory() {
    }

    /**
     * The array always has length 3. More than three bounds would overflow it, and fewer would
     * leave null entries.
     */
    Options.Option[] createOptions(final List<RangeBound<V>> bounds) {
        Options.Option[] options = new Options.Option[3];
        for(int i = 0; i < bounds.size(); i++) {
            options[i] = createOption(bounds.get(i));
        }
        return options;
    }

    abstract T createOption(final RangeBound<V> rangeBound);


    /**
     * Builds the factory to generate Integer option groups
     * @param owner the AdvancedInput component generating the option
     * @param lowerBound A lower bound for all three options
     * @param upperBound An upper bound for all three options
     */
    static OptionFactory<Options.IntegerOption, Integer> integerFactory(
            final AdvancedInput owner,
            final int lowerBound, final int upperBound) {
        return new OptionFactory<Options.IntegerOption, Integer>() {
            @Override
            Options.IntegerOption createOption(RangeBound<Integer> rangeBound) {
                return owner.addIntegerRangeOption(rangeBound,
                        lowerBound, upperBound);
            }
        };
    }

    /**
     * Creates a factory to build double valued option groups in the owner.
     * @param owner the AdvancedInput with options to create
     */
    static OptionFactory<Options.DoubleOption, Double> doubleFactory(
            final AdvancedInput owner) {
        return new OptionFactory<Options.DoubleOption, Double>() {
            @Override
            Options.DoubleOption createOption(RangeBound<Double> rangeBound) {
                // The owner serves as both the AdvancedInput and the Options that receive the
                // option.
                return owner.addDoubleRangeOption(owner, rangeBound);
            }
        };
    }
}
