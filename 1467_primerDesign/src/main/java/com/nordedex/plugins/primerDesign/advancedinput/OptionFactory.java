package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

/**
 * Knows how to create option lists.
 * <p/>
 * This is a list of 3 options.  The list has the form:
 * [Minimum <Number>, Preferred <Number>, Maximum <Number>]
 */
abstract class OptionFactory<T extends Options.Option, V> {
    /**
     * Held by every factory but not read in this class.
     */
    private final AdvancedInputLayout panelBuilder;
    private final AdvancedInput advancedInput;

    OptionFactory(AdvancedInputLayout panelBuilder, AdvancedInput advancedInput) {
        this.panelBuilder = panelBuilder;
        this.advancedInput = advancedInput;
    }

    /**
     * Create an option list of the form [Minimum <Number>, Preferred <Number>, Maximum <Number>]
     *
     * @return [Minimum <Number>, Preferred <Number>, Maximum <Number>]
     */
    Options.Option[] createOptions(List<RangeParameter<V>> optionValues) {
        // Always three slots; a range with fewer entries leaves trailing nulls, and more than
        // three throws ArrayIndexOutOfBoundsException.
        Options.Option[] options = new Options.Option[3];
        for (int i = 0; i < optionValues.size(); i++){
            options[i] = createOption(optionValues.get(i));
        }
        return options;
    }

    abstract T createOption(RangeParameter<V> optionValue);

    /**
     * Factory taking {@code min} and {@code max} values for integer options
     */
    static OptionFactory<Options.IntegerOption, Integer> integerFactory(AdvancedInputLayout panelBuilder, final AdvancedInput advancedInput, final int min, final int max, final boolean includePanel){
        return new OptionFactory<Options.IntegerOption, Integer>(panelBuilder, advancedInput) {
            @Override
            Options.IntegerOption createOption(RangeParameter<Integer> optionValue) {
                return advancedInput.createIntegerOption(optionValue, min, max, includePanel);
            }
        };
    }

    /**
     * Passes advancedInput both as receiver and as argument to createDoubleOption.
     */
    static OptionFactory<Options.DoubleOption, Double> doubleFactory(AdvancedInputLayout panelBuilder, final AdvancedInput advancedInput, final boolean includePanel) {
        return new OptionFactory<Options.DoubleOption, Double>(panelBuilder, advancedInput) {
            @Override
            Options.DoubleOption createOption(RangeParameter<Double> optionValue) {
                return advancedInput.createDoubleOption(advancedInput, optionValue, includePanel);
            }
        };
    }
}
