/*
 * Turns a list of range specs into registered options, one per spec, with forIntegers and
 * forDoubles deciding how each spec is added on the owner.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

abstract class OptionFactory<T extends Options.Option, V> {
    private final RangeOptionAdder adder;
    private final AdvancedInput input;

    OptionFactory(RangeOptionAdder adder, AdvancedInput owner) {
        this.adder = adder;
        this.input = owner;
    }

    /**
     * The array always has three slots: fewer specs leave trailing nulls, and more than three
     * throw ArrayIndexOutOfBoundsException. Slot i gets spec i, so the min, preferred, max order
     * is kept.
     */
    Options.Option[] createOptions(List<OptionSpec<V>> specs) {
        Options.Option[] options = new Options.Option[3];
        for (int i = 0; i < specs.size(); i++) {
            options[i] = createOption(specs.get(i));
        }
        return options;
    }

    abstract T createOption(OptionSpec<V> spec);

    /**
     * All three integer options share the same limits min..max, e.g. 1 to 150 for Size.
     */
    static OptionFactory<Options.IntegerOption, Integer> forIntegers(RangeOptionAdder adder, final AdvancedInput owner, final int min, final int max, final boolean disable) {
        return new OptionFactory<Options.IntegerOption, Integer>(adder, owner) {
            @Override
            Options.IntegerOption createOption(OptionSpec<Integer> spec) {
                return owner.addIntegerOption(spec, min, max, disable);
            }
        };
    }

    /**
     * Doubles are added on the owner itself, with no value limit.
     */
    static OptionFactory<Options.DoubleOption, Double> forDoubles(RangeOptionAdder adder, final AdvancedInput owner, final boolean disable){
        return new OptionFactory<Options.DoubleOption, Double>(adder, owner) {
            @Override
            Options.DoubleOption createOption(OptionSpec<Double> spec) {
                return owner.addDoubleOption(owner, spec, disable);
            }
        };
    }
}
