/*
 * Reads an annotation key made of a type and a name, each bounded by ':' values from the reader,
 * and hands the two text parts to EscapedStringParser with '/' as the escape and '}' or ':' as
 * terminators.
 */
package com.nordedex.plugins.batchRename.annotation;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.l;

import java.util.Arrays;
import java.util.List;

/**
 * Parses keys of the form ':annotationType:annotationName:', where '/' escapes the special characters.
 */
public class AnnotationKeyParser implements f<AnnotationKey> {

    public static final char SEPARATOR = '/';
    /**
     * AnnotationUtilities.encodeKey uses these same characters, so keys are written and read with
     * one set of special characters.
     */
    public static final List<Character> TERMINATORS = Arrays.asList('}' , ':');

    public AnnotationKey parse(l reader) throws ParsingFailedException {
        int c;
        // The key must open with ':'. A -1 or any other value throws, with reader.f() passed as
        // the position, and the same check runs before the name and after it.
        if((c = reader.a()) == -1 || c != ':') {
            throw new ParsingFailedException("Expected ':' here", reader.f());
        }
        String type = new EscapedStringParser(SEPARATOR, TERMINATORS).parse(reader);
        if((c = reader.a()) == -1 || c != ':') {
            throw new ParsingFailedException("Expected ':' here", reader.f());
        }
        String key = new EscapedStringParser(SEPARATOR, TERMINATORS).parse(reader);
        if((c = reader.a()) == -1 || c != ':') {
            throw new ParsingFailedException("Expected ':' here", reader.f());
        }
        return new AnnotationKey(type, key);
    }

    @Override
    public AnnotationKey b(l reader) throws ParsingFailedException {
        return parse(reader);
    }
}
