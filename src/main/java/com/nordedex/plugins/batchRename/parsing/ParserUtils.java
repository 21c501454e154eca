/*
 * Holds the integer parser, integer arithmetic functions and the whitespace skipper that the
 * formula parsers share as static instances. SUBTRACT and MULTIPLY both declare INTEGER for their
 * two arguments. A caller such as FunctionParser can check each argument text with INTEGER before
 * apply converts it again with Integer.valueOf.
 */
package com.nordedex.plugins.batchRename.parsing;

/**
 * Shared parsers and arithmetic functions for formulas.
 */
public class ParserUtils {

    /**
     * Reads a run of decimal digits as an integer.
     */
    public static final Parser<Integer> INTEGER = new AbstractParser<Integer>() {
        public Integer parse(ParseInput input) throws ParsingFailedException {
            // Saved so that an overflow error points at the first digit.
            int start = input.getPosition();
            String digits = new CharRunParser(new CharPredicate() {
                public boolean matches(Character c) {
                    // Only ASCII digits match, so a sign is never part of the run.
                    return c >= '0' && c <= '9';
                }
            }).parse(input);
            try {
                // A run such as "2147483648" exceeds int and makes valueOf throw, which becomes a
                // SemanticsException.
                return Integer.valueOf(digits);
            } catch (NumberFormatException e) {
                throw new SemanticsException("Integer " + digits + " is too large", start);
            }
        }

        @Override
        public String toString() {
            // This text appears in FunctionParser's wrong-type message, e.g. "Expected integer".
            return "integer";
        }
    };

    public static final ParseFunction<Integer> ADD = new AddFunction();

    public static final ParseFunction<Integer> SUBTRACT = new ParseFunction<Integer>() {
        public Integer apply(String... arguments) {
            // Results use Java int arithmetic and wrap around on overflow.
            return Integer.valueOf(arguments[0]) - Integer.valueOf(arguments[1]);
        }

        public Parser<?>[] getArgumentTypes() {
            return new Parser<?>[]{INTEGER, INTEGER};
        }
    };

    public static final ParseFunction<Integer> MULTIPLY = new ParseFunction<Integer>() {
        public Integer apply(String... arguments) {
            return Integer.valueOf(arguments[0]) * Integer.valueOf(arguments[1]);
        }

        public Parser<?>[] getArgumentTypes() {
            return new Parser<?>[]{INTEGER, INTEGER};
        }
    };

    public static final ParseFunction<Integer> INTEGER_DIVIDE = new DivideFunction();

    /**
     * Reads past any whitespace at the current position.
     */
    public static void skipWhitespace(ParseInput input) {
        int c;
        do {
            // The loop always reads one character past the whitespace, or past the end, so the
            // rewind below steps back onto it; e.g. "  x" ends at position 2, on 'x'.
            c = input.read();
        } while (c != -1 && Character.isWhitespace(c));
        input.rewind();
    }
}
