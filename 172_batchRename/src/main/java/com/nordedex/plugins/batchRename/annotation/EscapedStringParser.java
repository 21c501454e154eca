/*
 * Collects values from the reader into a string until a terminator or -1. A value equal to the
 * escape character acts as a prefix, and the value after it is taken literally.
 */
package com.nordedex.plugins.batchRename.annotation;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.l;

import java.util.List;

public class EscapedStringParser implements f<String> {
    private final char escapeChar;
    private final List<Character> terminators;

    public EscapedStringParser(char escapeChar, List<Character> terminators) {
        this.escapeChar = escapeChar;
        this.terminators = terminators;
    }

    public String parse(l reader) throws ParsingFailedException {
        StringBuilder builder = new StringBuilder();
        int c;
        while(true) {
            reader.c();
            if((c = reader.a()) == - 1) {
                reader.g();
                break;
            }
            // On -1 or a terminator, reader.g() is called and the loop ends without appending that
            // value.
            if(terminators.contains((char)c)) {
                reader.g();
                break;
            }
            reader.d();
            // The escape character itself is not appended. The next value is appended even if it
            // is a terminator, and a -1 there throws with position reader.f() - 1.
            if (c == escapeChar) {
                if ((c = reader.a()) == -1) {
                    throw new ParsingFailedException("Unfinished escape sequence", reader.f() - 1);
                }
                builder.append((char) c);
            } else {
                builder.append((char) c);
            }
        }

        return builder.toString();
    }

    @Override
    public String b(l reader) throws ParsingFailedException {
        return parse(reader);
    }
}
