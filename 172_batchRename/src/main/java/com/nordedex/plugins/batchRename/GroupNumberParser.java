/*
 * Parses the optional group number that follows the match keyword in a "Replace with" expression,
 * for use by ReplaceTemplateParser.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.a;
import com.nordedex.utilities.parsing.implementations.d;
import com.nordedex.utilities.parsing.implementations.l;

import java.util.List;
import java.util.Map;

public class GroupNumberParser implements f<d> {
    private final Map<String, f<?>> parsers;
    /**
     * Null means the expression is not in regex mode; only its nullness is checked here.
     */
    private final Integer groupCount;

    public GroupNumberParser(Integer groupCount, Map<String, f<?>> parsers) {
        this.groupCount = groupCount;
        this.parsers = parsers;
    }

    public d parse(l string) throws ParsingFailedException {
        List<d> number = new a(parsers).a(string);
        // Rejects {match} when regex is off.
        if (groupCount == null) {
            throw new SemanticsException("regex isn't currently turned on. Please check the \"Regex\" checkbox in the options", string.f());
        }
        // With no number given the group defaults to 0, which Matcher.group reads as the whole
        // match.
        if (number.size() == 0) {
            return new d.a("0", string.f());
        }

        // Any numbers after the first are ignored.
        return number.get(0);
    }

    /**
     * Untyped entry point that delegates to parse.
     */
    public Object b(l string) throws ParsingFailedException {
        return parse(string);
    }
}
