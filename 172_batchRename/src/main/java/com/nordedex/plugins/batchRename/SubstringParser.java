/*
 * Turns the bracket after a property or annotation key into a Substring, which
 * ReplaceTemplateParser's parts apply to each value when a name is built. Indexes are 1-based and
 * a range includes both ends. The bound expressions are evaluated again for each value with a map
 * binding "length" to that value's length, so the same expression can select different characters
 * in names of different lengths.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.d;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.q;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parses an optional bracketed index or index range that selects part of a property value.
 */
public class SubstringParser implements f<SubstringParser.Substring> {
    private String propertyName;
    private Map<String, f<?>> parsers;

    public SubstringParser(String propertyName, Map<String, f<?>> parsers) {
        this.propertyName = propertyName;
        this.parsers = parsers;
    }

    public Substring parse(l string) throws ParsingFailedException {
        com.nordedex.utilities.parsing.b.a(string);

        List<d> args;
        // With no '[' there are no bounds, and apply returns the value whole.
        if (string.e() != null && string.e() == '[') {
            args = new q(parsers).a(string);
        } else {
            args = Collections.emptyList();
        }

        return new Substring(propertyName, args);
    }

    /**
     * {@inheritDoc}
     */
    public Object b(l string) throws ParsingFailedException {
        return parse(string);
    }

    public static class Substring {
        public final String propertyName;
        private final List<d> bounds;

        private Substring(String propertyName, List<d> bounds) {
            this.propertyName = propertyName;
            this.bounds = bounds;
        }

        public String apply(String input) throws ParsingFailedException {
            if (bounds.size() == 0) {
                return input;
            } else if (bounds.size() == 1) {
                // A single index selects the 1-based character at that position; for "abcdef", [3]
                // gives "c".
                int startIndex = Integer.parseInt(bounds.get(0).a(Collections.singletonMap("length", "" + input.length())));

                try {
                    return input.substring(startIndex - 1, startIndex);
                } catch (StringIndexOutOfBoundsException e) {
                    throw new SemanticsException("The index '" + startIndex + "' was out of bounds for some of the names", bounds.get(0).c());
                }
            } else if (bounds.size() == 2) {
                // A range is 1-based and inclusive at both ends; for "abcdef", [2,4] gives "bcd".
                int startIndex = Integer.parseInt(bounds.get(0).a(Collections.singletonMap("length", "" + input.length())));
                int endIndex = Integer.parseInt(bounds.get(1).a(Collections.singletonMap("length", "" + input.length())));
                try {
                    return input.substring(startIndex - 1, endIndex);
                } catch (StringIndexOutOfBoundsException e) {
                    throw new SemanticsException("One of the indices '" + startIndex + "' or '" + endIndex + "' was out of bounds for some of the names", bounds.get(1).c());
                }
            } else {
                throw new IllegalStateException("This should not have happened; SubstringArrayParser should have taken care of this");
            }
        }
    }
}
