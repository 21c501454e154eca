/*
 * Converts GenBank location strings into annotation intervals and back again. parseRangeString
 * handles one location at a time. It strips an outer complement, identifies a join, order or bond
 * wrapper, splits the parts and turns each into an interval, setting aside parts prefixed by
 * another record's accession as foreign intervals. The results and the join type are read through
 * the getters before the next call resets them. Number errors do not stop parsing; they are
 * collected as messages that persist across calls. getIntervalString goes the other way,
 * rebuilding a location from an annotation's intervals and its Foreign Intervals qualifiers and
 * clipping positions to the sequence length.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parses annotation intervals on a GenBank file.
 */
public class GenBankIntervalParser {
    /**
     * Two letters, digits and an optional dot-and-number suffix, as in "AB123456.1"; a prefix
     * before a colon that does not match causes that part to be dropped.
     */
    private static final Pattern ACCESSION_PATTERN = Pattern.compile("^\\p{Alpha}{2}\\d+(\\.\\d+)?$");
    public final String accession;
    private final List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
    /**
     * Upper bound used when formatting this record's intervals; positions beyond it are clipped
     * and marked with ">".
     */
    public final int sequenceLength;

    /**
     * Intervals that name a different accession, grouped by that accession; reset on each parse.
     */
    private final Map<String, List<SequenceAnnotationInterval>> foreignIntervals =
            new HashMap<String, List<SequenceAnnotationInterval>>();

    /**
     * The word found before the first "(" of the last parsed location, or null for a bare range.
     */
    private String joinType;

    /**
     * Messages for unparseable numbers from every parse; nothing in this class clears it.
     */
    private final List<String> numberFormatMessages = new ArrayList<String>();

    public GenBankIntervalParser(String accession, int sequenceLength) {
        this.accession = accession;

        this.sequenceLength = sequenceLength;
    }
    /**
     * Parses a single interval string.
     */
    public void parseRangeString(String ranges) throws DocumentImportException {
        // Resets the per-location results so that one parser instance can be reused for each
        // feature.
        intervals.clear();
        foreignIntervals.clear();
        joinType = null;
        // This local list shadows the field and is appended to it only at the end, so complement
        // reversal applies only to these intervals. Prefixed intervals naming this accession go
        // into the field directly.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        // For example, "complement(join(1..5,8..10))" is stripped to "join(1..5,8..10)", and then
        // to "1..5,8..10".
        final boolean complement = isComplement(ranges);
        if (complement) {
            ranges = stripWrapper(ranges, "complement");
        }
        joinType = parseJoinType(ranges);
        if ("join".equals(joinType) || "order".equals(joinType)) {
            ranges = stripWrapper(ranges, joinType);
            String[] split = ranges.split(",");
            for (String range : split) {

                // A colon marks a part that names an accession, such as "AB123456.1:10..20".
                if (range.contains(":")) {
                    addForeignInterval(range.trim());
                } else {
                    SequenceAnnotationInterval interval = parseInterval(range.trim());
                    if (interval != null) {
                        intervals.add(interval);
                    }
                }
            }
        } else if ("bond".equals(joinType)) {
            intervals.addAll(parseBonds(ranges));
        } else if (joinType != null) {
            // Any other word before "(" fails the parse with an import error.
            throw new DocumentImportException("Unknown join type: " + joinType);
        } else {
            if (ranges.contains(":")) {
                addForeignInterval(ranges);
            } else {
                SequenceAnnotationInterval interval = parseInterval(ranges);
                if (interval != null) {
                    intervals.add(interval);
                }
            }
            joinType = null;
        }
        // A complemented location has each interval reversed and their order flipped, so under
        // complement the 8..10 part of join(1..5,8..10) comes first.
        if (complement) {
            this.intervals.addAll(reverseIntervals(intervals));
        } else {
            this.intervals.addAll(intervals);
        }
    }

    /**
     * Returns a {@link SequenceAnnotationQualifier} containing NCBI join type, or null if there is no join type
     * qualifier.
     *
     * @see #getIntervalString(com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation, String)
     */
    public SequenceAnnotationQualifier getJoinTypeQualifier() {
        // Bare ranges and bare complements have no join type, so no qualifier is produced.
        if (joinType == null) {
            return null;
        }
        return new SequenceAnnotationQualifier("NCBI Join Type", joinType);
    }

    private List<SequenceAnnotationInterval> parseBonds(String ranges) {
        List<SequenceAnnotationInterval> bonds = new ArrayList<SequenceAnnotationInterval>();
        // Reads the comma list between "bond(" and the first ")"; for example "bond(12,45)" gives
        // point intervals 12 and 45 with no direction. Entries that are not plain integers are
        // logged and skipped.
        int end = ranges.indexOf(')');
        if (end > 0) {
            String[] split = ranges.substring("bond(".length(), end).split(",");
            for (String range : split) {
                try {
                    int value = Integer.parseInt(range);
                    bonds.add(new SequenceAnnotationInterval(value, value, SequenceAnnotationInterval.Direction.none));
                } catch (NumberFormatException e) {
                    numberFormatMessages.add("Invalid bond index: " + e.getMessage());
                }
            }

        }
        return bonds;
    }

    private String stripWrapper(String ranges, String join) {
        // Removes the word, its opening bracket and the final character; for example
        // ("complement(5..9)", "complement") gives "5..9". The closing bracket is assumed to be
        // the last character.
        ranges = ranges.substring(join.length()+1, ranges.length()-1);
        return ranges;
    }

    private boolean isComplement(String ranges) {
        // The length check keeps substring from throwing on strings shorter than the word.
        return (ranges.length() > "complement".length()) && ranges.substring(0, "complement".length()).equals("complement");
    }

    private void addForeignInterval(String range) throws DocumentImportException {
        int index = range.indexOf(":");
        String accession = range.substring(0, index);
        if (!ACCESSION_PATTERN.matcher(accession).matches()) {
            // prefixes that are not accession numbers are skipped
            return;
        }
        // Parts naming this record's own accession are treated as local intervals.
        if (accession.equals(this.accession)) {
            intervals.add(parseInterval(range.substring(index + 1)));
        } else {
            List<SequenceAnnotationInterval> list = foreignIntervals.get(accession);
            if (list == null) {
                list = new ArrayList<SequenceAnnotationInterval>();
                foreignIntervals.put(accession, list);
            }
            list.add(parseInterval(range.substring(index + 1)));
        }
    }

    private String parseJoinType(String ranges) {
        // Returns everything before the first bracket, for example "order" for
        // "order(1..5,8..10)".
        if (ranges.contains("(")) {
            return ranges.substring(0, ranges.indexOf("("));
        }
        return null;
    }

    private List<SequenceAnnotationInterval> reverseIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> reversedIntervals = new ArrayList<SequenceAnnotationInterval>();
        
        for (SequenceAnnotationInterval interval : intervals) {
            reversedIntervals.add(interval.reverse());
        }
        
        // reverse the order of the intervals as well
        Collections.reverse(reversedIntervals);
        return reversedIntervals;
    }

    /**
     * Parses one part such as "<1..>200", "5^6", "12" or "complement(3..9)"; when a number does
     * not parse, it logs a message and returns null.
     */
    private SequenceAnnotationInterval parseInterval(String range) throws DocumentImportException {
        boolean complement = isComplement(range);
        if (complement) {
            range = stripWrapper(range, "complement");
        }
        boolean insertPoint = false;
        if (range.indexOf('^') != -1) {
            insertPoint = true;
            // An insertion point between bases, written "5^6", is read as the range "5..6" and
            // flagged.
            range = range.replace("^", "..");
        }
        if (range.indexOf("..") == -1 && range.indexOf('.') != -1) {
            // A single dot is widened, so "12.15" reads as 12..15.
            range = range.replace(".", "..");
        }
        // Escaped angle brackets from XML text are turned back into truncation marks.
        range = range.replace("&lt;", "<");
        range = range.replace("&gt;", ">");
        boolean truncatedMinimum = range.indexOf('<') != -1;
        boolean truncatedMaximum = range.indexOf('>') != -1;
        int from, to;
        // Skips a leading "<". A ">" is assumed to sit right after "..", hence the extra offset
        // below. For "<1..>200": startIndex is 1, the first dot is at 2, from is "1", and to
        // starts at 2+2+1=5, giving 200.
        int startIndex = truncatedMinimum ? 1 : 0;
        int endIndex = range.length();
        try {
            if (range.indexOf('^') != -1) {
                range = range.replace("^", "..");
            }
            int index = range.indexOf(".");
            if (index == -1) {
                from = to = Integer.valueOf(range.substring(startIndex, endIndex));
            } else {
                    from = Integer.valueOf(range.substring(startIndex, index));
                    to = Integer.valueOf(range.substring(index + 2 + (truncatedMaximum ? 1 : 0), endIndex));
            }
            // Swapping makes from greater than to for a complement, which yields the rightToLeft
            // direction below.
            if (complement) {
                int temp = from;
                from = to;
                to = temp;
            }
            int minimum = Math.min(from, to);
            int maximum = Math.max(from, to);

            // For "5^6" this returns from 6, to 5 and direction none, the exact shape that
            // formatInterval writes back as "5^6".
            if (insertPoint && maximum == minimum + 1) {
                return new SequenceAnnotationInterval(maximum, minimum, SequenceAnnotationInterval.Direction.none);
            }
            SequenceAnnotationInterval.Direction direction;
            if (from == to) {
                direction = SequenceAnnotationInterval.Direction.none;
            } else if (from > to) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            return new SequenceAnnotationInterval(minimum, maximum, direction, truncatedMinimum, truncatedMaximum);
        } catch (NumberFormatException e) {
            numberFormatMessages.add("Invalid point interval: " + e.getMessage());
        }
        return null;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        // A read-only view of the live field, so callers must copy it before the next
        // parseRangeString clears it.
        return Collections.unmodifiableList(intervals);
    }

    public List<SequenceAnnotationQualifier> getForeignAccessionQualifiers() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        for (Map.Entry<String, List<SequenceAnnotationInterval>> entry : foreignIntervals.entrySet()) {
            List<SequenceAnnotationInterval> intervals = entry.getValue();
            // Produces one qualifier per foreign accession; its value is the accession, then ": ",
            // then the intervals joined by commas.
            String value = entry.getKey() + ": " + StringUtilities.join(",", intervals);
            qualifiers.add(new SequenceAnnotationQualifier("Foreign Intervals", value));
        }
        return qualifiers;
    }

    public List<String> getNumberFormatExceptionMessages() {
        // Returns the live list, so it also shows messages added by later parses.
        return numberFormatMessages;
    }

    /**
     * Rebuilds foreign intervals from an annotation's Foreign Intervals qualifiers. The text
     * before the first ": " is the accession, and the rest is split on ", " with each piece parsed
     * by the interval's string constructor. Qualifiers for the same accession feed one list.
     */
    public Map<String, List<SequenceAnnotationInterval>> getForeignIntervals(SequenceAnnotation annotation) {
        Map<String, List<SequenceAnnotationInterval>> map = new HashMap<String, List<SequenceAnnotationInterval>>();
        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        for (SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(qualifiers)) {
            if (qualifier.getName().equals("Foreign Intervals")) {
                String value = qualifier.getValue();
                int index = value.indexOf(": ");
                String accession = value.substring(0, index);
                List<SequenceAnnotationInterval> intervals = map.get(accession);
                if (intervals == null) {
                    intervals = new ArrayList<SequenceAnnotationInterval>();
                    map.put(accession, intervals);
                }
                String s = value.substring(index + 2);
                String[] foreignIntervals = s.split(", ");
                for (String foreignInterval : foreignIntervals) {
                    intervals.add(new SequenceAnnotationInterval(foreignInterval));
                }
            }
        }
        return map;
    }

    private List<String> intervalStrings(SequenceAnnotation annotation) {
        // Foreign ranges come first, followed by the annotation's own intervals in their stored
        // order.
        List<String> ranges = foreignIntervalStrings(getForeignIntervals(annotation));
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            final String range = formatInterval(interval, null, sequenceLength);
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * Returns the interval string as it would appear on a GenBank/NCBI file.
     *
     * @param annotation the {@link SequenceAnnotation} to extract ranges from.
     * @param joinType the join type qualifier that will join all the ranges, or null to use order(..)
     * @return the range string corresponding to this annotation
     */
    public String getIntervalString(SequenceAnnotation annotation, String joinType) {
        StringBuilder intervalText = new StringBuilder();

        List<String> ranges = intervalStrings(annotation);
        // A single range is written bare and several are wrapped. For example, join type "join"
        // with ranges 1..5 and 8..10 gives "join(1..5,8..10)", while a null join type gives
        // "order(...)".
        if (ranges.size() > 1) {
            intervalText.append(joinType == null ? "order" : joinType);
            intervalText.append("(");
        }
        intervalText.append(StringUtilities.join(",", ranges));
        if (ranges.size() > 1) {
            intervalText.append(")");
        }
        return intervalText.toString();
    }

    private List<String> foreignIntervalStrings(Map<String, List<SequenceAnnotationInterval>> map) {
        List<String> ranges = new ArrayList<String>();
        for (Map.Entry<String, List<SequenceAnnotationInterval>> entry : map.entrySet()) {
            String accession = entry.getKey();
            for (SequenceAnnotationInterval foreignInterval : entry.getValue()) {
                // Integer.MAX_VALUE turns off end clipping, so a foreign interval gets a ">" only
                // when it is flagged as truncated.
                final String range = formatInterval(foreignInterval, accession, Integer.MAX_VALUE);
                ranges.add(range);
            }
        }
        return ranges;
    }

    private String formatInterval(SequenceAnnotationInterval interval, String accession, int sequenceLength) {
        // A point interval prints as one number. An interval whose from is one above its to, with
        // no direction, prints as an insertion point; for example, from 6 to 5 gives "5^6".
        if (interval.getFrom() == interval.getTo()) {
            return interval.getFrom() + "";
        } else if (interval.getFrom() == interval.getTo() + 1 && interval.getDirection() == SequenceAnnotationInterval.Direction.none) {
            return interval.getTo() + "^" + interval.getFrom();
        }
        StringBuilder intervalText = new StringBuilder();
        if (accession != null) {
            intervalText.append(accession).append(":");
        }
        int minimumIndex = interval.getMinimumIndex();
        // Positions below 1 or beyond sequenceLength are clipped and marked; for example, minimum
        // 0 and maximum 250 with length 200 give "<1..>200". Truncation flags add the marks
        // without clipping.
        if(minimumIndex < 1 || interval.isTruncatedAtMinimumIndex()) {
            intervalText.append("<");
        }
        intervalText.append(Math.max(1, minimumIndex));
        intervalText.append("..");
        int maximumIndex = interval.getMaximumIndex();
        if(maximumIndex > sequenceLength || interval.isTruncatedAtMaximumIndex()) {
           intervalText.append(">");
        }
        intervalText.append(Math.min(sequenceLength, maximumIndex));
        // Right-to-left intervals are written as the complement of the ascending range, for
        // example "complement(3..9)".
        if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            return "complement(" + intervalText.toString() + ")";
        } else {
            return intervalText.toString();
        }
    }
}
