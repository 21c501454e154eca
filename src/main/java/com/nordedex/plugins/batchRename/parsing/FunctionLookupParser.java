package com.nordedex.plugins.batchRename.parsing;

import java.util.Map;

/**
 * Reads a registered symbol name and then lets the symbol's own parser read what follows it (for
 * example a function's arguments), yielding that parser's result as text.
 */
public class FunctionLookupParser extends AbstractParser<String> {
    private final Map<String, Parser<?>> symbols;

    public FunctionLookupParser(Map<String, Parser<?>> symbols) {
        this.symbols = symbols;
    }

    public String parse(ParseInput input) throws ParsingFailedException {
        String name = new KeywordParser(symbols.keySet()).parse(input);
        return String.valueOf(symbols.get(name).parse(input));
    }
}
