package com.nordedex.plugins.batchRename.parsing;

import java.util.Set;

/**
 * Reads the longest of a set of keywords that the input starts with.
 */
public class KeywordParser extends AbstractParser<String> {
    private final Set<String> keywords;

    public KeywordParser(Set<String> keywords) {
        this.keywords = keywords;
    }

    public String parse(ParseInput input) throws ParsingFailedException {
        int start = input.getPosition();
        StringBuilder read = new StringBuilder();
        String longest = null;
        int longestEnd = start;
        int c;
        while ((c = input.read()) != -1) {
            read.append((char) c);
            if (keywords.contains(read.toString())) {
                longest = read.toString();
                longestEnd = input.getPosition();
            }
        }
        // Back to just after the longest keyword found (or to the start if none was found).
        while (input.getPosition() > longestEnd) {
            input.rewind();
        }
        if (longest == null) {
            throw new ParsingFailedException("Expected one of " + keywords + " in " + input, start);
        }
        return longest;
    }

    @Override
    public String toString() {
        return "one of " + keywords;
    }
}
