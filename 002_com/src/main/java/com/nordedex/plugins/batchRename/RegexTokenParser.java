/*
 * Parses a regex-group token by passing it to parser b along with the shared token parsers. It
 * rejects the token when no regex group is set, and otherwise returns the first parsed expression,
 * or a constant "0" expression when none was parsed.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.implementations.b;
import com.nordedex.utilities.parsing.implementations.c;
import com.nordedex.utilities.parsing.implementations.y;

import java.util.List;
import java.util.Map;

import unnamed.TokenParser;

public class RegexTokenParser implements TokenParser<c>
{
    private final Integer regexGroup;
    private final Map<String, TokenParser<?>> tokenParsers;

    public RegexTokenParser(Integer regexGroup, Map<String, TokenParser<?>> tokenParsers)
    {
        this.regexGroup = regexGroup;
        this.tokenParsers = tokenParsers;
    }

    @Override
    public c parse(y tokenHolder) throws ParsingFailedException
    {
        b parser = new b(tokenParsers);
        // Parsing runs before the regex check, so a parse failure is reported ahead of the "regex
        // off" message.
        List<c> valueExpressions = parser.a(tokenHolder);

        if(regexGroup == null)
        {
            throw new SemanticsException("regex isn't currently turned on. Please check the \"Regex\" checkbox in the options", tokenHolder.b());
        }

        if(valueExpressions.size() == 0)
        {
            // An empty result defaults to the expression "0", tied to tokenHolder.b() like the
            // error above.
            return new c.a("0", tokenHolder.b());
        }
        return valueExpressions.get(0);
    }
}
