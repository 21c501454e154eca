/*
 * Reads the longest run of characters accepted by the predicate and returns it as a string. The
 * run stops at the end of input or at the first rejected character, and the input is rewound so a
 * later parser can read that character. For example, with a digit predicate, "12a" gives "12".
 */
package com.nordedex.plugins.batchRename.parsing;

public class CharRunParser extends AbstractParser<String> {

    private CharPredicate matcher;
    private boolean allowEmpty;

    public CharRunParser(CharPredicate matcher) {
        this(matcher, false);
    }

    public CharRunParser(CharPredicate matcher, boolean allowEmpty) {
        this.matcher = matcher;
        this.allowEmpty = allowEmpty;
    }

    public String parse(ParseInput input) throws ParsingFailedException{
        StringBuffer buffer = new StringBuffer();
        while (true) {
            int nextCharacter = input.read();
            if (nextCharacter == -1) {
                // An empty run is an error unless allowEmpty was set, both at the end of input and
                // at a non-matching character.
                if (buffer.length() == 0 && !allowEmpty) {
                    throw new ParsingFailedException("This pattern does not allow zero length results, and end of source " + input + " encountered.");
                }

                break;
            }

            if (matcher.matches((char)nextCharacter)) {
                buffer.append((char)nextCharacter);
            }
            else {
                // Rewinding here keeps the rejected character available for whatever parser runs
                // next.
                input.rewind();
                if (buffer.length() == 0 && !allowEmpty) {
                    throw new ParsingFailedException("This pattern does not allow zero length results, and end of source " + input + " encountered.");
                }
                break;
            }
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return matcher.toString();
    }
}
