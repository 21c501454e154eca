/*
 * Decides whether one tracked annotation passes a single filter condition made of a key, a
 * constraint and a value. Each call to matches builds a ConstraintMatcher for the constraint and
 * value. It then tests each built-in field whose label the key selects, and then the annotation's
 * visible qualifiers, returning true at the first field that satisfies the constraint. Which
 * labels a key selects depends on searchableNames, a lower-case set of column and qualifier names
 * built once at construction. Text constraints compare lower-cased field text, while ordering
 * constraints parse both sides as BigDecimal.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.FilterPanel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the annotation filtering rules.
 * <p/>
 * Text keys:
 * Name, Type, Direction, Track, SequenceName, Group
 * <p/>
 * Numeric keys (only checked when the value looks numeric):
 * Length, LengthWithGaps, Minimum, MinWithGaps, Maximum, MaxWithGaps
 * <p/>
 * Any other key is matched against the names of the annotation's visible qualifiers.
 */
public class AnnotationFilter implements Filterer.ItemMatcher<TrackedAnnotation> {


    /**
     * Supplies the sequence count, document names, track names and gapped-to-ungapped index
     * conversion used while matching.
     */
    private final SequenceViewer viewer;
    /**
     * Lower-case names that, when given exactly as a key, restrict matching to the label equal to
     * that key; see matchesValue.
     */
    private Set<String> searchableNames;

    public AnnotationFilter(SequenceViewer viewer) {
        this.viewer = viewer;
        initSearchableNames(viewer);
    }

    /**
     * Collects the filterable column labels and the viewer's annotation qualifier names,
     * lower-cased and without duplicates; the set reflects the viewer as it was at construction.
     */
    private void initSearchableNames(SequenceViewer viewer) {
        searchableNames = new HashSet<String>();
        for (String name : getColumnNames(viewer)) {
            searchableNames.add(name.toLowerCase());
        }
        for (String name : FilterPanel.getAnnotationQualifiers(viewer)) {
            searchableNames.add(name.toLowerCase());
        }
    }

    /**
     * Pairs a display label with its lower-case form, computed once so key matching never
     * lower-cases the label per call.
     */
    public static class FilterKey {
        private String label;
        private String lowerLabel;

        public FilterKey(String label) {
            this.label = label;
            this.lowerLabel = label.toLowerCase();
        }
    }

    public static final FilterKey nameKey = new FilterKey("Name");
    public static final FilterKey typeKey = new FilterKey("Type");
    public static final FilterKey directionKey = new FilterKey("Direction");
    public static final FilterKey trackKey = new FilterKey("Track");
    public static final FilterKey sequenceNameKey = new FilterKey("SequenceName");
    public static final FilterKey groupKey = new FilterKey("Group");
    public static final FilterKey lengthKey = new FilterKey("Length");
    public static final FilterKey minimumKey = new FilterKey("Minimum");
    public static final FilterKey maximumKey = new FilterKey("Maximum");
    public static final FilterKey lengthWithGapsKey = new FilterKey("LengthWithGaps");
    public static final FilterKey minWithGapsKey = new FilterKey("MinWithGaps");
    public static final FilterKey maxWithGapsKey = new FilterKey("MaxWithGaps");

    /**
     * Keeps the fixed label order but leaves out SequenceName when fewer than two sequences are
     * shown, and the three gap-inclusive keys when the viewer has no gap coordinates; a single
     * ungapped sequence therefore gets eight of the twelve labels.
     */
    public static List<String> getColumnNames(SequenceViewer viewer) {
        List<FilterKey> allKeys = Arrays.asList(nameKey, typeKey, directionKey, trackKey, sequenceNameKey, groupKey, lengthKey, minimumKey, maximumKey, lengthWithGapsKey, minWithGapsKey, maxWithGapsKey);
        List<String> names = new ArrayList<String>();
        for (FilterKey key : allKeys) {
            if (viewer.getSequenceCount() < 2 && key == sequenceNameKey) {
                continue;
            }
            if (!viewer.hasGapCoordinates() && (
                    key == lengthWithGapsKey || key == minWithGapsKey || key == maxWithGapsKey)) {
                continue;
            }
            names.add(key.label);
        }
        return names;
    }

    @Override
    public boolean matches(TrackedAnnotation annotation, Filterer.Constraint constraint, String key, String value) {
        ConstraintMatcher matchers = new ConstraintMatcher(constraint, value);

        // An empty key selects every field and also lets a qualifier match by its name rather than
        // its value.
        boolean searchAll = key.isEmpty();

        // Type is tested here against the annotation type's name and again further down against
        // getType, so either text can satisfy a Type filter.
        if (matchesKey(key, typeKey) && matchers.matchesText(annotation.getAnnotationType().name)) {
            return true;
        }
        // Sequence names count only when more than one sequence is shown, in line with the columns
        // getColumnNames offers.
        if (viewer.getSequenceCount() > 1) {
            if (matchesKey(key, sequenceNameKey) && matchers.matchesText(viewer.documentLookup.getDocumentName(annotation.getDocumentIndex()))) {
                return true;
            }
        }
        // A negative track index means the annotation has no track, so the Track field is skipped.
        if (annotation.getTrackIndex() >= 0) {
            if (matchesKey(key, trackKey)) {
                String trackName = viewer.alignment.getTrackName(annotation.getDocumentIndex(), annotation.getTrackIndex());
                if (matchers.matchesText(trackName)) {
                    return true;
                }
            }
        }
        // Numeric fields are tried only when the value starts like a number, so a value such as
        // abc never compares lengths or positions. Length, Minimum and Maximum use ungapped
        // positions; the WithGaps variants use the raw alignment positions.
        if (value.length() > 0 && looksNumeric(value)) {
            if (matchesKey(key, lengthKey)) {
                if (matchers.matchesLength(annotation, true)) {
                    return true;
                }
            }
            if (matchesKey(key, lengthWithGapsKey)) {
                if (matchers.matchesLength(annotation, false)) {
                    return true;
                }
            }
            if (matchesKey(key, minimumKey)) {
                if (matchers.matchesIndex(annotation, annotation.getMinIndex(), true)) {
                    return true;
                }
            }
            if (matchesKey(key, minWithGapsKey)) {
                if (matchers.matchesIndex(annotation, annotation.getMinIndex(), false)) {
                    return true;
                }
            }
            if (matchesKey(key, maximumKey)) {
                if (matchers.matchesIndex(annotation, annotation.getMaxIndex(), true)) {
                    return true;
                }
            }
            if (matchesKey(key, maxWithGapsKey)) {
                if (matchers.matchesIndex(annotation, annotation.getMaxIndex(), false)) {
                    return true;
                }
            }
        }
        if (matchesKey(key, nameKey)) {
            if (matchers.matchesText(annotation.getName())) {
                return true;
            }
        }
        if (matchesKey(key, directionKey)) {
            if (matchers.matchesText(directionName(annotation.getDirection2()))) {
                return true;
            }
        }
        if (matchesKey(key, typeKey)) {
            if (matchers.matchesText(annotation.getType())) {
                return true;
            }
        }
        if (matchesKey(key, groupKey)) {
            if (matchers.matchesText(annotation.getAnnotationGroup())) {
                return true;
            }
        }
        // Hidden qualifiers are never searched. With an empty key the qualifier name is tested
        // against the value; with a key, the lower-cased qualifier name must be selected by the
        // key, and then the qualifier value is tested.
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.isHidden()) {
                continue;
            }
            if (searchAll && matchers.matchesText(qualifier.getName())) {
                return true;
            }
            if (matchesValue(key, toLowerAscii(qualifier.getName())) && matchers.matchesText(qualifier.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each direction to the word a user filters on, so the value forward matches leftToRight;
     * any other direction throws.
     */
    private static String directionName(SequenceAnnotationInterval.Direction direction) {
        if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
            return "forward";
        }
        if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
            return "reverse";
        }
        if (direction == SequenceAnnotationInterval.Direction.none) {
            return "none";
        }
        if (direction == SequenceAnnotationInterval.Direction.bothWays) {
            return "both";
        }
        throw new IllegalStateException("unknown direction " + direction);
    }

    /**
     * Applies one constraint and value to field text; the Contains and Equal forms lower-case the
     * field but use the value exactly as given.
     */
    private class ConstraintMatcher {

        Filterer.Constraint constraint;
        String value;

        private ConstraintMatcher(Filterer.Constraint constraint, String value) {
            this.constraint = constraint;
            this.value = value;
        }

        /**
         * When gaps are excluded the position is first converted to an ungapped index, and
         * Integer.MIN_VALUE from that conversion means no match. The index is compared as decimal
         * text, so Equal with value 42 matches only index 42.
         */
        boolean matchesIndex(TrackedAnnotation annotation, int index, boolean excludeGaps) {
            if (excludeGaps) {
                index = viewer.alignment.getUngappedIndexOfThisOrNextResidue(annotation.getDocumentIndex(), index, false, null);
                if (index == Integer.MIN_VALUE) {
                    return false;
                }
            }
            return matchesText("" + index);
        }

        /**
         * Length counts both ends: min 10 and max 19 give 10. When gaps are excluded both ends are
         * converted first, and either failing conversion means no match.
         */
        public boolean matchesLength(TrackedAnnotation annotation, boolean excludeGaps) {
            int min = annotation.getMinIndex();
            int max = annotation.getMaxIndex();
            if (excludeGaps) {
                min = viewer.alignment.getUngappedIndexOfThisOrNextResidue(annotation.getDocumentIndex(), min, false, null);
                if (min == Integer.MIN_VALUE) {
                    return false;
                }
                max = viewer.alignment.getUngappedIndexOfThisOrNextResidue(annotation.getDocumentIndex(), max, false, null);
                if (max == Integer.MIN_VALUE) {
                    return false;
                }
            }
            return matchesText("" + (max - min + 1));
        }

        boolean matchesText(String text) {
            // Absent field text never matches, even under NotContains or NotEqual.
            if (text == null) {
                return false;
            }
            switch (constraint) {
                case Contains:
                    return containsIgnoreCase(text, value);
                case NotContains:
                    return !containsIgnoreCase(text, value);
                case Equal:
                    return equalsIgnoreCase(text, value);
                case NotEqual:
                    return !equalsIgnoreCase(text, value);
                default:
                    // Ordering constraints drop one trailing percent sign and compare numerically,
                    // so 12.5% is Greater than 10; if either side fails to parse, the field does
                    // not match.
                    if (text.endsWith("%")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    BigDecimal numericText = parseDecimal(text);
                    if (numericText == null) {
                        return false;
                    }

                    BigDecimal numericValue = parseDecimal(value);
                    if (numericValue == null) {
                        return false;
                    }
                    int cmp = numericText.compareTo(numericValue);
                    switch (constraint) {
                        case Greater:
                            return cmp > 0;
                        case GreaterOrEqual:
                            return cmp >= 0;
                        case Less:
                            return cmp < 0;
                        case LessOrEqual:
                            return cmp <= 0;
                    }
                    throw new IllegalStateException("Unknown constraint " + constraint);
            }
        }
    }

    /**
     * Returns null both for text not starting like a number and for text such as a lone minus sign
     * that passes looksNumeric but fails BigDecimal parsing.
     */
    private static BigDecimal parseDecimal(String s) {
        //only strings that start like a number are parsed, so leading whitespace is rejected
        try {
            if (!looksNumeric(s)) {
                return null;
            } else {
                return new BigDecimal(s);
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only the first character is checked: plus, minus, a dot or a digit. An empty string is
     * rejected, and 3abc passes here but is then rejected by parseDecimal.
     */
    private static boolean looksNumeric(String s) {
        if (s.length() == 0) {
            return false;
        }
        char first = s.charAt(0);
        return first == '-' || first == '+' || first == '.' || Character.isDigit(first);
    }

    private boolean matchesKey(String key, FilterKey filterKey) {
        return matchesValue(key, filterKey.lowerLabel);
    }

    /**
     * An empty key selects every label. Otherwise the key must occur inside the lower-case label,
     * so len selects both Length and LengthWithGaps. When the key is itself a searchable name it
     * must equal the label, so length selects Length alone.
     */
    private boolean matchesValue(String key, String lowerLabel) {
        if (key.isEmpty()) {
            return true;
        }
        if (!lowerLabel.contains(key)) {
            return false;
        }
        if (searchableNames.contains(key)) {
            if (!lowerLabel.equals(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only s is lower-cased and test is used as given; a null s never matches.
     */
    private static boolean containsIgnoreCase(String s, String test) {
        if (s == null) {
            return false;
        }
        return toLowerAscii(s).contains(test);
    }

    private static boolean equalsIgnoreCase(String s, String test) {
        if (s == null) {
            return false;
        }
        return toLowerAscii(s).equals(test);
    }

    /**
     * Lower-case forms of the 128 ASCII code points, filled once when the class loads.
     */
    private static final int CHAR_TABLE_SIZE = 128;
    private static char[] LOWER_CASE_TABLE = new char[CHAR_TABLE_SIZE];

    static {
        for (int i = 0; i < CHAR_TABLE_SIZE; i++) {
            LOWER_CASE_TABLE[i] = Character.toLowerCase((char) i);
        }
    }


    //optimize ascii: translate table
    private static String toLowerAscii(String s) {
        // Pure ASCII is translated through the table on a copy of the characters; any character at
        // or above 128 abandons the table and lower-cases the whole original string with
        // String.toLowerCase.
        int len = s.length();
        char[] array = new char[len];
        s.getChars(0, len, array, 0);
        for (int i = 0; i < len; i++) {
            char c = array[i];
            if (c >= CHAR_TABLE_SIZE) {
                return s.toLowerCase();
            }
            array[i] = LOWER_CASE_TABLE[c];
        }
        return new String(array);
    }

}
