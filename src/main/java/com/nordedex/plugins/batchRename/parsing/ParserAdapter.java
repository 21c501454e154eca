package com.nordedex.plugins.batchRename.parsing;

/**
 * Provides a simple interface for calling parsers independently of a {@link ParseInput}.
 * @param <E> the type the wrapped parser yields
 */
public class ParserAdapter<E> {

    private Parser<E> parser;

    public ParserAdapter(Parser<E> parser) {
        this.parser = parser;
    }

    /**
     * Each call parses a fresh input built from the given string, starting at its first character.
     */
    public E parse(String input) throws ParsingFailedException {
        ParseInput source = new ParseInput(input);
        return parser.parse(source);
    }
}
