package com.nordedex.plugins.batchRename.parsing;

/**
 * Tries several parsers in order at the same position and yields, as text, the result of the first
 * that succeeds.
 */
public class AlternativeParser extends AbstractParser<String> {
    private final Parser<?>[] alternatives;

    public AlternativeParser(Parser<?>... alternatives) {
        this.alternatives = alternatives;
    }

    public String parse(ParseInput input) throws ParsingFailedException {
        ParsingFailedException lastFailure = null;
        for (Parser<?> alternative : alternatives) {
            input.mark();
            try {
                Object result = alternative.parse(input);
                input.popMark();
                return String.valueOf(result);
            } catch (ParsingFailedException e) {
                input.resetToMark();
                lastFailure = e;
            }
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new ParsingFailedException("Nothing to parse with", input.getPosition());
    }
}
