/*
 * Adds two integer strings. For example, "2" and "3" give 5, and a sum beyond int range wraps.
 */
package com.nordedex.plugins.batchRename.parsing;

public class AddFunction implements ParseFunction<Integer> {
    public Integer apply(String... arguments) {
        return Integer.valueOf(arguments[0]) + Integer.valueOf(arguments[1]);
    }

    public Parser<?>[] getArgumentTypes() {
        return new Parser[]{ParserUtils.INTEGER, ParserUtils.INTEGER};
    }
}
