/*
 * Divides two integer strings with truncation toward zero. For example, "7" and "2" give 3, and a
 * divisor of "0" throws ArithmeticException.
 */
package com.nordedex.plugins.batchRename.parsing;

public class DivideFunction implements ParseFunction<Integer> {
    public Integer apply(String... arguments) {
        return Integer.valueOf(arguments[0]) / Integer.valueOf(arguments[1]);
    }

    public Parser<?>[] getArgumentTypes() {
        return new Parser[]{ParserUtils.INTEGER, ParserUtils.INTEGER};
    }
}
