/*
 * Parses a bracketed list of formulas such as "[1:3]" and returns each evaluated element as a
 * string. Elements are separated by the optional separator character.
 */
package com.nordedex.plugins.batchRename.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListParser extends AbstractParser<List<String>> {

    private Map<String, Parser<?>> parsers;

    private Character separator;

    public ListParser(Map<String, Parser<?>> parsers) {
        this(parsers, null);
    }

    public ListParser(Map<String, Parser<?>> parsers, Character separator) {
        this.parsers = parsers;
        this.separator = separator;
    }

    public List<String> parse(ParseInput input) throws ParsingFailedException {
        List<String> values = new ArrayList<String>();

        FormulaParser formulaParser = new FormulaParser(parsers);

        ParserUtils.skipWhitespace(input);

        if (input.read() != '[') {
            // Subtracting 1 from the position reports the error at the character just read rather
            // than after it.
            throw new SyntaxException("Parsing an array, expected a '['", input.getPosition() - 1);
        }

        // Every element is a full formula. After each one, the next character must be ']' or the
        // separator. When no separator is set, only single-element lists can parse.
        while (true) {
            ParserUtils.skipWhitespace(input);
            values.add(formulaParser.parse(input));
            int c = input.read();

            if (c == -1) {
                throw new SyntaxException("End of source encountered whilst parsing an incomplete array",
                        input.getPosition() - 1);
            }
            else if (c == ']') {
                break;
            }
            else if (separator == null || c != separator) {
                throw new SyntaxException("Expected a " + (separator == null ? "" : "'" + separator + "' separator or a ") + "] in array",
                        input.getPosition() - 1);
            }
        }

        return values;
    }
}
