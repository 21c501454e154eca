/*
 * Evaluates an infix formula whose operands are either symbols looked up in the map or integer
 * literals.
 */
package com.nordedex.plugins.batchRename.parsing;

import java.util.Map;

public class FormulaParser extends AbstractParser<String> {

    private Map<String, Parser<?>> symbols;

    public FormulaParser(Map<String, Parser<?>> symbols) {
        this.symbols = symbols;
    }

    public String parse(ParseInput input) throws ParsingFailedException{
        ParserUtils.skipWhitespace(input);
        // Each operand is first tried as a symbol function and then as an integer.
        AlternativeParser tokenizer = new AlternativeParser(new FunctionLookupParser(symbols), ParserUtils.INTEGER);

        return new InfixParser(tokenizer).parse(input);
    }
}
