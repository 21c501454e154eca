/*
 * Matches one of the registered names and returns its value. If a '[' follows, it returns a
 * substring of that value instead. For example, with "name" mapped to "Sample1", "name[1:3]" gives
 * "Sam".
 */
package com.nordedex.plugins.batchRename.parsing;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Map;

public class NameSubstitutionParser extends AbstractParser<String> {

    private Map<String, Parser<?>> parsers;
    private Map<String, String> names;

    public NameSubstitutionParser(Map<String, Parser<?>> parsers, Map<String, String> names) throws DocumentOperationException {
        this.parsers = parsers;
        this.names = names;
    }

    public String parse(ParseInput input) throws ParsingFailedException {

        KeywordParser anyRegisteredNameParser = new KeywordParser(names.keySet() );
        String replacementName;
        // startPos is set before the try block so the catch can report the position where name
        // matching began.
        int startPos = 0;
        try{
            startPos = input.getPosition();
            replacementName = anyRegisteredNameParser.parse(input);
        }catch (ParsingFailedException e) {
            throw new SyntaxException("unable to parse recognisable name", startPos);
        }

        String replacement = names.get(replacementName);

        // Only a directly following '[' triggers substring parsing. Anything else is left unread
        // for the caller.
        if (input.peekChar() != '[') {
            return replacement;
        }

        SubstringParser substringParser = new SubstringParser(replacement, parsers);
        return substringParser.parse(input);
    }

}
