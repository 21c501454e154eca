package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to truncate sequence names so they fit within 100 characters.
 * Digest fragment names of the form
 * {@code <sequence> (digested by <enzyme names>) Fragment <index>} are shortened by abbreviating the enzyme list
 * before the base name is trimmed.
 */
final class SequenceNameTruncator {

    /** Maximum length of a returned name. */
    static final int MAX_LENGTH = 100;

    private static final String ELLIPSIS = "...";

    /**
     * Group 1 is the lazy base name, group 2 is the enzyme list without parentheses, and group 3
     * is "Fragment N" at the very end. An enzyme name containing ")" stops the match.
     */
    private static final Pattern FRAGMENT_NAME_PATTERN = Pattern.compile(
            "^(.*?)\\s*\\(digested by ([^)]*)\\)\\s*(Fragment \\d+)$");

    private SequenceNameTruncator() {
    }

    /**
     * Truncates a sequence name so the name plus the given length suffix fits within {@link #MAX_LENGTH} characters.
     *
     * @param name base sequence name
     * @param length length of the sequence in bp, appended to the name as {@code (<length> bp)}
     * @return name that fits within {@link #MAX_LENGTH} characters
     */
    static String truncateWithLength(String name, int length) {
        return truncateWithSuffix(name, " (" + length + " bp)");
    }

    /**
     * Truncates a sequence name so it fits within {@link #MAX_LENGTH} characters.
     *
     * @param name sequence name
     * @return name that fits within {@link #MAX_LENGTH} characters
     */
    static String truncate(String name) {
        return truncateWithSuffix(name, "");
    }

    private static String truncateWithSuffix(String name, String suffix) {
        String candidate = name + suffix;
        if (candidate.length() <= MAX_LENGTH) {
            return candidate;
        }
        Matcher fragmentMatcher = FRAGMENT_NAME_PATTERN.matcher(name);
        // Before the base name is cut, the enzyme list is shortened: "A, B, C" becomes "(digested
        // by A,...)". Lists of one or two enzymes are kept as they are.
        if (fragmentMatcher.matches()) {
            String baseName = fragmentMatcher.group(1);
            String enzymeList = fragmentMatcher.group(2).trim();
            String fragmentSuffix = fragmentMatcher.group(3);

            String[] enzymes = enzymeList.split("\\s*,\\s*");
            String abbreviatedEnzymes = enzymes.length > 2
                    ? "(digested by " + enzymes[0] + "," + ELLIPSIS + ")"
                    : "(digested by " + enzymeList + ")";
            String abbreviated = baseName + " " + abbreviatedEnzymes + " " + fragmentSuffix + suffix;
            if (abbreviated.length() <= MAX_LENGTH) {
                return abbreviated;
            }
            // The base name is trimmed only when the abbreviated form is still longer than the
            // limit.
            return truncateToFit(baseName, " " + abbreviatedEnzymes + " " + fragmentSuffix + suffix);
        }

        return truncateToFit(name, suffix);
    }

    private static String truncateToFit(String text, String suffix) {
        int budget = MAX_LENGTH - suffix.length();
        // At least 6 characters of text are kept, so a suffix of more than 94 characters can push
        // the result past MAX_LENGTH.
        if (budget < ELLIPSIS.length() + 3) {
            budget = ELLIPSIS.length() + 3;
        }
        return StringUtilities.trimToLength(text, budget, true) + suffix;
    }
}
