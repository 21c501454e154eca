/*
 * Applies a bracketed index or range to a fixed text. The bracket holds one or two formulas
 * separated by ':', which may use the given variables plus "length", the text length. Indexes are
 * 1-based and ranges include both ends.
 */
package com.nordedex.plugins.batchRename.parsing;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SubstringParser extends AbstractParser<String> {

    private String text;
    private Map<String, Parser<?>> variables;

    public SubstringParser(String text, Map<String, Parser<?>> variables) {
        this.text = text;
        this.variables = variables;
    }

    public String parse(ParseInput input) throws ParsingFailedException {

        // The variables are copied so that adding "length" does not change the caller's map.
        Map<String, Parser<?>> copyVars = new TreeMap<String, Parser<?>>(variables);

        copyVars.put("length", new FunctionParser<>(copyVars, new ConstantFunction<>(text.length())));

        ListParser parser = new ListParser(copyVars, ':');

        int start = input.getPosition();

        List<String> range = parser.parse(input);

        if (range.size() == 1) {
            try{
                // A single index is 1-based. For example, "[1]" on "ABC" gives "A", and "[length]"
                // gives the last character, "C".
                int index = Integer.valueOf(range.get(0)) - 1;
                return text.charAt(index) + "";
            }
            catch (NumberFormatException e) {
                throw new SemanticsException("Expected array element to be a number, result was " + range.get(0),
                        start);
            }
            catch (StringIndexOutOfBoundsException e) {
                // An index of 0, or one past the text length, ends up here.
                throw new SemanticsException("Index " + range.get(0) + " was out of bounds in string " + text, start);
            }
        }

        if (range.size() == 2) {
            try{
                // Subtracting 1 only from the first index makes the range inclusive. For example,
                // "[2:4]" on "ABCDE" gives substring(1, 4), which is "BCD".
                int first = Integer.valueOf(range.get(0)) - 1;
                int last = Integer.valueOf(range.get(1));
                return text.substring(first, last);
            }
            catch (NumberFormatException e) {
                throw new SemanticsException("Expected array elements to be numbers, results were " + range,
                        start);
            }
            catch (StringIndexOutOfBoundsException e) {
                // A range past the end, or one whose first index is greater than the last, reaches
                // this message.
                throw new SemanticsException("Inclusive range " + range + " was out of bounds in string " + text, start);
            }
        }

        // Lists with any element count other than 1 or 2 fall through to this error.
        throw new SemanticsException("Array of integers of size 1 or 2 expected, got array of length " + range.size(),
                start);
    }
}
