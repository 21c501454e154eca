/*
 * Matches a search term against names, both as a SQL filter and in memory. A term of lowercase
 * letters then digits, with an optional hyphen between them, becomes a regex; any other term is
 * used as a plain substring.
 */
package com.nordedex.plugins.luma.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTermMatcher {
    private static final Pattern termPattern = Pattern.compile("^([a-z]+)-?(\\d+)$");

    private final String term;
    private final String termRegex;
    private final Pattern compiledRegex;

    public SearchTermMatcher(String term) {
        this.term = term;
        final Matcher matcher = termPattern.matcher(term);
        // A term of letters followed by digits only matches that code, with or without the hyphen.
        if (matcher.matches()) {
            // Example: abc-12 gives (^|[^a-z0-9])abc-?12([^0-9]|$). This finds abc12 and "x
            // abc-12" but not abc123 or xabc12. The regex holds only letters, digits and fixed
            // characters, so it goes into SQL unescaped.
            this.termRegex = "(^|[^a-z0-9])" + matcher.group(1) + "-?" + matcher.group(2) + "([^0-9]|$)";
            this.compiledRegex = Pattern.compile(termRegex);
        } else {
            this.termRegex = null;
            this.compiledRegex = null;
        }
    }

    public String toSqlFilter(String fieldName) {
        if (termRegex != null) {
            return "lower(" + fieldName + ") rlike '" + termRegex + "'";
        } else {
            // Backslashes and single quotes are escaped so the term stays inside the SQL string
            // literal.
            return "lower(" + fieldName + ") like '%" + escapeSqlString(term) + "%'";
        }
    }

    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public boolean matches(String value) {
        if (value == null) {
            return false;
        }
        // Only the value is lowercased; the term is compared as given.
        final String lower = value.toLowerCase();
        if (compiledRegex != null) {
            return compiledRegex.matcher(lower).find();
        } else {
            return lower.contains(term);
        }
    }
}
