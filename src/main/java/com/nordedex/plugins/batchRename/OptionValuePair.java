/*
 * Holds a value alongside the Options.OptionValue it belongs to; both are set in the constructor
 * and only read through the getters.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Pairs a value with an option value.
 */
public class OptionValuePair<E> {
    protected E value;
    protected Options.OptionValue option;

    public OptionValuePair(E value, Options.OptionValue option) {
        this.value = value;
        this.option = option;
    }

    public E getValue() {
        return value;
    }

    public Options.OptionValue getOption() {
        return option;
    }
}
