/*
 * Wraps one option with a typed value that can be overridden for a while.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Holds an options, has a generified getValue()
 *
 */
public class OptionHolder<T, O extends Options.Option> {

    public final O options;
    private T overrideValue = null;

    public OptionHolder(O options){
        this.options = options;
    }

    public T getValue() {
        // A non-null override wins; otherwise the option's value is cast unchecked to T.
        return overrideValue != null ? overrideValue : (T)options.getValue();
    }

    public void setValue(T value) {
        // Writes only to the option, so while an override is set, getValue still returns it.
        options.setValue(value);
    }

    public void setOverrideValue(T overrideValue) {
        this.overrideValue = overrideValue;
    }

}
