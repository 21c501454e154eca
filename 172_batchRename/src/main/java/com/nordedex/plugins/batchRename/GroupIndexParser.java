/*
 * Parses the group index that follows a match keyword for TemplateParser. When the parse yields
 * nothing, it builds a default from "0", which buildMatchPart reads as group 0. Only whether
 * groupIndex is null is checked; TemplateParser passes its group count there, and that is null
 * when no regex pattern is in use.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.a;
import com.nordedex.utilities.parsing.implementations.d;
import com.nordedex.utilities.parsing.implementations.m;

import java.util.List;
import java.util.Map;

public class GroupIndexParser implements f<d> {

    private final Integer groupIndex;
    private final Map<String, f<?>> parsers;
    public GroupIndexParser(Integer groupIndex, Map<String, f<?>> parsers) {
        this.groupIndex = groupIndex;
        this.parsers = parsers;
    }

    @Override
    public d a(m ir) throws ParsingFailedException {
        List<d> parsed = new a(parsers).a(ir);
        if(groupIndex == null) {
            throw new SemanticsException("regex isn't currently turned on. Please check the \"Regex\" checkbox in the options", ir.b());
        }
        // An empty result means no index was written.
        if(parsed.size() == 0) {
            return new d.a("0", ir.b());
        }
        return parsed.get(0);
    }

}
