/*
 * Decides whether one sequence annotation satisfies one filter term, made of a key, a constraint
 * and a query value. The key names a column or a qualifier, or is empty to mean any. evaluate
 * tries the fixed columns first, then each visible qualifier, and returns true at the first field
 * that both fits the key and satisfies the constraint through ConstraintMatcher. Keys are matched
 * as substrings of lowercase column and qualifier names, but a key that is itself a known name
 * must match exactly. The set of known names is built once, when the filter is constructed from
 * the viewer context.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.controls.FilterPanel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Non-UI class that evaluates annotations against annotation query constraints.
 *
 */
public class AnnotationFilter implements Filterer.Evaluator<SequenceAnnotationWrapper> {
    private final SequenceViewerManager viewerContext;
    /**
     * Lowercase names of every available column and annotation qualifier, taken when the filter is
     * constructed. matchesValue uses it to demand an exact match for a key that is itself a known
     * name.
     */
    private Set<String> qualifierNames;

    public AnnotationFilter(SequenceViewerManager viewerContext) {
        this.viewerContext = viewerContext;
        initQualifierNames(viewerContext);
    }

    /**
     * A LinkedHashSet keeps a single copy of a name that is both a column and a qualifier, and
     * keeps the columns in front.
     */
    private void initQualifierNames(SequenceViewerManager viewerContext) {
        qualifierNames = new LinkedHashSet<String>();
        for (String availableColumn : getAvailableColumns(viewerContext)) {
            qualifierNames.add(availableColumn.toLowerCase());
        }
        for (String availableQualifier : FilterPanel.getAnnotationQualifiers(viewerContext)) {
            qualifierNames.add(availableQualifier.toLowerCase());
        }
    }

    /**
     * Pairs a column's display name with its lowercase form, computed once so key comparisons need
     * no further case conversion.
     */
    public static class ColumnKey {
        private String name;
        private String lowerCaseName;

        public ColumnKey(String name) {
            this.name = name;
            this.lowerCaseName = name.toLowerCase();
        }
    }

    public static final ColumnKey NAME = new ColumnKey("Name");
    public static final ColumnKey TYPE = new ColumnKey("Type");
    public static final ColumnKey DIRECTION = new ColumnKey("Direction");
    public static final ColumnKey TRACK = new ColumnKey("Track");
    public static final ColumnKey SEQUENCE_NAME = new ColumnKey("SequenceName");
    public static final ColumnKey GROUP = new ColumnKey("Group");
    public static final ColumnKey LENGTH = new ColumnKey("Length");
    public static final ColumnKey MINIMUM = new ColumnKey("Minimum");
    public static final ColumnKey MAXIMUM = new ColumnKey("Maximum");
    public static final ColumnKey LENGTH_WITH_GAPS = new ColumnKey("LengthWithGaps");
    public static final ColumnKey MIN_WITH_GAPS = new ColumnKey("MinWithGaps");
    public static final ColumnKey MAX_WITH_GAPS = new ColumnKey("MaxWithGaps");

    /**
     * Returns display names in this fixed order, dropping SequenceName when the viewer has fewer
     * than two sequences and the three gapped columns when it is not an alignment; a single plain
     * sequence yields 12 - 1 - 3 = 8 names.
     */
    public static List<String> getAvailableColumns(SequenceViewerManager viewerContext) {
        List<ColumnKey> allKeys = Arrays.asList(
                NAME,
                TYPE,
                DIRECTION,
                TRACK,
                SEQUENCE_NAME,
                GROUP,
                LENGTH,
                MINIMUM,
                MAXIMUM,
                LENGTH_WITH_GAPS,
                MIN_WITH_GAPS,
                MAX_WITH_GAPS);

        List<String> availableKeys = new ArrayList<String>();
        for (ColumnKey key : allKeys) {
            // Keys are compared by identity, which works because the list holds only these static
            // instances.
            if ((viewerContext.getSequenceCount() < 2 && key == SEQUENCE_NAME) ||
                    (!viewerContext.isAlignment() &&
                    (key == LENGTH_WITH_GAPS ||
                     key == MIN_WITH_GAPS ||
                     key == MAX_WITH_GAPS))) {
                continue;
            }
            availableKeys.add(key.name);
        }
        return availableKeys;
    }

    /**
     * Each field check returns true on its own, so a negated constraint such as NotContains passes
     * when any single matching field satisfies it, not only when all of them do.
     */
    @Override
    public boolean evaluate(SequenceAnnotationWrapper item, Filterer.Constraint constraint, final String key, String value) {
        ConstraintMatcher c = new ConstraintMatcher(constraint, value);

        // An empty key makes every matchesColumn and matchesValue call succeed, so all columns,
        // qualifier names and qualifier values are searched.
        boolean matchesEmpty = key.isEmpty();

        // The bare value "truncated" with no key tests isOutOfBounds instead of any text, and a
        // short constraint text containing "!" inverts the result; no other field is consulted.
        if (matchesEmpty && value.equals("truncated")) {
            if (constraint.getShortText().contains("!")) {
                return !item.isOutOfBounds(viewerContext);
            } else {
                return item.isOutOfBounds(viewerContext);
            }
        }

        // Type is tried twice, here against the annotation type's display name and below against
        // the raw type string, so a value matching either form succeeds.
        if (matchesColumn(key, TYPE) && c.matchesText(item.getAnnotationType().displayName)) {
            return true;
        }
        // Sequence names are only considered with more than one sequence, in line with
        // getAvailableColumns hiding that column.
        if (viewerContext.getSequenceCount() > 1 && matchesColumn(key, SEQUENCE_NAME) && c.matchesText(viewerContext.names.getSequenceName(item.getSequenceIndex()))) {
            return true;
        }
        // A negative track index means the annotation has no track, so the track name lookup is
        // skipped.
        if (item.getTrackIndex() >= 0) {
            if (matchesColumn(key, TRACK) && c.matchesText(viewerContext.propertyRetriever.getTrackName(item.getSequenceIndex(), item.getTrackIndex()))) {
                return true;
            }
        }

        // The length and position columns are numeric, so they are only tried when the query value
        // starts like a number.
        if (value.length() > 0 && looksNumeric(value)) {
            // The boolean argument is true for the ungapped columns (Length, Minimum, Maximum) and
            // false for their WithGaps counterparts.
            if (matchesColumn(key, LENGTH) && c.matchesLength(item, true)) {
                return true;
            }
            if (matchesColumn(key, LENGTH_WITH_GAPS) && c.matchesLength(item, false)) {
                return true;
            }
            if (matchesColumn(key, MINIMUM) && c.matchesPosition(item, item.getMinIndex(), true)) {
                return true;
            }
            if (matchesColumn(key, MIN_WITH_GAPS) && c.matchesPosition(item, item.getMinIndex(), false)) {
                return true;
            }
            if (matchesColumn(key, MAXIMUM) && c.matchesPosition(item, item.getMaxIndex(), true)) {
                return true;
            }
            if (matchesColumn(key, MAX_WITH_GAPS) && c.matchesPosition(item, item.getMaxIndex(), false)) {
                return true;
            }
        }

        if (matchesColumn(key, NAME) && c.matchesText(item.getName())) {
            return true;
        }
        if(matchesColumn(key, DIRECTION) && c.matchesText(getDirectionName(item.getDirection2()))) {
            return true;
        }
        if (matchesColumn(key, TYPE) && c.matchesText(item.getType())) {
            return true;
        }
        if (matchesColumn(key, GROUP) && c.matchesText(item.getAnnotationGroup())) {
            return true;
        }

        // Hidden qualifiers never match. With an empty key a qualifier's name can match as well as
        // its value.
        for (SequenceAnnotationQualifier q : item.getQualifiers()) {
            if (q.isHidden()) {
                continue;
            }
            if (matchesEmpty && c.matchesText(q.getName())) {
                return true;
            }
            // Qualifier names are lowercased first because matchesValue expects a lowercase value.
            if (matchesValue(key, toLowerCaseAscii(q.getName())) && c.matchesText(q.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each of the four directions to the word a user filters by; any other value throws.
     */
    private static String getDirectionName(SequenceAnnotationInterval.Direction direction) {
        if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
            return "forward";
        }
        if(direction == SequenceAnnotationInterval.Direction.rightToLeft) {
            return "reverse";
        }
        if(direction == SequenceAnnotationInterval.Direction.none) {
            return "none";
        }
        if(direction == SequenceAnnotationInterval.Direction.bothWays) {
            return "both";
        }
        throw new IllegalStateException("unknown direction " + direction);
    }

    /**
     * Binds one constraint and query value so that every field of a single evaluate call is tested
     * the same way.
     */
    private class ConstraintMatcher {
        Filterer.Constraint constraint;
        String value;

        private ConstraintMatcher(Filterer.Constraint constraint, String value) {
            this.constraint = constraint;
            this.value = value;
        }

        /**
         * When python is true the gapped index is first converted to the ungapped index of this or
         * the next residue; Integer.MIN_VALUE signals that no such residue exists and counts as no
         * match. The number is then compared through matchesText, so Contains "12" matches
         * position 120.
         */
        boolean matchesPosition(SequenceAnnotationWrapper item, int index, boolean python) {
            int value = index;
            if (python) {
                value = viewerContext.propertyRetriever.getUngappedIndexOfThisOrNextResidue(item.getSequenceIndex(), value, false, null);
                if (value == Integer.MIN_VALUE) {
                    return false;
                }
            }
            return matchesText("" + value);
        }

        /**
         * Length is inclusive, so min 10 and max 19 give 10. In ungapped mode both ends are
         * converted first, so gap columns inside the annotation are not counted.
         */
        public boolean matchesLength(SequenceAnnotationWrapper item, boolean python) {
            int min = item.getMinIndex();
            int max = item.getMaxIndex();
            if (python) {
                min = viewerContext.propertyRetriever.getUngappedIndexOfThisOrNextResidue(item.getSequenceIndex(), min, false, null);
                if (min == Integer.MIN_VALUE) {
                    return false;
                }
                max = viewerContext.propertyRetriever.getUngappedIndexOfThisOrNextResidue(item.getSequenceIndex(), max, false, null);
                if (max == Integer.MIN_VALUE) {
                    return false;
                }
            }
            return matchesText("" + (max - min + 1));
        }

        /**
         * A null field never matches, even for NotContains or NotEqual. Only the field is
         * lowercased, so the query value must already be lowercase for the text cases to ignore
         * case.
         */
        boolean matchesText(String valueToMatch) {
            if (valueToMatch == null) {
                return false;
            }
            switch (constraint) {
                case Contains:
                    return containsIgnoreCase(valueToMatch, value);
                case NotContains:
                    return !containsIgnoreCase(valueToMatch, value);
                case Equal:
                    return equalsIgnoreCase(valueToMatch, value);
                case NotEqual:
                    return !equalsIgnoreCase(valueToMatch, value);
                default:
                    // A trailing percent sign is dropped, so "45%" compares as 45.
                    if (valueToMatch.endsWith("%")) {
                        valueToMatch = valueToMatch.substring(0, valueToMatch.length() - 1);
                    }
                    BigDecimal comparisonEnd = null;
                    // A field of the form "a -> b" is a range and satisfies the constraint when
                    // either end does: "10 -> 20" with Greater and 15 gives startCompare -1 and
                    // endCompare 1, so it matches. A field beginning with " -> " (arrow 0) is not
                    // treated as a range.
                    int arrow = valueToMatch.indexOf(" -> ");
                    if (arrow > 0) {
                        comparisonEnd = parseDecimal(valueToMatch.substring(arrow + 4));
                        if (comparisonEnd == null) {
                            return false;
                        }
                        valueToMatch = valueToMatch.substring(0, arrow);
                    }
                    BigDecimal comparisonStart = parseDecimal(valueToMatch);
                    if (comparisonStart == null) {
                        return false;
                    }
                    BigDecimal constraintValue = parseDecimal(value);
                    if (constraintValue == null) {
                        return false;
                    }

                    int startCompare = comparisonStart.compareTo(constraintValue);
                    int endCompare = comparisonEnd != null ? comparisonEnd.compareTo(constraintValue) : startCompare;
                    switch (constraint) {
                        case Greater:
                            return startCompare > 0 || endCompare > 0;
                        case Less:
                            return startCompare < 0 || endCompare < 0;
                        case GreaterOrEqual:
                            return startCompare >= 0 || endCompare >= 0;
                        case LessOrEqual:
                            return startCompare <= 0 || endCompare <= 0;
                    }
                    // Only reached for a constraint value that neither switch handles.
                    throw new IllegalStateException("Unknown constraint " + constraint);
            }
        }
    }

    /**
     * Returns null for anything that is not a decimal number, such as "-" or "1.2.3". Checking the
     * first character beforehand avoids raising an exception for most plain text.
     */
    private static BigDecimal parseDecimal(String value) {
        try {
            if (!looksNumeric(value)) {
                return null;
            }
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only the first character is checked, so "12abc" passes here and is rejected later by the
     * BigDecimal constructor.
     */
    private static boolean looksNumeric(String value) {
        if (value.length() == 0) {
            return false;
        }
        char c = value.charAt(0);
        return c == '-' || c == '+' || c == '.' || Character.isDigit(c);
    }

    private boolean matchesColumn(String key, ColumnKey column) {
        return matchesValue(key, column.lowerCaseName);
    }

    /**
     * Determine whether the value with the given key should be considered a match at all.
     *
     * @param key Key will be the empty string if this value is meant to be all-qualifier.  i.e. any qualifier
     *            containing the key is matched.
     * @param lowercaseValue the value to test whether it can be interpreted as matching the key.  This value is expected
     * to be lowercase.
     * @return whether the given key can be compared against the lowercaseValue for matching.  This may be <tt>false</tt>
     * even if the value contains the key, e.g. <blockquote>key "name" does not match column "sequencename" even though
     * "sequencename" contains "name", because "name" is itself a known column.</blockquote>
     */
    private boolean matchesValue(String key, String lowercaseValue) {
        if (key.isEmpty()) {
            return true;
        }
        if (!lowercaseValue.contains(key)) {
            return false;
        }
        // A key such as "seq" still matches "sequencename" by substring, because "seq" is not
        // itself a known name.
        if (qualifierNames.contains(key) && !lowercaseValue.equals(key)) {
            return false;
        }
        return true;
    }

    /**
     * The query is not lowercased here; the caller's query value is compared as given.
     */
    private static boolean containsIgnoreCase(String value, String query) {
        if (value == null) {
            return false;
        }
        return toLowerCaseAscii(value).contains(query);
    }
    private static boolean equalsIgnoreCase(String value, String query) {
        if (value == null) {
            return false;
        }
        return toLowerCaseAscii(value).equals(query);
    }

    /**
     * Lowercase mappings for character codes 0 to 127, filled once when the class loads.
     */
    private static final int MAX_CHAR_CODE = 128;
    private static char[] lowerCaseTable = new char[MAX_CHAR_CODE];

    static {
        for (int i = 0; i < MAX_CHAR_CODE; i++) {
            lowerCaseTable[i] = Character.toLowerCase((char) i);
        }
    }

    /**
     * A replacement for {@link String#toLowerCase()} that lower-cases ASCII characters through a precomputed table.
     *
     * @param value the value to convert to lower case
     * @return an ascii-lowercase version of value, the unicode-lowercase version if any non-ascii values were found.
     */
    private static String toLowerCaseAscii(String value) {
        // Lowercases a copy of the characters through the table. At the first non-ASCII character
        // the partial work is discarded and the whole original string is lowercased instead.
        int strlen = value.length();
        char[] dest = new char[strlen];
        value.getChars(0, strlen, dest, 0);
        for (int i = 0; i < strlen; i++) {
            char cv = dest[i];
            if (cv >= MAX_CHAR_CODE) {
                //optimise for ascii characters and bail to java's code for others.
                return value.toLowerCase();
            }
            dest[i] = lowerCaseTable[cv];
        }
        return new String(dest);
    }


}
