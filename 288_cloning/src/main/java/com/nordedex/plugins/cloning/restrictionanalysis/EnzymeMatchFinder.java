/*
 * Finds where restriction enzymes match a nucleotide sequence and keeps only the matches whose cut
 * region fits inside the sequence. Enzymes are first grouped by their cut-position lists, and each
 * group is searched once, using the pattern of its first enzyme, through a PatternMatchIterator.
 * Each match is then widened by extendInterval so that it covers cuts lying outside the
 * recognition site. On linear sequences, isOutOfBounds then tests the widened interval against the
 * sequence margins. findPatternMatches returns either every match or none, depending on whether
 * the match count falls inside the requested range.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.options.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnzymeMatchFinder {

    

    public static List<CutRange> findMatches(List<RestrictionEnzyme> enzymes, CharSequence sequence, boolean isCircular, IntRange matchRange, int[] sequenceMargins) {
        Map<List<CutPosition>, List<RestrictionEnzyme>>  groupedByCutPositions = groupByCutPositions(enzymes);
        // A set, so a match found by more than one group is kept only once, as judged by CutRange
        // equality; the returned list has no defined order.
        Set<CutRange> matches = new HashSet<CutRange>();
        for(Map.Entry<List<CutPosition>, List<RestrictionEnzyme>> currentEnzymesSet : groupedByCutPositions.entrySet()) {
            List<CutRange> currentMatches = findPatternMatches(currentEnzymesSet.getValue().get(0).getPattern(), sequence, isCircular, matchRange);
            for(CutRange currentMatch : currentMatches) {
                // Circular sequences skip the margin test because a cut can wrap around the
                // origin; linear matches are kept only if the widened interval fits.
                if(isCircular || !isOutOfBounds(extendInterval(currentMatch, currentEnzymesSet.getKey()), sequence.length(),sequenceMargins)) {
                    matches.add(currentMatch);
                }
            }
        }
        return new ArrayList<CutRange>(matches);
    }
    
    /**
     * sequenceMargins[0] is the margin at the start and sequenceMargins[1] the margin at the end.
     * With margins {0,0} and length 100, the interval 1..100 is in bounds, while a minimum index
     * of 0 or a maximum index of 101 is out.
     */
    public static boolean isOutOfBounds(SequenceAnnotationInterval extendedInterval, int sequenceLength, int[] sequenceMargins) {
        if (extendedInterval.getMinimumIndex()<=sequenceMargins[0]) {
            return true;
        }
        if (extendedInterval.getMaximumIndex()>sequenceLength-sequenceMargins[1]) {
            return true;
        }
        return false;
    }

    /**
     * Predict the interval for annotations. This should span the restriction site AND any cut region outside of the
     * site.
     * @param currentMatch the pattern match
     * @param cutPositions cut positions to adjust the interval around
     * @return new larger interval
     */
    public static SequenceAnnotationInterval extendInterval(CutRange currentMatch, List<CutPosition> cutPositions) {
        SequenceAnnotationInterval siteInterval = currentMatch.getInterval();
        int minAdjustment = 0;
        int maxAdjustment = 0;
        
        for(CutPosition position : cutPositions) {
            // minAdjustment is the furthest cut before the site start, as a positive number, and
            // maxAdjustment is the furthest cut position from the start. Example: topCut -3 and
            // bottomCut 5 give minAdjustment 3 and maxAdjustment 5.
            minAdjustment = Math.max(minAdjustment, -Math.min(position.bottomCut, position.topCut));
            maxAdjustment = Math.max(maxAdjustment, Math.max(position.bottomCut, position.topCut));
        }
        // The part of maxAdjustment that reaches past the site's end. Continuing the example with
        // a site of length 4, unadjustable is 1.
        int unadjustable = Math.max(0, maxAdjustment - siteInterval.getLength());




        // Forward matches widen by minAdjustment at the start and by unadjustable at the end;
        // reverse matches are mirrored. The example gives min-3..max+1 forward and min-1..max+3
        // reverse.
        return new SequenceAnnotationInterval(
                siteInterval.getMinimumIndex() - (currentMatch.getDirection() == MatchDirection.forward ? minAdjustment : unadjustable),
                siteInterval.getMaximumIndex() + (currentMatch.getDirection() == MatchDirection.forward ? unadjustable : minAdjustment)
        );
    }

    /**
     * Enzymes whose cut-position lists are equal share an entry, so enzymes that cut alike are
     * searched only once.
     */
    private static Map<List<CutPosition>, List<RestrictionEnzyme>> groupByCutPositions(List<RestrictionEnzyme> enzymes) {
        Map<List<CutPosition>, List<RestrictionEnzyme>> grouped = new HashMap<List<CutPosition>, List<RestrictionEnzyme>>();
        for(RestrictionEnzyme enzyme : enzymes) {
            List<CutPosition> cutPositions = enzyme.getCutPositions();
            List<RestrictionEnzyme> enzymesForPosition = grouped.get(cutPositions);
            if(enzymesForPosition == null) {
                grouped.put(cutPositions, enzymesForPosition = new ArrayList<RestrictionEnzyme>());
            }
            enzymesForPosition.add(enzyme);
        }

        return grouped;
    }

    public static List<CutRange> findPatternMatches(RestrictionPattern pattern,
                                                          CharSequence sequence,
                                                          boolean circular,
                                                          IntRange matchRange) {
        // check if it's even possible to satisfy the matchRange.
        if (pattern.getMinimumLength() > sequence.length()) {
            return Collections.emptyList();
        }

        MatchIterator m = new PatternMatchIterator(pattern, sequence, circular);

        int matchCount = 0;
        List<CutRange> matches = new LinkedList<CutRange>();
        // Reads at most max+1 matches, which is enough to tell that the maximum is exceeded
        // without scanning the whole sequence.
        while(matchCount <= matchRange.getMax() && m.hasNext()) {
            matches.add(m.nextMatch());
            matchCount++;
        }
        // For a range of 1..2, three matches give a count of 3, and zero matches fail the minimum;
        // both cases return an empty list.
        if(matchCount < matchRange.getMin() || matchCount > matchRange.getMax()) {
            // Does not meet min number of matches or exceeds max number of matches
            matches = Collections.emptyList();
        }
        return matches;
    }
}
