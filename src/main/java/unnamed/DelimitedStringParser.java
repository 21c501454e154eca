/*
 * Reads characters into a string until a terminator or the end of input, leaving the terminator
 * unread for the caller.
 */
package unnamed;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

import java.util.List;

/**
 * Used by AnnotationKeyParser with '/' as the escape and ':' and '}' as terminators.
 */
public class DelimitedStringParser implements TokenParser<String> {
    private final char escapeChar;
    private final List<Character> terminators;

    public DelimitedStringParser(char escapeChar, List<Character> terminators) {
        this.escapeChar = escapeChar;
        this.terminators = terminators;
    }

    @Override
    public String parse(ParserInput in) throws ParsingFailedException {
        StringBuilder sb = new StringBuilder();
        while(true) {
            in.getPosition();
            int next = in.read();
            if(next == -1) {
                in.unread();
                break;
            } else {
                char c = (char)next;
                // A terminator ends the token before it is added, so the resulting string never
                // holds an unescaped terminator.
                if(terminators.contains(c)) {
                    // leave the terminator for the caller to read
                    in.unread();
                    break;
                } else {
                    in.read();
                }

                // The character after the escape character is added as-is. End of input right
                // after the escape fails, reporting the escape's position.
                if(c == escapeChar) {
                    if((next=in.read()) == -1) throw new ParsingFailedException("Unfinished escape sequence", in.getPosition() - 1);
                    sb.append((char)next);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
