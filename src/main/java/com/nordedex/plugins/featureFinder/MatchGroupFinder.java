package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class finds groups from matches from a series of queries.
 */
class MatchGroupFinder {

    /**
     * A complete group with one hit per feature block; last is the final hit, used to resume the
     * scan after it.
     */
    static class MatchGroup extends ScoredIntervals {
        private final CandidateMatch last;

        MatchGroup(List<SequenceAnnotationInterval> intervals, Score score, int size, CandidateMatch last) {
            super(intervals, score, size);
            this.last = last;
        }

        /**
         * Scores and totals are summed over all hits, so the group percentage weights each hit by
         * its length; size comes from the first hit.
         */
        static MatchGroup combine(List<? extends CandidateMatch> input) {
            double totalScore = 0;
            int totalTotal = 0;

            List<SequenceAnnotationInterval> combinedIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(CandidateMatch candidateMatch : input) {
                ScoredIntervals scoredIntervals = candidateMatch.getMatch();
                combinedIntervals.addAll(scoredIntervals.getIntervals());
                Score score = scoredIntervals.getScore();
                totalScore += score.getValue();
                totalTotal += score.getTotal();
            }
            return new MatchGroup(combinedIntervals, new Score(totalScore, totalTotal),
                    input.get(0).getMatch().getSize(), input.get(input.size() - 1));
        }
    }

    /** This class wraps a {@link BlastHitFinder.BlastHit}.
     * It holds a little extra information we need for finding and reporting matches.
     */
    static class CandidateMatch implements Comparable {
        /** the hit that we have found */
        private final BlastHitFinder.BlastHit match;
        /** the index within the feature sequence that the hit matched */
        private final int index;
        /** The amount we have frameshifted this hit relative to the original sequence */
        private int shift;

        /**
         * @param match - the hit that we have found
         * @param index - the index within the feature sequence that the hit matched
         */
        CandidateMatch(BlastHitFinder.BlastHit match, int index) {
            this(match, index, 0);
        }

        CandidateMatch(BlastHitFinder.BlastHit match, int index, int shift) {
            this.match = match;
            this.index = index;
            setShift(shift);
        }

        void setShift(int shift) {
            // A reverse hit moves the other way, so its shift is negated.
            this.shift = match.isReverse() ? -shift : shift;
        }

        /**
         * Orders by start after applying the shift, so shifted hits sort where they would sit
         * without the frameshift.
         */
        public int compareMatch(CandidateMatch  other) {
            // We need to compare hit from correctly shifted, so try to correct for this here.
            return shiftedMatch().compareByStart(other.shiftedMatch());
        }

        private BlastHitFinder.BlastHit shiftedMatch() {
            if(shift == 0) {
                return match;
            }
            SequenceAnnotationInterval oldInterval = match.getInterval();
            return new BlastHitFinder.BlastHit(new SequenceAnnotationInterval(oldInterval.getMinimumIndex() + shift,
                    oldInterval.getMaximumIndex() + shift, oldInterval.getDirection()),
                    match.getScore(), match.getSize(), match.getScore2());
        }

        BlastHitFinder.BlastHit getMatch() {
            return match;
        }

        public int getIndex() {
            return index;
        }

        public int compareTo(Object other) {
            return compareMatch((CandidateMatch)other);
        }

    }

    /**
     * Forward groups come before reverse groups in the result.
     */
    List<ScoredIntervals> findMatches(BlastHitFinder hitFinder, List<CharSequence> sequences) throws DocumentOperationException {
        List<CandidateMatch> matches = collectHits(hitFinder, sequences);
        List<ScoredIntervals> results = new ArrayList<ScoredIntervals>();
        results.addAll(selectGroups(matches, false, sequences.size()));
        results.addAll(selectGroups(matches, true, sequences.size()));
        return results;
    }

    /**
     * Searches for each of the <code>sequences</code> in the search sequence.
     *
     * @param hitFinder - the score option in this object is used to determine whether we should frameshift the hits
     * @param sequences - the sequence blocks of the feature to search for
     * @return the found hits (which may have been frameshifted) and their indices within the feature
     * @throws DocumentOperationException if there is an error performing the search
     */
    private List<CandidateMatch> collectHits(BlastHitFinder hitFinder, List<CharSequence> sequences) throws DocumentOperationException {
        List<CandidateMatch> matches = new ArrayList<CandidateMatch>();
        // The score setting doubles as the shift amount; zero or less turns shift detection off.
        int gapSize = hitFinder.getScore();
        boolean shift = false;
        int shiftStartIndex = -1;
        int previous = -1;
        int previousStart = -1;
        boolean done = false;
        Boolean previousReverse = null;
        for(int index = 0; index < sequences.size(); index++) {
            CharSequence sequence = sequences.get(index);
            // Tracks hit starts in search order to find the first point where they run backwards
            // for their strand.
            for(BlastHitFinder.BlastHit hit : hitFinder.findHits(sequence)) {
                matches.add(new CandidateMatch(hit, index));
                int start = hit.getInterval().getFrom();
                if(gapSize > 0) {
                    if(previousStart == -1) {
                        previousStart = start;
                        previousReverse = hit.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    if(previousReverse != null) {
                        boolean reverse = hit.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                        // A change of strand between hits abandons shift detection for the rest of
                        // the search.
                        if(!previousReverse.equals(reverse)) {
                            previousReverse = null;
                        } else if((previousReverse && start > previous && previous > 0) || (!previousReverse && start < previous)) {
                            // Only the first backward step counts, and only when it does not pass
                            // the very first hit's start; any later one cancels the shift.
                            if(!done && (!previousReverse || start >= previousStart) && (previousReverse || start <= previousStart)) {
                                done = true;
                                shift = true;
                                // Every hit from this one onward is shifted by gapSize.
                                shiftStartIndex = matches.size() - 1;
                            } else {
                                done = true;
                                shift = false;
                            }
                        }
                    }
                }
                previous = start;
            }
        }
        if(shift) {
            for(int i = shiftStartIndex; i < matches.size(); i++) {
                CandidateMatch match = matches.get(i);
                match.setShift(gapSize);
            }
        }
        return matches;
    }

    /**
     * For a series of queries that are hits for <code>sequences.size()</code> sequences, finds ordered groups in
     * <code>matches</code> which have
     * <ul>
     * <li>a hit from each of the queries.</li>
     * <li>a non-overlap with the other hits in the group</li>
     * <li>hits in the same direction</li>
     * <li>hits in a specified order</li>
     * <p/>
     * If more than one hit is available for a query, the one with the higher alignment score is chosen.
     * </ul>
     *
     * @param matches - the found hits in the query search sequence
     * @param reverse - whether to look for groups of hits in the reverse direction
     * @param size - the number of queries
     * @return the groups found
     */
    List<ScoredIntervals> selectGroups(List<? extends CandidateMatch> matches, boolean reverse, int size) {
        if(matches.isEmpty()) {
            return Collections.emptyList();
        }
        List<CandidateMatch> ordered = new ArrayList<CandidateMatch>(matches);
        // Sorted by shifted start; the reverse pass walks the same order backwards.
        Collections.sort(ordered);
        if(reverse) {
            Collections.reverse(ordered);
        }
        List<ScoredIntervals> results = new ArrayList<ScoredIntervals>();
        int start = 0;
        MatchGroup group;
        do {
            group = buildGroup(start, ordered, reverse, size);
            if (group != null) {
                results.add(group);
                // Continues after the group's last hit, so groups never share hits.
                start = ordered.indexOf(group.last) + 1;
            } else {
                start++;
            }
        } while ((start <= ordered.size() - size));
        return results;
    }

    /**
     * Builds a group of matches, one from each of the <code>size</code> queries.
     *
     * @param start - the index in <code>matches</code> of the first hit in the group
     * @param matches - the found hits in the query search sequence
     * @param reverse - whether to look for groups of hits in the reverse direction
     * @param size - the number of queries
     * @return the group, or null if no complete group starts at <code>start</code>
     */
    private MatchGroup buildGroup(int start, List<? extends CandidateMatch> matches, boolean reverse, int size) {
        List<CandidateMatch> group = new ArrayList<CandidateMatch>();
        // A group must start with a hit for the first block on the requested strand.
        if(matches.get(start).getIndex() != 0 || matches.get(start).getMatch().isReverse() != reverse) {
            return null;
        }
        group.add(matches.get(start));
        if(size > 1) {
            for (int index = start + 1; index < matches.size(); index++) {
                CandidateMatch candidateMatch = matches.get(index);
                int groupSize = group.size();
                // Accepts the next block's hit, or a better-scoring replacement for the current
                // last block, provided it does not nest inside the previous hit.
                if(candidateMatch.getMatch().isReverse() == reverse && candidateMatch.getIndex() <= (groupSize) &&
                        candidateMatch.getIndex() >= (groupSize - 1) && !overlaps(group.get(group.size() - 1), candidateMatch))
                {
                    if(candidateMatch.getIndex() == groupSize) {
                        group.add(candidateMatch);
                    } else if(candidateMatch.getIndex() == groupSize - 1 && candidateMatch.getMatch().getScore2() >
                                                group.get(groupSize - 1).getMatch().getScore2()) {
                        group.set(group.size() - 1, candidateMatch);
                    }
                } else if(group.size() == size) {
                    break;
                }
            }
        }
        if(group.size() == size) {
            return MatchGroup.combine(group);
        }
        return null;
    }

    /**
     * Only containment counts; partly overlapping hits are allowed together.
     */
    private static boolean overlaps(CandidateMatch c1, CandidateMatch c2) {
        SequenceAnnotationInterval interval1 = c1.getMatch().getInterval();
        SequenceAnnotationInterval interval2 = c2.getMatch().getInterval();
        return interval1.contains(interval2) || interval2.contains(interval1);
    }
}
