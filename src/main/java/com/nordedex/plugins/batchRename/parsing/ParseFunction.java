package com.nordedex.plugins.batchRename.parsing;

/**
 * A function of string arguments, with the parsers that check each argument's type.
 *
 * @param <T> the type of the result
 */
public interface ParseFunction<T> {
    T apply(String... arguments);

    /**
     * @return one parser per argument, which must accept that argument
     */
    Parser<?>[] getArgumentTypes();
}
