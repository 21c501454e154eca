/*
 * Places and repairs IMGT-style position annotations on a sequence. Each annotation covers one
 * three-character codon and is named by a number with an optional insertion letter, such as 111 or
 * 111A. An instance first learns from documents through countFrameworkSets, which counts every
 * IMGT name and every complete set of numbers seen in a framework. renumberAnnotations then uses
 * those sets to lay fresh numbering over a framework interval, so it changes nothing until counts
 * exist. The static side works on plain annotation lists: applyRegions and renumberInterval
 * rebuild numbering across CDR intervals through buildNumbering, and adjustWithCounts shifts and
 * fills codons between numbered neighbours. ImgtPosition parses, orders and prints the numbers for
 * all of these.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.Counter;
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

public class ImgtNumbering {

    /**
     * Counts each IMGT annotation name (IMGT type, exactly one interval) over every document
     * passed to countFrameworkSets. Plain numbers are stored as strings such as "31", which is the
     * key countAt looks up when adjustPass picks a skipped number.
     */
    private Counter<String> annotatedNames;

    /**
     * Keyed by the framework annotation's name (for example "FR2"). Each key holds counts of the
     * ordered sets of position names found in complete frameworks. mostFrequentSet reads it with
     * the key "FR" + frNumber.
     */
    private Map<String, Counter<Set<String>>> setCounts = new HashMap<>();


    public ImgtNumbering() {
        this.annotatedNames = new Counter<>();
    }

    /**
     * Every annotation is checked twice. Any IMGT one is counted by name, and a single-interval
     * "FR" annotation also triggers a scan for the IMGT codons it intersects. The set of their
     * names is recorded only when the framework is untruncated, a whole number of codons long, and
     * has exactly one parsed position per codon.
     */
    public void countFrameworkSets(SequenceDocument derivation, boolean countLeastFrequent) {
        for (SequenceAnnotation o : derivation.getSequenceAnnotations()) {
            if(isImgtAnnotation(o)) {
                annotatedNames.add(o.getName());
            }
            if("FR".equals(o.getType()) && o.getName().startsWith("FR") && o.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval fr = o.getInterval();
                // A framework cut at either end, or one whose length is not a multiple of three,
                // cannot be matched codon for codon. It is skipped, but its IMGT name was already
                // counted above.
                if(fr.isTruncatedAtMinimumIndex() || fr.isTruncatedAtMaximumIndex() ||
                        fr.getLength () % 3 != 0) {
                    continue;
                }
                List<ImgtPosition> positionsWithImgtAnnotations = new ArrayList<>();
                for (SequenceAnnotation imgtAnnotation : derivation.getSequenceAnnotations()) {
                    // Intersection rather than containment is tested here. A codon that straddles
                    // the framework edge still contributes its number.
                    if(isImgtAnnotation(imgtAnnotation) && imgtAnnotation.getInterval().intersectsWith(fr)) {
                        ImgtPosition position = ImgtPosition.parse(imgtAnnotation.getName());
                        if(position != null) {
                            positionsWithImgtAnnotations.add(position);
                        }
                    }
                }
                // Sorting by number, then insertion, gives the LinkedHashSet ascending order, such
                // as 39, 40, … 55. renumberAnnotations later writes a chosen set left to right in
                // exactly this order.
                Collections.sort(positionsWithImgtAnnotations);
                Set<String> matchedNumbers = new LinkedHashSet<>();
                for (ImgtPosition position : positionsWithImgtAnnotations) {
                    matchedNumbers.add(position.toString());
                }
                int intervalLength = fr.getLength ();
                int nAnnotationsExpected = intervalLength / 3;

                // The comparison uses the count of parsed annotations, not the set size. For
                // example, FR2 spanning 51 characters expects 17 positions, which are 39 to 55.
                if(positionsWithImgtAnnotations.size () == nAnnotationsExpected) {
                    Counter<Set<String>> counts = setCounts.computeIfAbsent(o.getName(), name -> new Counter<>());
                    // countLeastFrequent gives each sighting weight 1, and otherwise weight 100.
                    // Either way, mostFrequentSet only compares counts with each other.
                    counts.add(matchedNumbers, countLeastFrequent ? 1 : 100);
                }
            }
        }
    }

    /**
     * Returns matchingNames unchanged when no counts exist for this framework. It also returns
     * them unchanged when they already form a counted set of the expected size; Set equality
     * ignores order, so {40, 39} matches {39, 40}. Otherwise it returns the most counted set of
     * the expected size, or matchingNames if none has that size.
     */
    private List<String> mostFrequentSet(String annotation, List<String> matchingNames, int nAnnotationsExpected) {
        Set<String> matchingSet = new LinkedHashSet<>(matchingNames);
        Counter<Set<String>> counts = setCounts.get(annotation);
        if(counts == null) {
            return matchingNames;
        }
        if(matchingSet.size () == nAnnotationsExpected && counts.getCount(matchingSet) > 0) {
            return matchingNames;
        }
        Set<String> bestSet = null;
        int maxCount = -1;
        for (Set<String> set : counts.keySet()) {
            if(set.size () == nAnnotationsExpected) {
                int count = counts.getCount(set);
                // Strict greater-than keeps the first set met in keySet order when counts tie.
                if(count > maxCount) {
                    maxCount = count;
                    bestSet = set;
                }
            }
        }
        if (bestSet != null) {
            return new ArrayList<>(bestSet);
        }
        return matchingNames;
    }

    /**
     * Rebuilds the IMGT numbering inside one framework interval. An unusable interval only
     * receives its first and last framework numbers. A complete interval is rewritten codon by
     * codon with the set chosen by mostFrequentSet, and only when that set differs from the names
     * already inside it.
     */
    public List<SequenceAnnotation> renumberAnnotations(AnnotationStyle scheme, int frNumber, SequenceAnnotationInterval fr, List<SequenceAnnotation> existingAnnotations, BiologicsChain chain) {
        // A truncated framework, or one not a multiple of three, gets only its boundary numbers
        // from regionAnnotations. Existing annotations of the scheme that overlap them or share
        // their names are dropped first. A null interval returns the list untouched.
        if( fr == null || fr.isTruncatedAtMinimumIndex() || fr.isTruncatedAtMaximumIndex() || fr.getLength() % 3 != 0) {
            if(fr != null) {
                List<SequenceAnnotation> imgtAnnotation = regionAnnotations(scheme, frNumber, fr, chain);
                List<SequenceAnnotation> regionAnnotations = new ArrayList<>(nonOverlapping(existingAnnotations, imgtAnnotation, scheme));
                regionAnnotations.addAll(imgtAnnotation);
                return regionAnnotations;
            }
            return existingAnnotations;
        }
        List<SequenceAnnotation> overlappingAnnotations = new ArrayList<>();
        List<String> matchingNames = new ArrayList<>();
        // Two lists are built. Annotations that merely intersect are all removed if the framework
        // is rewritten, but only those wholly inside give the names the frequency check compares
        // against.
        for (SequenceAnnotation imgtAnnotation : existingAnnotations) {


            if(isImgtAnnotation(imgtAnnotation)) {
                if (fr.intersectsWith(imgtAnnotation.getInterval())) {
                    overlappingAnnotations.add(imgtAnnotation);
                }
                if (fr.contains(imgtAnnotation.getInterval())) {
                    matchingNames.add(imgtAnnotation.getName());
                }
            }
        }
        int intervalLength = fr.getLength ();
        int nAnnotationsExpected = intervalLength /3;
        List<String> newNumbers = mostFrequentSet("FR" + frNumber, matchingNames, nAnnotationsExpected);

        // mostFrequentSet returns either matchingNames itself, which makes this test false, or a
        // set with exactly nAnnotationsExpected names. So a rewrite happens only with a full
        // counted set whose size, first name or last name differs from what is there.
        if(newNumbers.size() > 0 && (newNumbers.size() != matchingNames.size() || !newNumbers.get(0).equals(matchingNames.get(0)) || !newNumbers.get(newNumbers.size() -1).equals(matchingNames.get(matchingNames.size() -1)))) {
            // The list is copied before removal, so the caller's list is never altered.
            existingAnnotations = new ArrayList<>(existingAnnotations);
            existingAnnotations.removeAll(overlappingAnnotations);


            // Names go onto consecutive codons from the interval start. For example, a framework
            // at 1..78 with 26 names gets codons 1–3, 4–6, … 76–78, leaving currentPosition at 79.
            int currentPosition = fr.getMinimumIndex();

            for (String newNumber : newNumbers) {
                SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(currentPosition, currentPosition + 2, SequenceAnnotationInterval.Direction.none);
                existingAnnotations.add(new SequenceAnnotation(newNumber, AnnotationStyle.IMGT.getAnnotationType(), new SequenceAnnotationInterval[]{newInterval}));
                currentPosition += 3;
            }


            // Because the chosen set has length/3 names, the last codon must end on the interval's
            // maximum index. Any other end position means the interval and the set disagree, and
            // the method throws instead of returning misplaced numbering.
            if(currentPosition != (fr.getMaximumIndex() + 1)) {
                throw new IllegalStateException("currentPosition=" + currentPosition + " fr=" + fr + " newNumbers=" + newNumbers  + " old=" +  overlappingAnnotations);
            }


        }

        return existingAnnotations;
    }

    /**
     * Requires the IMGT annotation type and exactly one interval. Multi-interval annotations are
     * ignored everywhere this test is used, because getInterval would not describe them.
     */
    private boolean isImgtAnnotation(SequenceAnnotation imgtAnnotation) {
        return AnnotationStyle.IMGT.getAnnotationType().equals(imgtAnnotation.getType()) && imgtAnnotation.getNumberOfIntervals() == 1;
    }

    public Counter<String> getAnnotatedNames() {
        return annotatedNames;
    }

    /**
     * Rebuilds numbering for regions 1 and 2 from the layout's two intervals, in that order. The
     * second call sees the output of the first. A null layout leaves the annotations as they are,
     * apart from being copied into a new list.
     */
    static List<SequenceAnnotation> applyRegions(List<SequenceAnnotation> existingAnnotationStream, NextgenBiologicsAnnotator.RegionLayout regions, BiologicsChain chain, int maxIndex) {
        if(regions != null) {
            existingAnnotationStream = renumberInterval(existingAnnotationStream, regions.getFirstLinker(), 1, AnnotationStyle.IMGT, chain, maxIndex);
            existingAnnotationStream = renumberInterval(existingAnnotationStream, regions.getSecondLinker(), 2, AnnotationStyle.IMGT, chain, maxIndex);
        }
        return new ArrayList<>(existingAnnotationStream);
    }

    public static SequenceAnnotationInterval findNumberedInterval(List<SequenceAnnotation> existingAnnotations, int number, AnnotationStyle scheme, BiologicsChain chain) {
        // Only the plain number is searched, with no insertion letter. The first annotation of the
        // scheme's type with that exact name wins, and its interval is returned; null means none
        // was found.
        String name = new ImgtPosition(number, 0).toString();
        for (SequenceAnnotation annotation : existingAnnotations) {
            if(annotation.getType().equals(scheme.getAnnotationType()) && annotation.getName().equals(name)) {
                return annotation.getInterval();
            }
        }
        return null;
    }

    public static String nameAtPosition(List<SequenceAnnotation> existingAnnotations, int position, AnnotationStyle scheme) {
        for (SequenceAnnotation annotation : existingAnnotations) {
            // Returns the name of the first annotation of the scheme's type with any interval
            // containing the position. Overlapping annotations later in the list are never
            // reached.
            if(annotation.getType().equals(scheme.getAnnotationType()) && annotation.getIntervals().stream().anyMatch(interval -> interval.contains(position))) {
                return annotation.getName();
            }
        }
        return null;
    }

    /**
     * Builds a zero-based flag array with one entry per position up to the furthest codon start of
     * the scheme's type. Only the start of each codon is marked, so codons at 1, 4 and 7 give a
     * length-7 array with flags at 0, 3 and 6. An empty list gives an empty array.
     */
    public static boolean[] markedPositions(List<SequenceAnnotation> existingAnnotations, AnnotationStyle scheme) {
        int maxIndex = 0;
        for (SequenceAnnotation annotation : existingAnnotations) {
            if(annotation.getType().equals(scheme.getAnnotationType())) {
                maxIndex = Math.max(maxIndex, annotation.getInterval().getMinimumIndex());
            }
        }

        boolean[] imgtMarks = new boolean[maxIndex];
        for (SequenceAnnotation annotation : existingAnnotations) {
            if(annotation.getType().equals(scheme.getAnnotationType())) {
                // Annotation indexes are one-based, so one is subtracted. A start below 1 is
                // skipped instead of indexing out of bounds.
                int index = annotation.getInterval().getMinimumIndex()- 1;
                if(index  >= 0) {
                    imgtMarks[index] = true;
                }
            }
        }
            return imgtMarks;
    }

    /**
     * Whether the existing annotations overlapping the expected numbering of the region carry the same names.
     */
    public static boolean matchesNumbering(SequenceAnnotationInterval interval, int region, List<SequenceAnnotation> existingAnnotations, AnnotationStyle scheme, BiologicsChain chain, int maxIndex) {
        // The expected numbering is built without the range limit. Only existing annotations of
        // the scheme that intersect it are compared, and only as name sets, so positions and
        // duplicates do not affect the result.
        List<SequenceAnnotation> regionAnnotations = buildNumbering(scheme, interval, region, chain, false, maxIndex);
        List<SequenceAnnotation> overlapping = overlappingOfStyle(existingAnnotations, regionAnnotations, scheme);
        return namesOf(regionAnnotations).equals(namesOf(overlapping));
    }

    /**
     * A number plus an insertion count, where 0 means no letter and 1 means A. Ordering, equality
     * and hashing all use both fields, so 111 sorts before 111A, which sorts before 112.
     */
    private static class ImgtPosition  implements Comparable{
        int number;
        int insertion;

        public ImgtPosition(int value, int insertion) {
            this.number = value;
            this.insertion = insertion;
        }

        /**
         * Compares numbers first and uses the insertion only to break ties. This gives compareTo
         * its ordering; positions stay small, so the subtraction cannot overflow.
         */
        public int difference(ImgtPosition other) {
            int result = number - other.number;
            if(result == 0) {
                result = insertion - other.insertion;
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImgtPosition that = (ImgtPosition) o;
            return number == that.number &&
                    insertion == that.insertion;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, because equal fields give equal hashes. Distinct positions
            // may still collide when the insertion reaches 101.
            return number * 101 + insertion;
        }

        /**
         * Strips one trailing letter as the insertion and parses the rest as an integer. "111A"
         * and "111a" both give (111, 1), "112" gives (112, 0), and empty or non-numeric names such
         * as "FR1" give null.
         */
        public static ImgtPosition parse(String name) {
            if(name.length() < 1) {
                return null;
            }
            char ending = name.charAt(name.length() -1);
            int insertionNumber = 0;
            // Only A to Y in either case are read as insertions, giving 1 to 25. A name ending in
            // Z keeps its letter and then fails to parse.
            if(ending >= 'A' && ending < 'Z') {
                insertionNumber = ending - 'A' + 1;
                name = name.substring(0,name.length() -1);
            }
            else if(ending >= 'a' && ending < 'z') {
                insertionNumber = ending - 'a' + 1;
                name = name.substring(0,name.length() -1);
            }
            try {
                int number = Integer.parseInt(name);
                return new ImgtPosition(number, insertionNumber);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            if(insertion > 0) {
                // Always prints an uppercase letter, so a lowercase name parsed and printed comes
                // back uppercase.
                return "" + number + ((char)('A' + insertion - 1));
            }
            else {
                return "" + number;
            }
        }

        /**
         * True when other is the position directly after this one. Either other is the next plain
         * number, as in 32A then 33, or it is the next insertion of the same number, as in 111
         * then 111A.
         */
        public boolean followsImmediately(ImgtPosition other) {
            if(this.number == other.number -1 && other.insertion == 0) {
                return true;
            }
            if(this.number == other.number && this.insertion + 1 == other.insertion) {
                return true;
            }
            return false;
        }

        /**
         * A strict before, using the same order as compareTo.
         */
        public boolean precedes(ImgtPosition other) {
            if(this.number == other.number) {
                return this.insertion < other.insertion;
            }
            else {
                return this.number < other.number;
            }
        }

        /**
         * True only for two plain numbers exactly two apart, such as 30 and 32. This is the
         * pattern of a single missing codon.
         */
        public boolean skipsOneNumber(ImgtPosition other) {
            return this.number == other.number -2 && other.insertion == 0 && this.insertion == 0;
        }

        @Override
        public int compareTo(Object o) {
            return difference((ImgtPosition) o);
        }
    }

    /**
     * Runs adjustPass twice, each time on the previous pass's output. The second pass, with index
     * 1, counts every small neighbouring gap in adjustGaps, and it sees the codons the first pass
     * inserted.
     */
    static List<SequenceAnnotation> adjustWithCounts(List<SequenceAnnotation> annotations, Counter<String> counts) {
        for (int repeats = 0; repeats < 2; repeats++) {
            annotations = adjustPass(annotations, repeats, counts);
        }
        return annotations;
    }

    /**
     * Sorts a copy by codon start and lets adjustGaps shift annotations in place to close spurious
     * gaps. It then walks neighbouring pairs and inserts codons where the characters between them
     * fit the missing numbers. New codons are added only to result, so they are not paired again
     * until the next pass.
     */
    private static List<SequenceAnnotation> adjustPass(List<SequenceAnnotation> annotations, int repeats, Counter<String> counts) {
        List<SequenceAnnotation> result;
        List<SequenceAnnotation> sorted = new ArrayList<>(annotations);
        sorted.sort(Comparator.comparingInt(a -> a.getInterval().getMinimumIndex()));
        adjustGaps(sorted, repeats);
        result = new ArrayList<>(sorted);

        for (int i = 0; i < sorted.size() -1; i++) {
            SequenceAnnotation a0 = sorted.get(i);
            SequenceAnnotation a1 = sorted.get(i + 1);
            ImgtPosition position0 = ImgtPosition.parse(a0.getName());
            ImgtPosition position1 = ImgtPosition.parse(a1.getName());
            // A pair is skipped if either name does not parse, if the numbers run backwards, or if
            // it is the same number with consecutive or descending insertions. For such pairs
            // nothing is missing between them by number.
            if(position0 == null || position1 == null || position0.number > position1.number || (position0.number == position1.number && position0.insertion >= (position1.insertion - 1))) {
                continue;
            }
            int i0 = a0.getInterval().getMaximumIndex();
            int i1 = a1.getInterval().getMinimumIndex();
            // i0 is the end of the first codon and i1 the start of the next, so i1 - i0 - 1
            // characters lie between. This window accepts 3 to 8 characters, which is room for one
            // or two codons.
            if(i0 + 3 < i1 && i0 + 9 >= i1) { //3 to 8 characters between the two codons
                int firstChar = i0 + 1;
                int lastChar = i1 - 3;
                if(i0 + 6 < i1 && i0 + 9 >= i1) { //6, 7 or 8 characters between
                    // With 6 to 8 characters between, two codons are added, and the numbers depend
                    // on the gap between the neighbours. For example, 30 ending at 12 and 32
                    // starting at 19 get 31 at 13 and 31A at 16. Neighbours more than two numbers
                    // apart get the numbers next to each side. A gap of one number, or the same
                    // number with more than two insertions apart, gets two insertions after the
                    // first.
                    if(position0.number < position1.number -2) {
                        //add two numbers
                        result.add(createAnnotation(firstChar, position0.number + 1, 0, AnnotationStyle.IMGT));
                        result.add(createAnnotation(lastChar, position1.number - 1, 0, AnnotationStyle.IMGT));
                    }
                    else if(position0.number == position1.number -2) {
                        //add the skipped number and an insertion after it
                        result.add(createAnnotation(firstChar, position0.number + 1, 0, AnnotationStyle.IMGT));
                        result.add(createAnnotation(lastChar, position0.number + 1, 1, AnnotationStyle.IMGT));
                    }
                    else if(position0.number == position1.number -1 || (position0.number == position1.number && position0.insertion < position1.insertion - 2)) {
                        //add two insertions
                        result.add(createAnnotation(firstChar, position0.number, position0.insertion + 1, AnnotationStyle.IMGT));
                        result.add(createAnnotation(lastChar, position0.number, position0.insertion + 2, AnnotationStyle.IMGT));
                    }
                }
                else {
                    //3 to 5 characters between. assume 1 missing
                    int position = (firstChar + lastChar)/2;
                    // One codon is placed at the midpoint of the free stretch, which may not fall
                    // on a multiple of three. For example, 30 ending at 12 and 32 starting at 16
                    // leave characters 13 to 15, so 31 goes at 13. When several numbers are
                    // skipped, counts decides which one; otherwise an insertion follows the first
                    // position.
                    ImgtPosition intermediatePosition;
                    if(position0.number < position1.number -1) {
                        //add the most frequent skipped number
                        intermediatePosition = new ImgtPosition(bestPositionInRange(position0.number + 1,position1.number -1, counts),0);
                    }
                    else {
                        //add +1 insertion
                        intermediatePosition = new ImgtPosition(position0.number, position0.insertion + 1);
                    }
                    result.add(createAnnotationAt(position, intermediatePosition, AnnotationStyle.IMGT));
                }
            }
            // Exactly 9 characters between plain numbers four apart, such as 30 and 34, fill the
            // three missing codons 31, 32 and 33 back to back. This case cannot overlap the 3-to-8
            // window above.
            if(i0 + 10 == i1 && position0.insertion == 0 && position1.insertion == 0 && position1.number == position0.number + 4) {
                //add +3 aminos;
                result.add(createAnnotation(i0 + 1, position0.number + 1, 0, AnnotationStyle.IMGT));
                result.add(createAnnotation(i0 + 4, position0.number + 2, 0, AnnotationStyle.IMGT));
                result.add(createAnnotation(i0 + 7, position0.number + 3, 0, AnnotationStyle.IMGT));
            }
        }

        // The inserted codons were appended at the end, so result is re-sorted by start for the
        // next pass or the caller.
        result.sort(Comparator.comparingInt(a -> a.getInterval().getMinimumIndex()));

        return result;
    }

    /**
     * Returns the number in min..max with the highest count. Ties, and a null counter, keep the
     * lowest number, because only a strictly greater count replaces it. An inverted range throws.
     */
    private static int bestPositionInRange(int min, int max, Counter<String> counts) {
        int bestPosition = -1;
        if(min > max) {
            throw new IllegalArgumentException();
        }
        if(min == max) {
            return min;
        }
        else {
            for(int position = min; position <= max; position++) {
                if(bestPosition == -1 || countAt(position, counts) > countAt(bestPosition, counts)) {
                    bestPosition = position;
                }
            }
            return bestPosition;
        }
    }

    /**
     * Plain numbers are looked up as strings, so insertion names in the counter never contribute.
     */
    private static int countAt(int position, Counter<String> counts) {
        return counts != null ? counts.getCount("" + position) : 0;
    }

    /**
     * Picks a pair for the scan direction. Going forward the pair is (i, i+1), and going backward
     * it is (i-1, i), so index i is always the fixed anchor and the other element is the one
     * adjustGaps may shift.
     */
    private static SequenceAnnotation previousNeighbour(List<SequenceAnnotation> sorted, int i, int direction) {
        return direction > 0 ? sorted.get(i) : sorted.get(i -1);
    }

    private static SequenceAnnotation nextNeighbour(List<SequenceAnnotation> sorted, int i, int direction) {
        return direction > 0 ? sorted.get(i +1) : sorted.get(i);
    }

    /**
     * Scans neighbouring numbered codons forward, then backward, and shifts the non-anchor
     * neighbour of a pair toward the anchor. A pair is shifted when the extra characters between
     * the two codons are better explained as drift than as missing numbers. The list is changed in
     * place, and later pairs see earlier shifts.
     */
    private static void adjustGaps(List<SequenceAnnotation> annotations, int pass) {
        final int maxImmediateGap = 2;
        final int maxSubsequentGap = 7;
        //left to right then right to left
        for (int direction = +1; direction >= -1; direction -= 2) {
            // Forward stops before the last pair and backward stops before the first. Lists of
            // fewer than three annotations are therefore left alone.
            for (int i = direction == 1 ? 0 : annotations.size() -1;
                 (direction == 1 && i < annotations.size() -2) || (direction == -1 && i >= 2);
                 i += direction) {
                SequenceAnnotation a0 = previousNeighbour(annotations, i, direction);
                SequenceAnnotation a1 = nextNeighbour(annotations, i, direction);
                ImgtPosition position0 = ImgtPosition.parse(a0.getName());
                ImgtPosition position1 = ImgtPosition.parse(a1.getName());
                if(position0 == null || position1 == null) {
                    continue;
                }
                if(position0.precedes(position1)) {
                    int i0 = a0.getInterval().getMinimumIndex();
                    int i1 = a1.getInterval().getMinimumIndex();
                    // gap is the count of characters between the two codons, with 0 meaning they
                    // touch. For example, starts at 10 and 14 give gap 1.
                    int gap = i1 - i0 - 3;
                    boolean correctionDone = false;
                    // Directly consecutive numbers separated by only 1 or 2 characters are shifted
                    // when the small gaps ahead in the scan direction bring the total to at least
                    // one codon. Forward looks at most two pairs ahead and backward up to seven.
                    // On pass 0 only pairs that skip exactly one number count; later passes count
                    // every small gap.
                    if(position0.followsImmediately(position1) && (gap == 1 || gap == 2)) {
                        int adjacentGapSum = 0;
                        for (int k = i + direction; (direction == 1 && k < Math.min(i + 1 + maxImmediateGap, annotations.size() -1)) || (direction == -1 && k > Math.max(i - 1 -maxSubsequentGap, 0));  k += direction) {
                            SequenceAnnotation a0k = previousNeighbour(annotations, k, direction);
                            SequenceAnnotation a1k = nextNeighbour(annotations, k, direction);
                            int gapk = gapBetween(a0k, a1k);
                            if(gapk > 0 && gapk < 3) {
                                if (isAdjacentPair(a0k, a1k) || pass > 0) {
                                    adjacentGapSum += gapk;
                                }
                            }
                        }
                        if((adjacentGapSum + gap) >= 3){
                            correctionDone = true;
                        }
                    }
                    // Otherwise, a gap of up to 12 characters that is longer than the skipped
                    // numbers can fill is closed when numbers missing further along have no room
                    // of their own. Example: 20 and 21 with gap 3, followed by 21 and 23 touching,
                    // gives 3 characters for one skipped number. 21 is then pulled back by 3,
                    // leaving room for 22 beside 23.
                    if (!correctionDone && gap <= 12 && gap >0) {
                        int skippedNumbersSum = gap;
                        int k_run = extendRun(0, a0, a1);
                        if (k_run >= 0 && gap > k_run * 3) {
                            int runSum = k_run;
                            for (int k = i + direction; (direction == 1 && k < Math.min(i + 1 + maxSubsequentGap, annotations.size() -1)) || (direction == -1 && k > Math.max(i - 1 -maxSubsequentGap, 0));  k += direction) {
                                SequenceAnnotation a0k = previousNeighbour(annotations, k, direction);
                                SequenceAnnotation a1k = nextNeighbour(annotations, k, direction);
                                int gapk = gapBetween(a0k, a1k);
                                skippedNumbersSum += gapk;
                                runSum = extendRun(runSum, a0k, a1k);
                                // The scan stops at the first neighbour where the characters seen
                                // so far, this gap included, equal three per skipped number. An
                                // insertion or backward step sets the run to -1, and no later
                                // match is possible after that.
                                if (runSum > 0 && (runSum * 3 == (skippedNumbersSum))) {
                                    correctionDone = true;
                                    // Only the characters beyond this pair's own skipped numbers
                                    // are closed, and at least one character is always moved.
                                    gap -= k_run * 3;
                                    if(gap < 1) {
                                        gap = 1;
                                    }
                                    break;
                                }
                            }
                        }

                    }
                    // The replacement is built from the neighbour with an offset of -gap ×
                    // direction. Forward it moves the later codon back, and backward it moves the
                    // earlier codon on.
                    if(correctionDone) {
                        //shift the neighbouring annotation to close the gap
                        annotations.set(i + direction, new SequenceAnnotation(annotations.get(i + direction), -gap * direction));
                    }
                }
            }
        }
    }

    /**
     * True when two codons are separated by 0 to 2 characters but their plain numbers skip exactly
     * one, as in 30 then 32. These are the pairs whose small gaps pass 0 counts.
     */
    private static boolean isAdjacentPair(SequenceAnnotation a0k, SequenceAnnotation a1k) {
        int i0 = a0k.getInterval().getMinimumIndex();
        int i1 = a1k.getInterval().getMinimumIndex();
        int gap = i1 - i0 - 3;
        if(gap < 0 || gap >= 3) {
            return false;
        }
        else {
            ImgtPosition position0 = ImgtPosition.parse(a0k.getName());
            ImgtPosition position1 = ImgtPosition.parse(a1k.getName());
            if(position0 != null && position1 != null) {
                return position0.skipsOneNumber(position1);
            }
        }
        return false;
    }

    private static int gapBetween(SequenceAnnotation a0k, SequenceAnnotation a1k) {
        int startIndex = a0k.getInterval().getMinimumIndex();
        // Measures from start to start minus one codon. It can be negative for overlapping codons,
        // which then lower skippedNumbersSum in adjustGaps.
        int gapk = a1k.getInterval().getMinimumIndex() - startIndex - 3;
        return gapk;
    }


    /**
     * Adds the numbers skipped between a0 and a1 to the run so far.
     *
     * @param previousRun the run so far, negative once the run is broken
     * @return new run at this position, or -1 if the pair breaks the run
     */
    private static int extendRun(int previousRun, SequenceAnnotation a0, SequenceAnnotation a1) {
        if(previousRun < 0) {
            return previousRun;
        }
        ImgtPosition position0 = ImgtPosition.parse(a0.getName());
        ImgtPosition position1 = ImgtPosition.parse(a1.getName());
        if(position0 == null || position1 == null) {
            return -1;
        }
        else if(position0.insertion == 0 && position1.insertion == 0) {
            // For plain numbers, each number between the two is added to the run, so 30 to 33 adds
            // 2. Repeated or descending numbers end the run.
            int numberDiff = position1.number - position0.number;
            if(numberDiff <= 0) { //1 number skipped implies numberDiff = 2. 0 for an insertion
                return -1;
            }
            else {
                int gapKFromAbove = (numberDiff - 1); //i.e. 0 for consecutive, 1 if 1 skipped etc
                return previousRun + gapKFromAbove;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Rebuilds the numbering of one CDR region across an interval and keeps existing annotations
     * when they already agree. A null interval returns the list unchanged. When a replacement is
     * needed, annotations of the scheme that overlap the new codons or share their names are
     * dropped before the new ones are appended.
     */
    static List<SequenceAnnotation> renumberInterval(List<SequenceAnnotation> existingAnnotationStream, SequenceAnnotationInterval interval, int region, AnnotationStyle scheme, BiologicsChain chain, int maxIndex) {
        if(interval == null) {
            return existingAnnotationStream;
        }
        List<SequenceAnnotation> regionAnnotations = buildNumbering(scheme, interval, region, chain, false, maxIndex);
        // The overlap is taken before any truncation cleanup, so the comparison below uses the
        // annotations as they were passed in.
        List<SequenceAnnotation> overlapping = overlappingOfStyle(existingAnnotationStream, regionAnnotations, scheme);
        if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
            // When the interval is cut at an end, existing numbers inside the CDR range on that
            // side are cleared first. This clearing is kept even when the match below returns
            // early.
            existingAnnotationStream = removeInRange(existingAnnotationStream, cdrStart(region, scheme), cdrEnd(region, scheme), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex(), scheme);
        }
        // Agreement needs the same name set and the same outermost codons. Both lists being empty
        // also counts as a match, because Objects.equals treats two nulls as equal.
        if(namesOf(overlapping).equals(namesOf(regionAnnotations)) && Objects.equals(lastInterval(overlapping), lastInterval(regionAnnotations)) && Objects.equals(firstInterval(overlapping), firstInterval(regionAnnotations))) {
            return existingAnnotationStream;
        }

        List<SequenceAnnotation> regionAnnotationsWithoutOverlapping = new ArrayList<>(nonOverlapping(existingAnnotationStream, regionAnnotations, scheme));
        // A length that is not a multiple of three cannot be numbered codon for codon across its
        // whole span. The range-limited numbering keeps only the codons placed from the interval
        // ends. Removal still used the wider unlimited list.
        boolean needExactMatchToEnd = interval.getLength() % 3 != 0;
        if (needExactMatchToEnd) {
            regionAnnotations = buildNumbering(scheme, interval, region, chain, true, maxIndex);
        }
        regionAnnotationsWithoutOverlapping.addAll(regionAnnotations);
        return regionAnnotationsWithoutOverlapping;
    }

    private static List<SequenceAnnotation> removeInRange(List<SequenceAnnotation> existingAnnotationStream, int cdrStart, int cdrEnd, boolean lostCdrStart, boolean lostCdrEnd, AnnotationStyle scheme) {
        // Both bounds are exclusive, and an end is widened only when that end was lost. For CDR3
        // (105–117) cut at the start only, names from 105 to 116 with their insertions are removed
        // and 117 stays. Cut at both ends, 105 through 117 go. Cut at the end only, 105A through
        // 117 go.
        ImgtPosition min = lostCdrStart ?  new ImgtPosition(cdrStart -1, 1000) : new ImgtPosition(cdrStart, 0);
        ImgtPosition max = lostCdrEnd ?  new ImgtPosition(cdrEnd, 1) : new ImgtPosition(cdrEnd, 0);
        return existingAnnotationStream.stream().filter(a -> !isInRange(a, scheme, min, max)).collect(Collectors.toList());
    }

    private static boolean isInRange(SequenceAnnotation a, AnnotationStyle scheme, ImgtPosition min, ImgtPosition max) {
        if(!a.getType().equals(scheme.getAnnotationType ())) {
            return false;
        }

        // Names that do not parse are never treated as inside the range, so they survive removal.
        ImgtPosition position = ImgtPosition.parse(a.getName());
        if(position != null && position.precedes(max) && min.precedes(position)) {
            return true;
        }
        return false;
    }

    private static SequenceAnnotationInterval lastInterval(List<SequenceAnnotation> overlapping) {
        SequenceAnnotationInterval last  = null;
        for (SequenceAnnotation annotation : overlapping) {
            // Picks the interval reaching furthest right; ties keep the first. An empty list gives
            // null, so two empty lists compare as equal.
            if(last == null || annotation.getInterval().getMaximumIndex() > last.getMaximumIndex()) {
                last = annotation.getInterval();
            }
        }
        return last;
    }

    private static SequenceAnnotationInterval firstInterval(List<SequenceAnnotation> overlapping) {
        SequenceAnnotationInterval first = null;
        for (SequenceAnnotation annotation : overlapping) {
            // Picks the interval starting furthest left; ties keep the first. An empty list gives
            // null.
            if(first == null || annotation.getInterval().getMinimumIndex() < first.getMinimumIndex()) {
                first = annotation.getInterval();
            }
        }
        return first;
    }

    private static List<SequenceAnnotation> overlappingOfStyle(List<SequenceAnnotation> existingAnnotationStream, List<SequenceAnnotation> regionAnnotations, AnnotationStyle scheme) {
        // Keeps only annotations of the scheme's type that intersect at least one of the given
        // codons.
        return existingAnnotationStream.stream().filter(a -> {
            if (!a.getType().equals(scheme.getAnnotationType())) {
                return false;
            }
            for (SequenceAnnotation cdrAnnotation : regionAnnotations) {
                if (cdrAnnotation.getInterval().intersectsWith(a.getInterval())) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    private static Set<String> namesOf(List<SequenceAnnotation> overlapping) {
        // Collects names into a set, so order and duplicate names do not affect the comparisons
        // that use it.
        return overlapping.stream().map(SequenceAnnotation::getName).collect(Collectors.toSet());
    }

    private static List<SequenceAnnotation> nonOverlapping(List<SequenceAnnotation> existingAnnotationStream, List<SequenceAnnotation> regionAnnotations, AnnotationStyle scheme) {
        // Annotations of other types always pass. Those of the scheme's type are dropped if they
        // intersect a new codon, or if they share a name with one even elsewhere in the sequence,
        // so no number appears twice.
        return existingAnnotationStream.stream().filter(a -> {
            if (!a.getType().equals(scheme.getAnnotationType())) {
                return true;
            }
            for (SequenceAnnotation cdrAnnotation : regionAnnotations) {
                if (cdrAnnotation.getInterval().intersectsWith(a.getInterval())) {
                    return false;
                }
                if (cdrAnnotation.getName().equals(a.getName())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Gives only the boundary numbers of an IMGT framework, with the first number on the codon at
     * the interval start and the last on the codon ending at the interval end. A side truncated at
     * that end gets no codon. Other region numbers and schemes throw.
     */
    private static List<SequenceAnnotation> regionAnnotations(AnnotationStyle scheme, int region, SequenceAnnotationInterval fr, BiologicsChain chain) {
        List<SequenceAnnotation> frAnnotations = new ArrayList<>();
        int startChar = fr.getMinimumIndex();
        int endChar = fr.getMaximumIndex() - 2;
        if(scheme == AnnotationStyle.IMGT) {
            int maxNumber;
            int minNumber;
            if(region == 1) {
                minNumber = 1;
                maxNumber = 26;
            }
            else if(region == 2) {
                minNumber = 39;
                maxNumber = 55;
            }
            else if(region == 3) {
                minNumber = 66;
                maxNumber = 104;
            }
            else if(region == 4) {
                minNumber = 118;
                // Framework 4 ends at 127 for light chains and at 128 otherwise.
                maxNumber = chain.isLight() ? 127 : 128;
            }
            else {
                throw new IllegalArgumentException();
            }
            if(!fr.isTruncatedAtMinimumIndex()) {
                frAnnotations.add(createAnnotation(startChar, minNumber, 0, scheme));
            }
            if(!fr.isTruncatedAtMaximumIndex()) {
                frAnnotations.add(createAnnotation(endChar, maxNumber, 0, scheme));
            }
        }
        else {
            throw new UnsupportedOperationException();
        }
        return frAnnotations;
    }

    /**
     * First IMGT number of the CDR with the given number.
     */
    static int cdrStart(int region, AnnotationStyle scheme) {
        if(scheme == AnnotationStyle.IMGT) {
            if(region == 1) {
                return 27;
            }
            else if(region == 2) {
                return 56;
            }
            else if(region == 3) {
                return 105;
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Last IMGT number of the CDR with the given number.
     */
    static int cdrEnd(int region, AnnotationStyle scheme) {
        if(scheme == AnnotationStyle.IMGT) {
            if(region == 1) {
                return 38;
            }
            else if(region == 2) {
                return 65;
            }
            else if(region == 3) {
                return 117;
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Numbers a CDR inwards from both ends, and also covers the flanking framework codon on each
     * side. Letters are added once the lower side reaches the transition number or the upper side
     * reaches the number after it. With limitToRange only the outermost codons are produced.
     * Results outside 1..maxIndex are dropped or clipped.
     */
    private static List<SequenceAnnotation> buildNumbering(AnnotationStyle scheme, SequenceAnnotationInterval interval, int region, BiologicsChain chain, boolean limitToRange, int maxIndex) {
        // An interval cut at both ends has no fixed side to count from, so nothing is produced. A
        // zero-width interval between bases also yields nothing.
        if(scheme == null || interval == null || (interval.isTruncatedAtMinimumIndex() && interval.isTruncatedAtMaximumIndex())) {
            return Collections.emptyList();
        }
        if(interval.isBetweenBases()) {
            return Collections.emptyList();
        }

        boolean isCdr3 = (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex());
        int transitionNumber;
        int minNumber = cdrStart(region, scheme); //the minimum number we start counting from, e.g. 105 for CDR3(IMGT)
        int maxNumber = cdrEnd(region, scheme); //the maximum number we start counting from, e.g. 117 for CDR3(IMGT)
        int startCharacterLossAllowance = 1;
        int endCharacterLossAllowance = 1;
        int maxRoundsWhenTruncated = 1;

        if(scheme == AnnotationStyle.IMGT) {
            if(region == 1) {
                transitionNumber = 32;
            }
            else if(region == 2) {
                transitionNumber = 60;
            }
            else if(region == 3) {
                transitionNumber = 111;
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        else if(scheme == AnnotationStyle.Chothia || scheme == AnnotationStyle.Kabat) {
            if(region != 3) {
                throw new UnsupportedOperationException();
            }
            minNumber = chain.isLight() ? 89 : 93;
            maxNumber = chain.isLight() ? 97 : 102;
            transitionNumber = maxNumber -2;
        }
        else {
            throw new IllegalArgumentException("scheme=" + scheme);
        }

        boolean variableEndNumber = scheme == AnnotationStyle.IMGT;


        // Counting starts from the first codon at the interval start and from the codon ending on
        // the interval's last index.
        int rawMinimumIndex = interval.getMinimumIndex();
        int rawMaximumIndex = interval.getMaximumIndex() -2;


        int lowerCount = 0;
        int higherCount = 0;

        int tripletsRemaining;
        int currentStartNumber = minNumber;
        int currentEndNumber = maxNumber;

        List<SequenceAnnotation> numbering = new ArrayList<>();


        // Both cursors step one codon outwards into the frameworks, and the numbers step one past
        // the CDR. For IMGT CDR3 the lower side therefore starts at 104 and the upper at 118.
        rawMinimumIndex -= startCharacterLossAllowance * 3;
        currentStartNumber -= startCharacterLossAllowance;
        currentEndNumber += endCharacterLossAllowance;
        rawMaximumIndex += endCharacterLossAllowance * 3;

        // Gives the codon count kept under limitToRange: four (two per side) for an intact
        // interval, and two when one side is truncated.
        tripletsRemaining = 2 + startCharacterLossAllowance + endCharacterLossAllowance;

        if(interval.isTruncatedAtMinimumIndex()) {
            tripletsRemaining -= 1 + startCharacterLossAllowance;
        }
        if(interval.isTruncatedAtMaximumIndex()) {
            tripletsRemaining -= 1 + endCharacterLossAllowance;
        }
        // Starting at -1 means the truncated case breaks at i = 1, after three rounds. The intact
        // side then yields its flanking codon plus two CDR codons, for example 104, 105 and 106.
        int i = 0 - endCharacterLossAllowance;
        //number inwards from both ends, inserting letters once the transition number is reached
        while(rawMinimumIndex <= rawMaximumIndex) {
            if(!interval.isTruncatedAtMinimumIndex()) {
                // For regions 1 and 2, once the lower side is inserting letters, it stops adding
                // when only one codon is left. The upper side then takes the final codon. Region 3
                // always adds from the lower side first.
                if ((rawMinimumIndex <= rawMaximumIndex - 3) || region == 3 || lowerCount == 0) {
                    numbering.add(createAnnotation(rawMinimumIndex, currentStartNumber, lowerCount, scheme));
                    rawMinimumIndex += 3;
                    // At the transition the number stops rising and the letter count grows
                    // instead. With IMGT CDR3 the lower side runs 104, 105 … 111, 111A, 111B.
                    if (currentStartNumber == transitionNumber) {
                        ++lowerCount;
                    } else {
                        currentStartNumber++;
                    }
                }
            }
            if(limitToRange && numbering.size () >= tripletsRemaining) {
                break;
            }

            if (!interval.isTruncatedAtMaximumIndex() && (rawMaximumIndex >= rawMinimumIndex)) {
                if (variableEndNumber || i < 2) {
                    // For an intact CDR3 of 13 codons the sides alternate 104, 118, 105, 117 …
                    // 111, filling all 15 codons without letters. With extra codons the upper side
                    // runs 118, 117 … 112, 112A, 112B.
                    numbering.add(createAnnotation(rawMaximumIndex, currentEndNumber, higherCount, scheme));
                    rawMaximumIndex -= 3;
                    if (currentEndNumber == transitionNumber + 1) {
                        ++higherCount;
                    } else {
                        currentEndNumber--;
                    }
                }
            }

            // A truncated interval stops after the fixed number of rounds. The range-limited build
            // stops as soon as it has its quota, even between the two sides of a round.
            if((isCdr3 && i >= maxRoundsWhenTruncated) || (limitToRange && numbering.size () >= tripletsRemaining)) {
                break;
            }

            ++i;
        }
        //drop annotations outside 1..maxIndex and truncate the rest to that range
        return numbering.stream().filter(a -> {
            return a.getInterval().getMaximumIndex() >= 1 && a.getInterval().getMinimumIndex() <= maxIndex;
        }).peek(a -> {
            a.setIntervals(Collections.singletonList(a.getInterval().truncate(1, maxIndex)));
        }).collect(Collectors.toList());
    }

    /**
     * Builds one three-character annotation with no direction, named by the printed position, for
     * example (111, 1) as "111A".
     */
    private static SequenceAnnotation createAnnotation(int startChar, int number, int insertion, AnnotationStyle scheme) {
        return createAnnotationAt(startChar, new ImgtPosition(number, insertion), scheme);
    }

    private static SequenceAnnotation createAnnotationAt(int startChar, ImgtPosition position, AnnotationStyle scheme) {
        return new SequenceAnnotation(position.toString(), scheme.getAnnotationType(),
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(startChar, startChar + 2,
                        SequenceAnnotationInterval.Direction.none)});
    }
}
