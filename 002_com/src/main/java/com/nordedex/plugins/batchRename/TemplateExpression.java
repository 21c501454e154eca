/*
 * Parses a named template token with optional bracketed indices into a Formatter that later cuts
 * characters out of each value. parse first calls b.a, then reads an index list with parser e only
 * when the next character is '['. Formatter.format evaluates each index expression with "length"
 * bound to the value's length. It then applies 1-based, inclusive positions: no index returns the
 * whole value, one index returns a single character and two indices return a range.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.b;
import com.nordedex.utilities.parsing.implementations.c;
import com.nordedex.utilities.parsing.implementations.e;
import com.nordedex.utilities.parsing.implementations.y;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.TokenParser;

public class TemplateExpression implements TokenParser<TemplateExpression.Formatter>
{
    public static class Formatter
    {
        public final String name;
        private final List<c> indexParsers;

        private Formatter(String name, List<c> indexParsers)
        {
            this.name = name;
            this.indexParsers = indexParsers;
        }

        public String format(String toFormat) throws ParsingFailedException
        {
            if (indexParsers.size() == 0)
            {
                return toFormat;
            }
            else if(indexParsers.size() == 1)
            {
                // One index picks a single 1-based character. For "Homo sapiens", index 3 gives
                // substring(2, 3), which is "m", and an expression of length evaluates to 12,
                // giving "s".
                int index = Integer.parseInt(indexParsers.get(0).a(Collections.<String, String>singletonMap("length", "" + toFormat.length())));

                try {
                    return toFormat.substring(index - 1, index);
                }
                catch(StringIndexOutOfBoundsException e) {
                    // An out-of-range index becomes a SemanticsException pointing at the index
                    // expression rather than a raw string error.
                    throw new SemanticsException("The index '" + index + "' was out of bouds for some of the names", indexParsers.get(0).a());
                }
            }
            else if(indexParsers.size() == 2)
            {
                int start = Integer.parseInt(indexParsers.get(0).a(Collections.<String, String>singletonMap("length", "" + toFormat.length())));
                int end = Integer.parseInt(indexParsers.get(1).a(Collections.<String, String>singletonMap("length", "" + toFormat.length())));

                try {
                    // Both ends are 1-based and inclusive: [2,4] on "abcdef" gives substring(1,
                    // 4), which is "bcd".
                    return toFormat.substring(start - 1, end);
                }
                catch(StringIndexOutOfBoundsException e) {
                    // The error points at the second index expression, whichever of the two
                    // indices was out of range.
                    throw new SemanticsException("One of the indices '" + start + "' or '" + end + "' was out of bouds for some of the names", indexParsers.get(1).a());
                }
            }
            else
            {
                throw new IllegalStateException("This should not have happened; SubstringArrayParser should have taken care of this");
            }
        }
    }

    private String name;
    private Map<String, TokenParser<?>> tokenParsers;

    public TemplateExpression(String name, Map<String, TokenParser<?>> tokenParsers) {
        this.name = name;
        this.tokenParsers = tokenParsers;
    }

    @Override
    public Formatter parse(y tokenHolder) throws ParsingFailedException {
        b.a(tokenHolder);

        List<c> indexParsers;
        // Without a following '[', including when nothing follows, the index list stays empty and
        // format returns values unchanged.
        Character next = tokenHolder.a();
        if(next != null && next == '[')
        {
            e arrayParser = new e(tokenParsers);
            indexParsers = (List<c>)arrayParser.a(tokenHolder);
        }
        else
        {
            indexParsers = Collections.emptyList();
        }

        return new Formatter(name, indexParsers);
    }
}
