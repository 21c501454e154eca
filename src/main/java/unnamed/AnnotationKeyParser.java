/*
 * Reads an annotation key written as ":type:qualifier:" from parser input. The type and qualifier
 * are each read by a fresh DelimitedStringParser that stops at ':' or '}' and treats '/' as an
 * escape.
 */
package unnamed;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

import java.util.Arrays;
import java.util.List;

public class AnnotationKeyParser implements TokenParser<AnnotationKey> {
    public static final char ESCAPE_CHAR = '/';
    public static final List<Character> TERMINATORS = Arrays.asList('}', ':');

    @Override
    public AnnotationKey parse(ParserInput in) throws ParsingFailedException {
        int next;
        // The input must start at a ':'. End of input or any other character fails, reporting the
        // current position.
        if((next=in.read()) == -1 || next != ':') throw new ParsingFailedException("Expected ':' here", in.getPosition());
        DelimitedStringParser p = new DelimitedStringParser(ESCAPE_CHAR, TERMINATORS);

        String annotationType = p.parse(in);
        if((next=in.read()) == -1 || next != ':') throw new ParsingFailedException("Expected ':' here", in.getPosition());
        p = new DelimitedStringParser(ESCAPE_CHAR, TERMINATORS);

        String qualifierKey = p.parse(in);
        // The closing ':' is consumed, so the caller's input is left just after the key.
        if((next=in.read()) == -1 || next != ':') throw new ParsingFailedException("Expected ':' here", in.getPosition());
        return new AnnotationKey(annotationType, qualifierKey);
    }
}
