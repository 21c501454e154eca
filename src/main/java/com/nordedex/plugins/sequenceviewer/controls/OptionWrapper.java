package com.nordedex.plugins.sequenceviewer.controls;

/**
 * This class is a wrapper for an {@link com.nordedex.geneious.publicapi.plugin.Options.Option} which can hold a cached value. Once a non-null value
 * has been set using {@link #setCachedValue(Object)}, it is returned by {@link #getValue()} instead of the value of the original option.
 * <p/>
 * This class is <b>NOT</b> thread-safe.
 */
public class OptionWrapper<T, O extends com.nordedex.geneious.publicapi.plugin.Options.Option> {
    public final O option;

    /**
     * Cache for the value if it is set explicitly. If null, then no value has been set.
     */
    private T cachedValue = null;

    /**
     * The cache starts empty, so getValue returns the option's value until a cache is set.
     */
    public OptionWrapper(O option) {
        this.option = option;
    }

    /**
     * Gets the cached value if there is one, otherwise the option's current value.
     *
     * @return the cached value or the option's current value.
     */
    @SuppressWarnings("unchecked")
    public T getValue() {
        // Null means no cache, so null cannot be cached; setCachedValue(null) clears it.
        if(cachedValue != null) {
            return cachedValue;
        }
        return (T)option.getValue();
    }

    /**
     * Sets the value of the underlying option. The cached value is not changed.
     *
     * @param value the new value for the option.
     */
    @SuppressWarnings("unchecked")
    public void setValue(T value) {
        // If a cache is set, getValue still returns the cache rather than this value.
        option.setValue(value);
    }

    /**
     * Sets a new cached value. When {@link #getValue()} is next called, this is the value that will be returned.
     *
     * @param cachedValue the explicit value that the cache will hold. This will be returned by {@link #getValue()}.
     */
    public void setCachedValue(T cachedValue) {
        this.cachedValue = cachedValue;
    }
}
