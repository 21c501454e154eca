/*
 * Locates restriction sites in a sequence string. Enzymes are grouped by equal cut-position lists,
 * and each group is searched once with its first enzyme's pattern. Matches are then kept if their
 * count fits the range and, unless the flag is set, if they stay clear of the sequence ends.
 * extendInterval widens a match by how far its cuts reach past the site, and isNearEnd tests that
 * widened interval against the end margins. A set merges equal matches from different groups, so
 * the result order is unspecified.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.SitePattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.options.CountRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchFinder {
    public static List<RestrictionMatch> findMatches(List<Enzyme> enzymes,
                                                            CharSequence sequenceString,
                                                            boolean extendInterval,
                                                            CountRange matches,
                                                            int[] extension) {
        // Find all of the matches.
        Map<List<CutPosition>, List<Enzyme>> grouped = groupByCutPositions(enzymes);
        Set<RestrictionMatch> matchSet = new HashSet<RestrictionMatch>();

        for (Map.Entry<List<CutPosition>, List<Enzyme>> entry : grouped.entrySet()) {
            // The outer extendInterval flag is passed on as matchCircular, and the count range is
            // checked separately for each group.
            List<RestrictionMatch> matchList = findMatches(entry.getValue().get(0).getPattern(),
                    sequenceString,
                    extendInterval,
                    matches);

            for (RestrictionMatch match : matchList) {
                List<CutPosition> cutPositions = entry.getKey();

                if (extendInterval || !isNearEnd(extendInterval(match, cutPositions),
                        sequenceString.length(),
                        extension)) {
                    matchSet.add(match);
                }
            }
        }

        return new ArrayList<RestrictionMatch>(matchSet);
    }

    public static boolean isNearEnd(SequenceAnnotationInterval interval,
                                           int sequenceLength,
                                           int[] extension) {
        // Indexes are 1-based and extension holds the {left, right} margins. With {3, 3} on a
        // length of 100, a minimum of 3 or a maximum of 98 counts as near.
        if (interval.getMinimumIndex() <= extension[0]) {
            return true;
        }

        if (interval.getMaximumIndex() > sequenceLength - extension[1]) {
            return true;
        }

        return false;
    }

    public static SequenceAnnotationInterval extendInterval(RestrictionMatch match,
                                                                   List<CutPosition> cutPositions) {
        SequenceAnnotationInterval heuristicIntervalMatch = match.toAnnotationInterval();
        int leftExtension = 0;
        int rightExtension = 0;

        for (CutPosition cutPosition : cutPositions) {
            // The left reach is how far the most negative cut offset lies before the site, and the
            // right reach is the largest offset. Both start at 0, so offsets inside the site add
            // nothing.
            leftExtension = Math.max(leftExtension, -Math.min(cutPosition.second, cutPosition.first));
            rightExtension = Math.max(rightExtension, Math.max(cutPosition.second, cutPosition.first));
        }

        int rightOverhang = Math.max(0, rightExtension - heuristicIntervalMatch.getLength());
        // Only the part of the right reach beyond the site length extends the interval, and a
        // reverse match swaps the two sides. For a 6-base site with cut (-3, 8), a forward match
        // at 11..16 becomes 8..18, and a reverse match becomes 9..19.
        int startExtension = heuristicIntervalMatch.getMinimumIndex() - (match.direction() == MatchDirection.forward ? leftExtension : rightOverhang);
        int endExtension = heuristicIntervalMatch.getMaximumIndex() + (match.direction() == MatchDirection.forward ? rightOverhang : leftExtension);

        return new SequenceAnnotationInterval(startExtension, endExtension);
    }

    private static Map<List<CutPosition>, List<Enzyme>> groupByCutPositions(List<Enzyme> enzymes) {
        Map<List<CutPosition>, List<Enzyme>> grouped =
                new HashMap<List<CutPosition>, List<Enzyme>>();

        for (Enzyme enzyme : enzymes) {
            List<CutPosition> cutPositions = enzyme.getCutPositions();
            List<Enzyme> set = grouped.get(cutPositions);

            if (set == null) {
                set = new ArrayList<Enzyme>();
                grouped.put(cutPositions, set);
            }

            set.add(enzyme);
        }

        return grouped;
    }

    public static List<RestrictionMatch> findMatches(SitePattern enzyme, CharSequence sequence, boolean matchCircular, CountRange matches) {
        if (enzyme.length() > sequence.length()) {
            return Collections.emptyList();
        }

        MatchIterator siteMatches = new SiteMatchIterator(enzyme, sequence, matchCircular);
        List<RestrictionMatch> matchList = new LinkedList<RestrictionMatch>();
        int count = 0;

        // Collecting up to maximum plus one lets an excess show. With range 1..2 and three hits,
        // the loop stops at count 3 and the result becomes empty.
        while (count <= matches.getMaximum() && siteMatches.hasNext()) {
            matchList.add(siteMatches.nextMatch());
            ++count;
        }

        if (count < matches.getMinimum() || count > matches.getMaximum()) {
            // The replacement is the immutable Collections.emptyList, so callers must not modify
            // the result.
            matchList = Collections.emptyList();
        }

        return matchList;
    }
}
