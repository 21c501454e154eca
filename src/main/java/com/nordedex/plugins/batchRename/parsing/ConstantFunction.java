package com.nordedex.plugins.batchRename.parsing;

/**
 * A function without arguments that always yields the same value.
 */
public class ConstantFunction<T> implements ParseFunction<T> {
    private final T value;

    public ConstantFunction(T value) {
        this.value = value;
    }

    public T apply(String... arguments) {
        return value;
    }

    public Parser<?>[] getArgumentTypes() {
        return new Parser<?>[0];
    }
}
