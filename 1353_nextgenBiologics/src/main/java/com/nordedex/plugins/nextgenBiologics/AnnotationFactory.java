/*
 * Creates and repairs position-number annotations, whose names are labels such as "27" or "111A".
 * recordNumbers stores, in instance state, which ordered label sets have exactly covered each
 * framework annotation, and renumberFramework later relabels a framework with the most frequent
 * recorded set through preferredNames. The static methods generate labels inward from both ends of
 * a CDR interval (generateNumbers, renumberInterval, renumberAll), fill holes between neighbouring
 * labels (applyPasses, renumberPass, adjustGaps) and look labels up by position. A label spans
 * three bases when sub-numbers are off (non-exact mode) and one position otherwise. NumberLabel
 * does all parsing, ordering and formatting of label text.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountMap;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tools for the creation and manipulation of numbering annotations.
 *
 */
public class AnnotationFactory {
    /**
     * Orders annotations by the start of their first interval; generateNumbers uses it to return
     * labels in sequence order.
     */
    public static final Comparator<SequenceAnnotation> BY_MINIMUM_INDEX =
            Comparator.comparingInt(ann -> ann.getInterval(0).getMinimumIndex());
    /**
     * Counts every single-interval numbering annotation name seen by recordNumbers, kept across
     * calls and returned live by getKnownNames.
     */
    private CountMap<String> knownNames = new CountMap<>();
    /**
     * Keyed by framework annotation name such as "FR2". Each entry counts how often an ordered
     * label set exactly filled that framework, adding 1 per exact document and 100 otherwise;
     * preferredNames reads it.
     */
    private Map<String, CountMap<Set<String>>> setCounts = new HashMap<>();

    private static final String UNKNOWN_NUMBER = "?";    // Use this when all else fails

    /**
     * Call once per document before renumberFramework so setCounts has data; the document itself
     * is not changed. A framework of 51 bases in a nucleotide document expects 17 labels, and one
     * of length 17 in an amino-acid document also expects 17.
     */
    public void recordNumbers(SequenceDocument document, boolean exact) {
        final boolean isAminoAcid = document instanceof AminoAcidSequenceDocument;
        for(SequenceAnnotation annotation : document.getSequenceAnnotations()) {
            // Name counting runs for every numbering annotation, before the framework filter below
            // and independent of it.
            if(isSingleIntervalImgt(annotation)) {
                knownNames.increment(annotation.getName());
            }
            if(!"FR".equals(annotation.getType()) || !annotation.getName().startsWith("FR") ||
                    annotation.getNumberOfIntervals() != 1) {
                continue;
            }
            final SequenceAnnotationInterval interval = annotation.getInterval();
            // Truncated frameworks would yield partial sets, and nucleotide frameworks must be
            // whole codons so that length / 3 is an exact label count.
            if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex() ||
                    !(isAminoAcid || interval.getLength() % 3 == 0)) {
                continue;
            }

            List<NumberLabel> candidates = new ArrayList<>();
            // Collects every numbering label that overlaps the framework, including ones that only
            // touch its edges; names that NumberLabel.parse rejects, such as "?", are left out.
            for(SequenceAnnotation annotation2 : document.getSequenceAnnotations()) {
                if(isSingleIntervalImgt(annotation2) && annotation2.getInterval().intersectsWith(interval)) {
                    final NumberLabel numberLabel = NumberLabel.parse(annotation2.getName());
                    if(numberLabel != null) {
                        candidates.add(numberLabel);
                    }
                }
            }
            // Sorting by number then sub-number and rebuilding names from toString gives one order
            // and spelling, so "40.1" and "40A" record as the same label and set keys compare
            // across documents.
            Collections.sort(candidates);
            Set<String> names = new LinkedHashSet<>();
            for(NumberLabel numberLabel : candidates) {
                names.add(numberLabel.toString());
            }

            final int length = interval.getLength();
            final int expectedCount = (isAminoAcid ? length : (length / 3));
            // The count uses candidates before duplicates collapse, so a set is recorded only when
            // there is exactly one parsed label per codon or residue.
            if(candidates.size() == expectedCount) {
                setCounts.computeIfAbsent(annotation.getName(), k -> new CountMap<>()).add(names,
                        exact ? 1 : 100);
            }
        }
    }

    /**
     * Returns names unchanged when nothing is recorded for this framework, or when names,
     * deduplicated, already form a recorded set of the expected size. Otherwise picks the recorded
     * set of that size with the highest count, the first met in key order winning ties, and falls
     * back to names when no recorded set has that size.
     */
    private List<String> preferredNames(String frameworkName, List<String> names, int expectedCount) {
        Set<String> nameSet = new LinkedHashSet<>(names);
        final CountMap<Set<String>> counts = setCounts.get(frameworkName);
        if(counts == null) {
            return names;
        }
        if(nameSet.size() == expectedCount && counts.getCount(nameSet) > 0) {
            return names;
        }
        int max = -1;
        Set<String> bestSet = null;
        for(Set<String> set : counts.getKeys()) {
            if(set.size() == expectedCount) {
                final int candidateCount = counts.getCount(set);
                if(candidateCount > max) {
                    max = candidateCount;
                    bestSet = set;
                }
            }
        }
        if(bestSet != null) {
            return new ArrayList<>(bestSet);
        }
        else {
            return names;
        }
    }

    /**
     * A framework that is truncated, or not whole codons in non-exact mode, only gets its fixed
     * boundary labels from defaultBoundaryNumbers; a null framework leaves the list as it was.
     * Otherwise the labels inside it are replaced, one per step from its first base, by the set
     * preferredNames chooses. The caller's list is never modified; a new list is returned whenever
     * anything changes.
     */
    public List<SequenceAnnotation> renumberFramework(AnnotationStyle style, int frameworkNumber,
                                                       SequenceAnnotationInterval fr, List<SequenceAnnotation> annotations,
                                                       BiologicsChain chain, boolean exact) {
        if(fr == null || fr.isTruncatedAtMinimumIndex() || fr.isTruncatedAtMaximumIndex() ||
                (!exact && fr.getLength() % 3 != 0)) {
            if(fr != null) {
                List<SequenceAnnotation> defaultNumberings = defaultBoundaryNumbers(style, frameworkNumber, fr, chain, exact);
                // Old numbering that overlaps a default label, shares its name or sits out of
                // order with it is dropped; other annotations keep their order and the defaults go
                // at the end.
                ArrayList<SequenceAnnotation> list = new ArrayList<>(nonOverlapping(annotations, defaultNumberings, style));
                list.addAll(defaultNumberings);
                return list;
            }
            else {
                return annotations;
            }
        }
        // Only labels wholly inside the framework count here, in list order, whereas the removal
        // below also takes labels that merely touch it.
        List<String> namesInside = new ArrayList<>();
        for(SequenceAnnotation annotation : annotations) {
            if(isSingleIntervalImgt(annotation) && fr.contains(annotation.getInterval())) {
                namesInside.add(annotation.getName());
            }
        }
        final int step = exact ? 1 : 3;
        final int expectedCount = fr.getLength() / step;
        // The key must match the framework names recorded by recordNumbers, which are only those
        // starting with "FR".
        List<String> newNumbers = preferredNames("FR" + frameworkNumber, namesInside, expectedCount);
        // A result with the same size and the same first and last labels as the current ones is
        // treated as unchanged. When namesInside is empty the size test fails first, so get(0) is
        // never called on it.
        if(newNumbers.size() <= 0 || (
                newNumbers.size() == namesInside.size() &&
                newNumbers.get(0).equals(namesInside.get(0)) && newNumbers.get(newNumbers.size() - 1).equals(namesInside.get(namesInside.size() - 1)))) {
            return annotations;
        }

        // Holds the labels about to be written; any numbering annotation carrying one of them
        // elsewhere is removed too, so no label appears twice.
        Set<String> oldNumbers = new LinkedHashSet<>(newNumbers);
        List<SequenceAnnotation> old = new ArrayList<>();
        for(SequenceAnnotation annotation : annotations) {
            if(isSingleIntervalImgt(annotation) && (fr.intersectsWith(annotation.getInterval()) || oldNumbers.contains(annotation.getName()))) {
                old.add(annotation);
            }
        }
        annotations = new ArrayList<>(annotations);
        annotations.removeAll(old);
        int currentPosition = fr.getMinimumIndex();
        for(String newNumber : newNumbers) {
            // New labels are always of the IMGT style, whatever style was passed in.
            SequenceAnnotation newAnnotation = createAnnotation(currentPosition, newNumber, AnnotationStyle.IMGT, exact, chain);
            annotations.add(newAnnotation);
            currentPosition += step;
        }
        // expectedCount is length / step, so a full set ends exactly one past the framework.
        // Example: framework 100..150, step 3, 17 labels end at 151. preferredNames can return the
        // original names at another count, and then this throws.
        if(currentPosition != fr.getMaximumIndex() + 1) {
            throw new IllegalStateException("currentPosition=" + currentPosition + " fr=" + fr + " newNumbers=" + newNumbers + " old=" + old);
        }
        return annotations;
    }

    /**
     * Only single-interval annotations of the style's annotation type are treated as labels.
     */
    private boolean isSingleIntervalImgt(SequenceAnnotation annotation) {
        return AnnotationStyle.IMGT.getAnnotationType().equals(annotation.getType()) && annotation.getNumberOfIntervals() == 1;
    }

    public CountMap<String> getKnownNames() {
        return knownNames;
    }

    /**
     * Just one pass, CDR1, then CDR2
     */
    static List<SequenceAnnotation> renumberAll(List<SequenceAnnotation> existingRaw,
                                                RegionIntervals regions, BiologicsChain chain, int numbersMaxValue, boolean exact) {
        // The region index is passed as the CDR number, so region1 takes labels 27..38 and region2
        // 56..65. A fresh list is returned even when regions is null.
        List<SequenceAnnotation> existing = existingRaw;
        if(regions != null) {
            existing = renumberInterval(existing, regions.getRegion1(), 1, chain, numbersMaxValue, exact);
            existing = renumberInterval(existing, regions.getRegion2(), 2, chain, numbersMaxValue, exact);
        }
        return new ArrayList<>(existing);
    }

    public static SequenceAnnotationInterval findNumberedInterval(List<SequenceAnnotation> annotations, int number,
                                                                  AnnotationStyle style, BiologicsChain chain) {
        // Only a plain integer label matches, since sub-number 0 formats without a letter; the
        // first annotation of the style with that name wins, and null means none.
        String query = new NumberLabel(number, 0).toString();
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getType().equals(style.getAnnotationType()) && annotation.getName().equals(query)) {
                return annotation.getInterval();
            }
        }
        return null;
    }

    /**
     * positionUnshifted is 0-based while intervals are 1-based, hence the +1. Lookup order: an
     * annotation of the style containing the position; else the single-interval one starting
     * nearest after it; else, only when no annotation of the style exists at all, a count along a
     * covering CDS; else "?".
     */
    public static String nameAtPosition(List<SequenceAnnotation> annotations, final int positionUnshifted,
                                        AnnotationStyle style, boolean exact) {
        final int position = positionUnshifted + 1;
        boolean sawStyle = false;
        SequenceAnnotation preferred = null;
        for(SequenceAnnotation annotation : annotations) {
            if(!annotation.getType().equals(style.getAnnotationType())) {
                continue;
            }
            sawStyle = true;
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.contains(position)) {
                    return annotation.getName();
                }
            }
            // minimumIndex - 1 > positionUnshifted means the annotation starts after the 1-based
            // position; among those the smallest start is kept.
            if(annotation.getNumberOfIntervals() == 1) {
                // If not within any interval how about the next?
                if(annotation.getInterval().getMinimumIndex() - 1 > positionUnshifted) {
                    if(preferred == null || annotation.getInterval().getMinimumIndex() < preferred.getInterval().getMinimumIndex()) {
                        preferred = annotation;
                    }
                }
            }
        }
        if(preferred != null) {
            return preferred.getName();
        }

        // If numbering exists but every label lies before the position, none of the branches above
        // match and "?" is returned rather than a CDS count.
        if(!sawStyle) {
            for(SequenceAnnotation annotation : annotations) {
                if(annotation.getType().equals("CDS")) {
                    for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        if(interval.contains(position)) {
                            final SequenceAnnotationInterval interval0 = annotation.getInterval(0);
                            // The count runs from the low end of the CDS's first interval when it
                            // points right, and from its high end otherwise. Example: rightward
                            // CDS from 10, positionUnshifted 15 gives position 16, offset 6, codon
                            // index 2 in non-exact mode, result "3".
                            int number = interval0.getDirection().isDirectedRight() ?
                                    position - interval0.getMinimumIndex() : interval0.getMaximumIndex() - position;
                            if(!exact) {
                                number /= 3;
                            }
                            return (number + 1) + "";
                        }
                    }
                }
            }
        }

        return UNKNOWN_NUMBER;
    }

    /**
     * The array length is the largest label start and slot start-1 is set, so every start of 1 or
     * more fits. Example: starts 1, 4, 7 give length 7 with slots 0, 3 and 6 true; an empty list
     * gives an empty array.
     */
    public static boolean[] markedPositions(List<SequenceAnnotation> annotations, AnnotationStyle style) {
        int maxPosition = 0;
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getType().equals(style.getAnnotationType())) {
                maxPosition = Math.max(maxPosition, annotation.getInterval().getMinimumIndex());
            }
        }
        boolean[] results = new boolean[maxPosition];
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getType().equals(style.getAnnotationType())) {
                int i = annotation.getInterval().getMinimumIndex() - 1;
                if(i >= 0) {
                    results[i] = true;
                }
            }
        }
        return results;
    }

    /**
     * Compares names only, not positions: the labels generateNumbers would place on fr against the
     * existing IMGT labels overlapping any of them. frameworkNumber is passed on as the CDR
     * number, so it must be 1, 2 or 3.
     */
    public static boolean hasSameNames(SequenceAnnotationInterval fr, int frameworkNumber,
                                       List<SequenceAnnotation> annotations, BiologicsChain chain, int sequenceLength, boolean exact) {
        final List<SequenceAnnotation> generateNumbers = generateNumbers(fr, frameworkNumber, chain, false, sequenceLength, exact);
        final List<SequenceAnnotation> oldNumbering = nonOverlappingOfStyle(annotations, generateNumbers, AnnotationStyle.IMGT);
        final Set<String> neededNames = generateNumbers.stream().map(SequenceAnnotation::getName).collect(Collectors.toSet());
        final Set<String> actualNames = oldNumbering.stream().map(SequenceAnnotation::getName).collect(Collectors.toSet());
        return neededNames.equals(actualNames);
    }

    public static class NumberLabel implements Comparable {
        int number;
        int sub;    // a sub-number e.g. 33.3 // 0 represents no sub number, 1 represents A

        public NumberLabel(int number, int sub) {
            this.number = number;
            this.sub = sub;
        }

        /**
         * @return -ve if this numbers is before other, +ve if after, 0 if they have the same number
         */
        public int compareNumber(NumberLabel other) {
            int compare = this.number - other.number;
            if(compare == 0) {
                compare = this.sub - other.sub;
            }
            return compare;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o)
                return true;
            if(o == null || getClass() != o.getClass())
                return false;

            NumberLabel that = (NumberLabel)o;

            if(number != that.number)
                return false;
            return sub == that.sub;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal labels hash alike.
            return number * 101 + sub;
        }

        /**
         * Accepts "33.1" as number 33 sub 1, or digits followed by letters in either case.
         * Example: "111ab" becomes "111AB"; letters AB give index 27, so sub 28, and toString
         * gives back "111AB". Empty or "?" gives null; other unparsable text gives null, or an
         * AssertionError when assertions are enabled.
         */
        public static NumberLabel parse(String text) {
            if(text.isEmpty() || text.equals("?")) {
                return null;
            }
            try {
                int dotIndex = text.indexOf(".");
                // A dot in first place falls through to the letter branch and then fails to parse.
                if(dotIndex > 0) {
                    return new NumberLabel(Integer.parseInt(text.substring(0, dotIndex)), Integer.parseInt(text.substring(dotIndex + 1)));
                }
                else {
                    text = text.toUpperCase();
                    int numberEnd = text.length();
                    // Strips the trailing run of letters; text with no digits, such as "A", leaves
                    // an empty number and fails to parse.
                    while(numberEnd > 0 && text.charAt(numberEnd - 1) >= 'A' && text.charAt(numberEnd - 1) <= 'Z') {
                        numberEnd--;
                    }
                    int number = Integer.parseInt(text.substring(0, numberEnd));
                    int sub = 0;
                    if(numberEnd < text.length()) {
                        String suffix = text.substring(numberEnd);
                        sub = lettersToIndex(suffix) + 1;
                    }
                    return new NumberLabel(number, sub);
                }
            } catch(NumberFormatException e) {
                assert false;
                return null;
            }
        }

        public String toString() {
            if(sub > 0) {
                return number + toLetters(sub - 1);
            }
            else {
                return number + "";
            }
        }

        public String toDottedString() {
            if(sub > 0) {
                return number + "." + sub;
            }
            else {
                return number + "";
            }
        }

        /**
         * Converts an integer to letters as for Excel column names:<br/>
         * 0 -&gt; A, 1 -&gt; B, etc. <br/>
         * 25 -&gt; Z, 26 -&gt; AA, etc.
         */
        private static String toLetters(int i) {
            // Bijective base 26, built from the right. Example: 27 gives 27 % 26 = 1, B, then 27 /
            // 26 - 1 = 0, A, so "AB".
            StringBuilder buffer = new StringBuilder();
            while(i >= 0) {
                buffer.insert(0, (char)(i % 26 + 65));
                i = (i / 26) - 1;
            }
            return buffer.toString();
        }

        /**
         * Inverse of toLetters: "AB" gives 1*26 + 2 = 28, minus 1 is 27. A non-letter throws
         * NumberFormatException, which parse catches.
         */
        private static int lettersToIndex(String letters) {
            int result = 0;
            for(int i = 0; i < letters.length(); i++) {
                char c = letters.charAt(i);
                if(c < 'A' || c > 'Z') {
                    throw new NumberFormatException("Illegal character '" + c + "' in " + letters);
                } else {
                    result *= 26;
                    result += (c - 'A') + 1;
                }
            }
            return --result;
        }

        /**
         * True when other directly follows this: 33 then 34 (34 must carry no letter, though 33A
         * then 34 also passes), or 33 then 33A, or 33A then 33B.
         */
        public boolean isNextTo(NumberLabel other) {
            if(this.number == other.number - 1 && other.sub == 0) {
                return true;
            }
            else if(this.number == other.number && this.sub + 1 == other.sub) {
                return true;
            }
            return false;
        }

        public boolean isBefore(NumberLabel other) {
            if(this.number == other.number) {
                return this.sub < other.sub;
            }
            else {
                return this.number < other.number;
            }
        }

        /**
         * @return true if and only if there is exactly one space between this and other i.e. there is just one number
         * between this and other.
         */
        public boolean isSkipOneBefore(NumberLabel other) {
            // Plain numbers only: 40 and 42 pass, 40 and 42A do not.
            return this.number == other.number - 2 && other.sub == 0 && this.sub == 0;
        }

        @Override
        public int compareTo(Object o) {
            // Any object other than a NumberLabel throws ClassCastException.
            return compareNumber((NumberLabel)o);
        }
    }

    /**
     * Runs pass 0, then pass 1; in pass 1 adjustGaps counts nearby small gaps even when a pair
     * does not skip exactly one label.
     */
    static List<SequenceAnnotation> applyPasses(List<SequenceAnnotation> existing, CountMap<String> sets, boolean exact,
                                                BiologicsChain chain) {
        for(int i = 0; i < 2; i++) {
            existing = renumberPass(existing, i, sets, exact, chain);
        }
        return existing;
    }

    /**
     * Works on a copy sorted by start; in non-exact mode adjustGaps first shifts labels in that
     * copy. Each adjacent pair of parsed, increasing labels with room for missing slots between
     * them gets those slots labelled. Added annotations are appended and the whole list is
     * re-sorted by start at the end.
     */
    private static List<SequenceAnnotation> renumberPass(List<SequenceAnnotation> existing, int pass,
                                                         CountMap<String> sets, boolean exact, BiologicsChain chain) {
        existing = new ArrayList<>(existing);
        existing.sort(Comparator.comparingInt(o -> o.getInterval().getMinimumIndex()));
        if(!exact) {
            adjustGaps(existing, pass);
        }
        List<SequenceAnnotation> newNumbers = new ArrayList<>(existing);
        final int step = exact ? 1 : 3;
        for(int i = 0; i < existing.size() - 1; i++) {
            SequenceAnnotation first = existing.get(i);
            SequenceAnnotation second = existing.get(i + 1);

            NumberLabel nl1 = NumberLabel.parse(first.getName());
            NumberLabel nl2 = NumberLabel.parse(second.getName());
            // Also skips same-number pairs with no free letter between them, such as 33A and 33B;
            // 33 and 33B go on.
            if(nl1 == null || nl2 == null || nl1.number > nl2.number || (nl1.number == nl2.number && nl1.sub >= nl2.sub - 1)) {
                continue;
            }
            // Free space is measured from the end of the first label to the start of the second.
            int p1 = first.getInterval().getMaximumIndex();
            int p2 = second.getInterval().getMinimumIndex();
            // One free slot when p1 + step < p2 <= p1 + 2*step, two when p2 reaches up to p1 +
            // 3*step. With step 3 and the first label ending at 102, p2 of 106 leaves one codon
            // free and 109 leaves two.
            if(p1 + step < p2 && p1 + step * 3 >= p2) { // There is space for one or two missing numbers
                // These are slot start positions, not labels: the base after the first label, and
                // one step before the second.
                int newNumber1 = p1 + 1;
                int newNumber2 = p2 - step;

                // There are two unannotated numbers
                if(p1 + step * 2 < p2 && p1 + step * 3 >= p2) {
                    // Far-apart labels take the next and previous numbers, e.g. 40 and 45 give 41
                    // and 44.
                    if(nl1.number < nl2.number - 2) {
                        newNumbers.add(createAnnotation(newNumber1, nl1.number + 1, 0, AnnotationStyle.IMGT, exact, chain));
                        newNumbers.add(createAnnotation(newNumber2, nl2.number - 1, 0, AnnotationStyle.IMGT, exact, chain));
                    }
                    else if(nl1.number == nl2.number - 2) {
                        final int newNumber = nl1.number + 1;
                        newNumbers.add(createAnnotation(newNumber1, newNumber, 0, AnnotationStyle.IMGT, exact, chain));
                        newNumbers.add(createAnnotation(newNumber2, newNumber, 1, AnnotationStyle.IMGT, exact, chain));
                    }
                    else if(nl1.number == nl2.number - 1 || (nl1.number == nl2.number && nl1.sub < nl2.sub - 2)) {
                        newNumbers.add(createAnnotation(newNumber1, nl1.number, nl1.sub + 1, AnnotationStyle.IMGT, exact, chain));
                        newNumbers.add(createAnnotation(newNumber2, nl1.number, nl1.sub + 2, AnnotationStyle.IMGT, exact, chain));
                    }
                }
                else {  // There is only one number missing
                    // With step 3 and one stray base, the middle rounds down to the slot right
                    // after the first label, e.g. 103 and 104 give 103.
                    int newNumberPosition = (newNumber1 + newNumber2) / 2;   // Just take the middle
                    NumberLabel newNumberName;
                    if(nl1.number < nl2.number - 1) {
                        // Among the missing numbers, the one counted most often in sets wins, e.g.
                        // 40 and 44 choose from 41 to 43.
                        final int bestNumber = bestPosition(nl1.number + 1, nl2.number - 1, sets);
                        newNumberName = new NumberLabel(bestNumber, 0);
                    } else {
                        // Otherwise the next letter after the first label, e.g. 40 and 41 give
                        // 40A.
                        newNumberName = new NumberLabel(nl1.number, nl1.sub + 1);
                    }
                    newNumbers.add(createAnnotation(newNumberPosition, newNumberName, AnnotationStyle.IMGT, exact, chain));
                }
            }
            // Will this cause a problem if there are adjacent numbers and one has the last letter?

            if(p1 + 1 + step * 3 == p2 && nl1.sub == 0 && nl2.sub == 0 && nl2.number == nl1.number + 4) {
                // 3 consecutive skipped numbers
                newNumbers.add(createAnnotation(p1 + 1, nl1.number + 1, 0, AnnotationStyle.IMGT, exact, chain));
                // Never overlaps the branch above, since here p2 lies past p1 + 3*step. Example:
                // step 3, label 40 ending at 102, label 44 starting at 112: 41, 42 and 43 start at
                // 103, 106 and 109.
                newNumbers.add(createAnnotation(p1 + step + 1, nl1.number + 2, 0, AnnotationStyle.IMGT, exact, chain));
                newNumbers.add(createAnnotation(p1 + step * 2 + 1, nl1.number + 3, 0, AnnotationStyle.IMGT, exact, chain));
            }
        }
        newNumbers.sort(Comparator.comparingInt(o -> o.getInterval().getMinimumIndex()));
        return newNumbers;
    }

    /**
     * Scans from up to to and keeps the highest score, so ties and all-zero scores, including a
     * null sets map, keep the lowest number; from greater than to throws.
     */
    private static int bestPosition(int from, int to, CountMap<String> sets) {
        int best = -1;
        if(from > to) {
            throw new IllegalArgumentException();
        }
        else if(from == to) {
            return from;
        }
        for(int i = from; i <= to; i++) {
            if(best == -1 || scoreOf(i, sets) > scoreOf(best, sets)) {
                best = i;
            }
        }
        return best;
    }

    private static int scoreOf(int position, CountMap<String> sets) {
        // Scores are counts keyed by the plain number text, e.g. "41".
        return sets != null ? sets.getCount("" + position) : 0;
    }

    /**
     * With direction 1 the pair is (i, i+1), with -1 it is (i-1, i); either way the first element
     * comes earlier in the list.
     */
    private static SequenceAnnotation neighbourBefore(List<SequenceAnnotation> existingNumbers, int position, int direction) {
        return direction > 0 ? existingNumbers.get(position) : existingNumbers.get(position - 1);
    }

    private static SequenceAnnotation neighbourAfter(List<SequenceAnnotation> existingNumbers, int position, int direction) {
        return direction > 0 ? existingNumbers.get(position + 1) : existingNumbers.get(position);
    }

    /**
     * Sweeps the sorted list forward, then backward. For each pair of increasing labels, gap is
     * the number of bases between their starts beyond one codon. When the gap should close, the
     * element at i+direction is replaced by an annotation built from it with offset
     * -gap*direction, so the sign flips with the sweep. Replacements happen in place, so later
     * steps see the shifted positions.
     */
    private static void adjustGaps(List<SequenceAnnotation> existingNumbers, int pass) {    // NB this modifies the annotation list
        final int MAX_NEARBY_GAP_COUNT = 2;
        final int SIZE_LIMIT = 7;
        for(int direction = 1; direction >= -1; direction -= 2) {
            for(int i = direction == 1 ? 0 : existingNumbers.size() - 1;
                direction == 1 ? i < existingNumbers.size() - 2 : i >= 2;
                i += direction) {
                SequenceAnnotation numberBefore = neighbourBefore(existingNumbers, i, direction);
                SequenceAnnotation numberAfter = neighbourAfter(existingNumbers, i, direction);
                NumberLabel newNumber1 = NumberLabel.parse(numberBefore.getName());
                NumberLabel newNumber2 = NumberLabel.parse(numberAfter.getName());
                if(newNumber1 == null || newNumber2 == null) {
                    continue;
                }
                if(!newNumber1.isBefore(newNumber2)) {
                    continue;
                }
                int p1 = numberBefore.getInterval().getMinimumIndex();
                int p2 = numberAfter.getInterval().getMinimumIndex();
                int gap = p2 - p1 - 3;
                boolean doShift = false;
                // First test: consecutive labels with a one- or two-base gap, where the following
                // pairs in the sweep add further 1- or 2-base gaps that bring the total to at
                // least 3. In pass 0 only pairs that skip exactly one label contribute.
                if(newNumber1.isNextTo(newNumber2) && (gap == 1 || gap == 2)) {
                    int gapCount = 0;
                    for(int j = i + direction; direction == 1 ? j < Math.min(i + 1 + MAX_NEARBY_GAP_COUNT, existingNumbers.size() - 1) : j > Math.max(i - 1 - SIZE_LIMIT, 0); j += direction) {
                        SequenceAnnotation nb = neighbourBefore(existingNumbers, j, direction);
                        SequenceAnnotation na = neighbourAfter(existingNumbers, j, direction);
                        int g2 = gapBetween(nb, na);
                        if(g2 > 0 && g2 < 3 && (isGapOfOne(nb, na) || pass > 0)) {
                            gapCount += g2;
                        }
                    }
                    if((gapCount + gap) >= 3) {
                        doShift = true;
                    }
                }
                // Second test: up to 12 extra bases, more than the missing plain labels between
                // the pair explain at three bases each. Only the part those labels do not explain,
                // at least 1, is shifted away.
                if(!doShift && gap <= 12 && gap > 0) {
                    int totalGap = gap;
                    int runSize = 0;
                    runSize = extendRun(runSize, numberBefore, numberAfter);
                    if(runSize >= 0 && gap > runSize * 3) {
                        int totalRunSize = runSize;
                        // Later pairs are added until the total gap equals three times the total
                        // missing count. Example: 40 at 100 and 43 at 113 give gap 10 with 2
                        // missing; 43 at 113 and 44 at 113 add -3; 44 at 113 and 45 at 115 add -1.
                        // The total is now 6 = 2*3, so 43 shifts by 10 - 6 = 4.
                        for(int j = i + direction; direction == 1 ? j < Math.min(i + 1 + SIZE_LIMIT, existingNumbers.size() - 1) : j > Math.max(i - 1 - SIZE_LIMIT, 0); j += direction) {
                            SequenceAnnotation nb = neighbourBefore(existingNumbers, j, direction);
                            SequenceAnnotation na = neighbourAfter(existingNumbers, j, direction);
                            totalGap += gapBetween(nb, na);
                            totalRunSize = extendRun(totalRunSize, nb, na);
                            if(totalRunSize > 0 && totalRunSize * 3 == totalGap) {
                                doShift = true;
                                gap = gap - runSize * 3;
                                if(gap < 1) {
                                    gap = 1;
                                }
                                break;
                            }

                        }
                    }
                }

                if(doShift) {
                    existingNumbers.set(i + direction, new SequenceAnnotation(existingNumbers.get(i + direction), -gap * direction));
                }
            }
        }
    }

    /**
     * True when the starts are 3 to 5 apart and the labels are plain numbers with exactly one
     * number between them, such as 40 and 42.
     */
    private static boolean isGapOfOne(SequenceAnnotation nb, SequenceAnnotation na) {
        int p1 = nb.getInterval().getMinimumIndex();
        int p2 = na.getInterval().getMinimumIndex();
        int gap = p2 - p1 - 3;
        if(gap >= 0 && gap < 3) {
            NumberLabel newNumber1 = NumberLabel.parse(nb.getName());
            NumberLabel newNumber2 = NumberLabel.parse(na.getName());
            return newNumber1 != null && newNumber2 != null && newNumber1.isSkipOneBefore(newNumber2);
        }
        else {
            return false;
        }
    }

    /**
     * Negative when the two labels start fewer than three bases apart.
     */
    private static int gapBetween(SequenceAnnotation nb, SequenceAnnotation na) {
        int p1 = nb.getInterval().getMinimumIndex();
        int p2 = na.getInterval().getMinimumIndex();
        return p2 - p1 - 3;
    }

    /**
     * Adds the plain numbers missing between two plain labels, e.g. 40 and 43 add 2. A lettered,
     * unparsable or non-increasing pair returns -1, and once -1 it stays -1 on later calls.
     */
    private static int extendRun(int runSize, SequenceAnnotation nb, SequenceAnnotation na) {
        if(runSize < 0) {
            return runSize;
        }
        NumberLabel newNumber3 = NumberLabel.parse(nb.getName());
        NumberLabel newNumber4 = NumberLabel.parse(na.getName());

        if(newNumber3 == null || newNumber4 == null) {
            return -1;
        }
        if(newNumber3.sub != 0 || newNumber4.sub != 0) {
            return -1;
        }
        int n3 = newNumber3.number;
        int n4 = newNumber4.number;
        int diff = n4 - n3;
        if(diff <= 0) {
            return -1;
        }
        return runSize + (diff - 1);
    }

    /**
     * Replaces the numbering annotations around the given interval with generated numbers, unless the existing
     * numbering already has the same names and extent.
     * @param interval The interval to number
     * @return The number annotations
     */
    static List<SequenceAnnotation> renumberInterval(List<SequenceAnnotation> existing, SequenceAnnotationInterval interval,
                                                     int frameworkNumber, BiologicsChain chain, int maxBase,
                                                     boolean fillKnownNames) {
        // frameworkNumber is used as the CDR number and fillKnownNames as the sub-number switch.
        // The first generation always runs from both ends, so its labels can be compared with the
        // overlapping old ones.
        if(interval == null) {
            return existing;
        }
        List<SequenceAnnotation> newNumberings = generateNumbers(interval, frameworkNumber, chain, false, maxBase, fillKnownNames);
        final List<SequenceAnnotation> oldNumbering = nonOverlappingOfStyle(existing, newNumberings, AnnotationStyle.IMGT);
        // On a truncated side, the old labels of this CDR past the cut are dropped by number
        // rather than by position.
        if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
            int cdrStart = cdrStart(frameworkNumber);
            int cdrEnd = cdrEnd(frameworkNumber);
            existing = removeInRange(existing, cdrStart, cdrEnd, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex(), AnnotationStyle.IMGT);
        }
        // An unchanged name set with the same outermost intervals means the old numbering already
        // fits; existing is returned with any truncated-side removal already applied.
        if(nameSet(oldNumbering).equals(nameSet(newNumberings)) &&
                Objects.equals(lastInterval(oldNumbering), lastInterval(newNumberings)) &&
                Objects.equals(firstInterval(oldNumbering), firstInterval(newNumberings))) {
            return existing;
        }
        List<SequenceAnnotation> annotations = new ArrayList<>(nonOverlapping(existing, newNumberings, AnnotationStyle.IMGT));
        // The removal above still used the both-ends labels; only the labels added are replaced by
        // the forward-only ones.
        if(!fillKnownNames && interval.getLength() % 3 != 0) {
            newNumberings = generateNumbers(interval, frameworkNumber, chain, true, maxBase, fillKnownNames);
        }
        annotations.addAll(newNumberings);
        return annotations;
    }

    private static List<SequenceAnnotation> removeInRange(List<SequenceAnnotation> annotations, int cdrStart, int cdrEnd,
                                                          boolean before, boolean after, AnnotationStyle style) {
        // inRange bounds are exclusive. For CDR1, a truncated start gives a lower bound of 26 sub
        // 1000, so 27 and up go; otherwise the bound is 27, which stays. A truncated end gives an
        // upper bound of 38A, so 38 goes; otherwise 38 stays.
        final NumberLabel nl1 = before ? new NumberLabel(cdrStart - 1, 1000) : new NumberLabel(cdrStart, 0);
        final NumberLabel nl2 = after ? new NumberLabel(cdrEnd, 1) : new NumberLabel(cdrEnd, 0);
        return annotations.stream().filter(ann -> !inRange(ann, style, nl1, nl2)).collect(Collectors.toList());
    }

    /**
     * Strictly between nl1 and nl2; unparsable names and other annotation types are kept.
     */
    private static boolean inRange(SequenceAnnotation annotation, AnnotationStyle style, NumberLabel nl1, NumberLabel nl2) {
        if(annotation.getType().equals(style.getAnnotationType())) {
            NumberLabel l = NumberLabel.parse(annotation.getName());
            return l != null && l.isBefore(nl2) && nl1.isBefore(l);
        }
        else {
            return false;
        }
    }

    /**
     * Null for an empty list; on equal ends the earlier annotation wins.
     */
    private static SequenceAnnotationInterval lastInterval(List<SequenceAnnotation> numbering) {
        SequenceAnnotationInterval last = null;
        for(SequenceAnnotation ann : numbering) {
            if(last == null || ann.getInterval().getMaximumIndex() > last.getMaximumIndex()) {
                last = ann.getInterval();
            }
        }
        return last;
    }

    /**
     * Null for an empty list; on equal starts the earlier annotation wins.
     */
    private static SequenceAnnotationInterval firstInterval(List<SequenceAnnotation> numbering) {
        SequenceAnnotationInterval first = null;
        for(SequenceAnnotation ann : numbering) {
            if(first == null || ann.getInterval().getMinimumIndex() < first.getMinimumIndex()) {
                first = ann.getInterval();
            }
        }
        return first;
    }

    /**
     * Keeps only annotations of the style that intersect at least one new label, i.e. the old
     * numbering about to be compared or replaced.
     */
    private static List<SequenceAnnotation> nonOverlappingOfStyle(List<SequenceAnnotation> existing,
                                                                  List<SequenceAnnotation> newNumberings, AnnotationStyle style) {
        return existing.stream().filter(oldAnn -> {
            if(!oldAnn.getType().equals(style.getAnnotationType())) {
                return false;
            }
            for(SequenceAnnotation newAnn : newNumberings) {
                if(newAnn.getInterval().intersectsWith(oldAnn.getInterval())) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    private static Set<String> nameSet(List<SequenceAnnotation> annotations) {
        return annotations.stream().map(SequenceAnnotation::getName).collect(Collectors.toSet());
    }

    /**
     * Keeps every annotation of another type. One of the style survives only if no new label
     * intersects it, has its name or orders against it the other way.
     */
    private static List<SequenceAnnotation> nonOverlapping(List<SequenceAnnotation> existing,
                                                           List<SequenceAnnotation> newNumberings, AnnotationStyle style) {
        return existing.stream().filter(oldAnn -> {
            if(!oldAnn.getType().equals(style.getAnnotationType())) {
                return true;
            }
            for(SequenceAnnotation newAnn : newNumberings) {
                if(newAnn.getInterval().intersectsWith(oldAnn.getInterval())) {
                    return false;
                }
                if(newAnn.getName().equals(oldAnn.getName())) {
                    return false;
                }
                if(conflicting(oldAnn, newAnn)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Both names must parse, so an empty or "?" numbering name throws IllegalStateException.
     * Example: old 40 starting at 130 against new 41 at 100 conflicts, since 40 is before 41 but
     * 130 is not before 100; equal starts count as not lower.
     */
    private static boolean conflicting(SequenceAnnotation ann1, SequenceAnnotation ann2) {
        NumberLabel nl1 = NumberLabel.parse(ann1.getName());
        if(nl1 == null) {
            throw new IllegalStateException("Numbering annotation 1 called " + ann1.getName() +
                    " type=" + ann1.getType() + " is not a valid numbering annotation");
        }
        NumberLabel nl2 = NumberLabel.parse(ann2.getName());
        if(nl2 == null) {
            throw new IllegalStateException("Numbering annotation 2 called " + ann2.getName() +
                    " type=" + ann2.getType() + " is not a valid numbering annotation");
        }
        final boolean numbersLower = nl1.isBefore(nl2);
        final boolean positionsLower = ann1.getInterval(0).getMinimumIndex() < ann2.getInterval().getMinimumIndex();
        return numbersLower != positionsLower;
    }

    /**
     * Places the fixed first and last framework numbers at the untruncated ends, the last one at
     * the start of the final codon when sub-numbers are off. Only the IMGT style is handled, and a
     * framework number outside 1..4 throws.
     */
    private static List<SequenceAnnotation> defaultBoundaryNumbers(AnnotationStyle anStyle, int frameworkNumber,
                                                                   SequenceAnnotationInterval fr, BiologicsChain chain,
                                                                   boolean allowSubNumbers) {
        List<SequenceAnnotation> numberings = new ArrayList<>();
        int firstPosition = fr.getMinimumIndex();
        int lastPosition = fr.getMaximumIndex() - (allowSubNumbers ? 0 : 2);
        if(anStyle == AnnotationStyle.IMGT) {
            int firstNumber;
            int lastNumber;
            if(frameworkNumber == 1) {
                firstNumber = 1;
                lastNumber = 26;
            } else if(frameworkNumber == 2) {
                firstNumber = 39;
                lastNumber = 55;
            } else if(frameworkNumber == 3) {
                firstNumber = 66;
                lastNumber = 104;
            } else if(frameworkNumber == 4) {
                firstNumber = 118;
                // Light chains end framework 4 at 127; all other chains end it at 128.
                lastNumber = chain.isLight() ? 127 : 128;
            } else {
                throw new IllegalArgumentException();
            }
            if(!fr.isTruncatedAtMinimumIndex()) {
                numberings.add(createAnnotation(firstPosition, firstNumber, 0, anStyle, allowSubNumbers, chain));
            }
            if(!fr.isTruncatedAtMaximumIndex()) {
                numberings.add(createAnnotation(lastPosition, lastNumber, 0, anStyle, allowSubNumbers, chain));
            }
            return numberings;
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * CDR label ranges 27..38, 56..65 and 105..117 fill the spaces between the framework
     * boundaries set in defaultBoundaryNumbers.
     */
    static int cdrStart(int cdrNumber) {
        if(cdrNumber == 1) {
            return 27;
        }
        else if(cdrNumber == 2) {
            return 56;
        }
        else if(cdrNumber == 3) {
            return 105;
        }
        throw new UnsupportedOperationException();
    }

    static int cdrEnd(int cdrNumber) {
        if(cdrNumber == 1) {
            return 38;
        }
        else if(cdrNumber == 2) {
            return 65;
        }
        else if(cdrNumber == 3) {
            return 117;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * A null or between-bases interval, or one truncated at both ends, gives an empty list. Labels
     * grow inward in alternate steps from one slot outside each end, numbered up from cdrStart-1
     * and down from cdrEnd+1, so the neighbouring framework labels come first. Example: exact CDR1
     * on 10..21 gives 26..32 on 9..15 and 39..33 on 22..16, leaving 27..38 inside. A longer
     * interval turns extra start labels into 32A, 32B and extra end labels into 33A, 33B.
     */
    public static List<SequenceAnnotation> generateNumbers(SequenceAnnotationInterval interval, int cdrNumber,
                                                           BiologicsChain chain, boolean forwardOnly,
                                                           int maxBase, boolean allowSubNumbers) {
        if(interval == null || (interval.isTruncatedAtMinimumIndex() && interval.isTruncatedAtMaximumIndex()) || interval.isBetweenBases()) {
            return Collections.emptyList();
        }
        final boolean truncated = interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex();
        int beforeGapSize = 1;  // Measure of how big a gap we accept between the interval and the next number
        final int afterGapSize = 1;
        final int MAX_NONE_COUNT = 1; // Limits the number of iterations for a truncated interval
        int startNumber = cdrStart(cdrNumber);
        int endNumber = cdrEnd(cdrNumber);

        // Once the start side reaches this number it adds letters to it instead of counting up,
        // and the end side does the same at the next number. A CDR number outside 1..3 has already
        // thrown in cdrStart.
        int maxSubNumbersAllowed = cdrNumber == 1 ? 32 : cdrNumber == 2 ? 60 : cdrNumber == 3 ?
                111 : -1;
        final int step = allowSubNumbers ? 1 : 3;

        final int startPosition = interval.getMinimumIndex();
        final int endPosition = interval.getMaximumIndex() - (allowSubNumbers ? 0 : 2);

        int startSubNumber = 0;
        int endSubNumber = 0;

        List<SequenceAnnotation> result = new ArrayList<>();

        // noneCount starts at -1, so a truncated interval runs three iterations before reaching
        // MAX_NONE_COUNT, labelling at most three slots from its untruncated end.
        int noneCount = 0 - afterGapSize;
        int currentStartPosition = startPosition - (step * beforeGapSize);
        int currentStartNumber = startNumber - beforeGapSize;
        int currentEndNumber = endNumber + afterGapSize;
        int currentEndPosition = endPosition + step * afterGapSize;
        int maxCDRNumberOfLength = 2 + beforeGapSize + afterGapSize;

        // Untruncated intervals allow 4 labels in forward-only mode; each truncated end takes 2
        // away.
        int maxLengthAllowed = maxCDRNumberOfLength +
                (interval.isTruncatedAtMinimumIndex() ? -(1 + beforeGapSize) : 0) +
                (interval.isTruncatedAtMaximumIndex() ? -(1 + afterGapSize) : 0);

        while(currentStartPosition <= currentEndPosition) {
            // When a single slot remains and the start side is already adding letters, that slot
            // goes to the end side instead, except for CDR3.
            if(!interval.isTruncatedAtMinimumIndex() && (currentStartPosition <= currentEndPosition - step || cdrNumber == 3 || startSubNumber == 0)) {
                result.add(createAnnotation(currentStartPosition, currentStartNumber, startSubNumber, AnnotationStyle.IMGT, allowSubNumbers, chain));
                currentStartPosition += step;
                if(currentStartNumber == maxSubNumbersAllowed) {
                    startSubNumber++;
                } else {
                    currentStartNumber++;
                }
            }
            // In forward-only mode an untruncated interval stops after two iterations, giving only
            // cdrStart-1, cdrStart, cdrEnd+1 and cdrEnd; with one truncated end, two labels from
            // the other end.
            if(forwardOnly && result.size() >= maxLengthAllowed) {
                break;
            }

            if(currentStartPosition <= currentEndPosition && !interval.isTruncatedAtMaximumIndex()) {
                result.add(createAnnotation(currentEndPosition, currentEndNumber, endSubNumber, AnnotationStyle.IMGT, allowSubNumbers, chain));
                currentEndPosition -= step;
                if(currentEndNumber == maxSubNumbersAllowed + 1) {
                    endSubNumber++;
                } else {
                    currentEndNumber--;
                }
            }
            if((truncated && noneCount >= MAX_NONE_COUNT) || (forwardOnly && result.size() >= maxLengthAllowed)) {
                break;
            }
            noneCount++;
        }

        // Labels wholly outside 1..maxBase are dropped and the rest clipped to that range; peek
        // sets the clipped interval on each annotation before sorting by start.
        result = result.stream().filter(ann -> ann.getInterval().getMaximumIndex() >= 1 && ann.getInterval().getMinimumIndex() <= maxBase)
                .peek(ann -> ann.setIntervals(Collections.singletonList(ann.getInterval().truncate(1, maxBase)))).sorted(BY_MINIMUM_INDEX)
                .collect(Collectors.toList());
        return result;
    }

    /**
     * @param position    start of the annotation interval
     * @param number      IMGT number
     * @param subNumber   The sub-number, 0 for no subnumber
     */
    public static SequenceAnnotation createAnnotation(int position, int number, int subNumber, AnnotationStyle style,
                                                      boolean allowSubNumbers, BiologicsChain chain) {
        return createAnnotation(position, new NumberLabel(number, subNumber), style, allowSubNumbers, chain);
    }

    private static SequenceAnnotation createAnnotation(int position, NumberLabel number, AnnotationStyle style,
                                                       boolean allowSubNumbers, BiologicsChain chain) {
        return createAnnotation(position, number.toString(), style, allowSubNumbers, chain);
    }

    private static SequenceAnnotation createAnnotation(int position, String numberText, AnnotationStyle style,
                                                       boolean allowSubNumbers, BiologicsChain chain) {
        // Without sub-numbers a label covers one codon, position to position+2; otherwise it
        // covers a single position.
        int end = position + (allowSubNumbers ? 0 : 2);
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(position, end, SequenceAnnotationInterval.Direction.none);
        return createAnnotation(numberText, style.getAnnotationType(), interval, chain);
    }

    /**
     * Global switch shared by all callers; when false, tagChain adds no Chain qualifier.
     */
    public static boolean tagChains = true;

    public static SequenceAnnotation createAnnotation(String name, String type, SequenceAnnotationInterval interval,
                                                       BiologicsChain chain) {
        SequenceAnnotation annotation = new SequenceAnnotation(name, type, new SequenceAnnotationInterval[] {interval});
        tagChain(annotation, chain);
        return annotation;
    }

    /**
     * Unknown chains are never tagged, whatever tagChains says.
     */
    public static void tagChain(SequenceAnnotation annotation, BiologicsChain chain) {
        if(tagChains && chain != BiologicsChain.Unknown) {
            //noinspection SpellCheckingInspection
            annotation.addQualifier("Chain", chain.toString());
        }
    }

    /**
     * Compares the annotation type, ignoring case, with each style's human-readable name rather
     * than its annotation type.
     */
    public static boolean isKnownStyle(SequenceAnnotation sequenceAnnotation) {
        for(AnnotationStyle style : AnnotationStyle.values()) {
            if(style.getHumanReadableName().equalsIgnoreCase(sequenceAnnotation.getType())) {
                return true;
            }
        }
        return false;
    }


}
