package com.nordedex.plugins.local;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class SearchTextFormatter
{
    private SearchTextFormatter() {}

    /**
     * This builds a character class of a space, '|' (literal inside a class) and each quoted
     * delimiter. The text is split on any single one of these characters.
     */
    private static final String delimiterPattern = LocalDatabaseService.DELIMITERS.stream().map
            (Pattern::quote).collect(Collectors.joining("|", "[ |", "]"));

    /**
     * Formats the search text from a basic search into separate terms. <p> It splits the search text into terms on
     * spaces and the local database delimiters, ignoring purely delimiter terms. Unless the search is to be unwrapped
     * each term is prepended and appended with a wildcard ('*'). <p> Note: This method does not escape the resulting
     * search string to prevent lucene's query parser from interpreting lucene reserved characters
     * (:^~-+!"(){}[]/\')
     *
     * @param text      the search input
     * @param unwrapped true to leave the terms without wildcards
     * @return the formatted search string
     */
    public static String formatQueryText(String text, boolean unwrapped)
    {
        // Empty text is returned unchanged, so the caller decides what an empty query means.
        if (text.isEmpty())
        {
            return text;
        }
        StringBuilder queryStringBuilder = new StringBuilder();
        String[] textSegments = text.split(delimiterPattern);
        for (int i = 0; i < textSegments.length; i++)
        {
            String segment = textSegments[i];
            // Adjacent or leading separators give empty segments. containsOnlyDelimiters returns
            // true for "", so those segments are skipped.
            if (containsOnlyDelimiters(textSegments[i]))
            {
                continue;
            }
            queryStringBuilder.append(wrapTerm(segment, unwrapped));
            // A space is added after every segment except the last in the array. Skipped segments
            // at the end can leave a trailing space.
            if (i != textSegments.length - 1 && queryStringBuilder.charAt(queryStringBuilder.length() - 1) != ' ')
            {
                queryStringBuilder.append(' ');
            }
        }
        return queryStringBuilder.toString();
    }

    static boolean containsOnlyDelimiters(String text)
    {
        for (int c = 0; c < text.length(); c++)
        {
            if (!isDelimiter(text.charAt(c)))
            {
                return false;
            }
        }
        return true;
    }

    private static String wrapTerm(String textSegment, boolean unwrapped)
    {
        if (unwrapped)
        {
            return textSegment;
        }
        return "*" + textSegment + "*";
    }

    private static boolean isDelimiter(char c)
    {
        return LocalDatabaseService.DELIMITERS.contains(Character.toString(c));
    }
}
