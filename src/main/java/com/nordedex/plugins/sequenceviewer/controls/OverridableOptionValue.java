package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Wraps an option so that code can temporarily force its value without changing what the user set.
 */
public class OverridableOptionValue<T,O extends Options.Option> {
    private T overrideValue = null;
    public final O option;

    public OverridableOptionValue(O option) {
        this.option = option;
    }

    /**
     * Retrieves the value of the {@link Options.Option} unless a override value has been set
     * @return The override value if non-null, otherwise the current value of the {@link Options.Option}
     */
    @SuppressWarnings("unchecked")
    public T getValue() {
        if(overrideValue != null) {
            return overrideValue;
        }
        return (T)option.getValue();
    }

    /**
     * Overrides the value of the {@link Options.Option}.
     * @param overrideValue The new override value.
     */
    public void setOverrideValue(T overrideValue) {
        // Passing null removes the override, so getValue goes back to returning the option's own
        // value.
        this.overrideValue = overrideValue;
    }
}
