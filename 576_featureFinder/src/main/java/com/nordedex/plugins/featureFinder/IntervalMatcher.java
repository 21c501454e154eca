/*
 * Finds runs of hits in a target sequence that match a list of query pieces in order, and merges
 * each run into one annotation hit. collectCandidates gathers every hit for each piece and tags it
 * with that piece's position in the list. On circular targets, it shifts the hits that lie past
 * the origin so that sorting by start follows the wrap. selectGroups sorts these candidates once
 * forward and once reversed, buildGroup picks one hit per piece along that order, and
 * MergedGroup.merge combines the hits it picks.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("RedundantIfStatement")
class IntervalMatcher {
    /**
     * Pairs a hit with the list position of the query piece it came from. The offset affects only
     * sorting, and getInterval still returns the unshifted hit.
     */
    static class Candidate implements Comparable {
        private final BlastSearcher.BlastHit interval;
        private final int index;
        private int offset;

        /**
         * Creates a new Candidate for the given interval and index
         */
        Candidate(BlastSearcher.BlastHit interval, int index) {
            this(interval, index, 0);
        }

        Candidate(BlastSearcher.BlastHit interval, int index, int offset) {
            this.interval = interval;
            this.index = index;
            applyOffset(offset);
        }

        /**
         * The offset is negated for reversed hits, so a shifted reversed hit moves down by the
         * circular length instead of up.
         */
        void applyOffset(int offset) {
            this.offset = interval.isReversed() ? -offset : offset;
        }

        public int compareByPosition(Candidate other) {
            BlastSearcher.BlastHit leftInterval = shiftedInterval();
            BlastSearcher.BlastHit rightInterval = other.shiftedInterval();

            return leftInterval.compareStart(rightInterval);
        }

        /**
         * The copy moves minimum and maximum by the same amount and keeps direction, score, frame
         * and identity.
         */
        private BlastSearcher.BlastHit shiftedInterval() {
            if (offset == 0) {
                return interval;
            } else {
                SequenceAnnotationInterval intervalFromDoc = interval.getInterval();
                return new BlastSearcher.BlastHit(new SequenceAnnotationInterval(intervalFromDoc.getMinimumIndex() + offset, intervalFromDoc.getMaximumIndex() + offset, intervalFromDoc.getDirection()), interval.getScore(), interval.getFrame(), interval.getIdentity());
            }
        }

        BlastSearcher.BlastHit getInterval() {
            return interval;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public int compareTo(Object o) {
            return compareByPosition((Candidate) o);
        }


    }

    static class MergedGroup extends AnnotationHit {
        private final Candidate lastCandidate;

        MergedGroup(List<SequenceAnnotationInterval> intervals, Score matchScores, @Nullable com.nordedex.geneious.common.alignment.PairwiseAlignment alignment, int frame, Candidate lastCandidate) {
            super(intervals, matchScores, alignment, frame);
            this.lastCandidate = lastCandidate;
        }

        /**
         * Expects a non-empty list in piece order. Intervals are concatenated, and score totals
         * and counts are summed across all hits. An alignment is kept only for a one-hit group,
         * and the frame comes from the first hit. The last candidate is stored so selectGroups can
         * resume after it.
         */
        static MergedGroup merge(List<? extends Candidate> candidates) {
            double totalScore = 0;
            int totalScoreCount = 0;
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (Candidate candidate : candidates) {
                AnnotationHit merged = candidate.getInterval();
                intervals.addAll(merged.getIntervals());

                Score score = merged.getScore();
                totalScore += score.getTotal();
                totalScoreCount += score.getCount();
            }
            Score score = new Score(totalScore, totalScoreCount);
            return new MergedGroup(intervals, score,
                    (candidates.size() == 1 ? candidates.get(0).getInterval().getAlignment() : null),
                    candidates.get(0).getInterval().getFrame(),
                    candidates.get(candidates.size()-1)
            );
        }
    }


    /**
     * Forward and reversed groups are chosen separately from the same candidates, and forward
     * results come first.
     */
    List<AnnotationHit> findMatches(final BlastSearcher matcher, List<CharSequence> intervals) throws DocumentOperationException {
        List<Candidate> candidates = collectCandidates(matcher, intervals);

        List<AnnotationHit> found = new ArrayList<AnnotationHit>();
        found.addAll(selectGroups(candidates, false, intervals.size()));
        found.addAll(selectGroups(candidates, true, intervals.size()));

        return found;
    }

    /**
     * A wrap is a step back between consecutive hits: a falling start for forward hits, or a
     * rising start for reversed ones. For example, on a circular length of 100 with forward starts
     * 80, 95, 5, the hit at 5 and every hit after it get offset 100 and sort as if at 105.
     */
    private List<Candidate> collectCandidates(BlastSearcher matcher, List<CharSequence> intervals) throws DocumentOperationException {
        List<Candidate> candidates = new ArrayList<Candidate>();
        int circularLength = matcher.getCircularLength();
        int firstFrom = -1;
        boolean wrapPointFound = false;
        boolean offsetLowerCoords = false;
        int wrapAt = -1;
        Boolean firstReversed = null;
        int previousFrom = -1;
        for (int i = 0; i < intervals.size(); i++) {
            List<BlastSearcher.BlastHit> found = matcher.findMatches(intervals.get(i));
            for (BlastSearcher.BlastHit match : found) {
                candidates.add(new Candidate(match, i));
                int from = match.getInterval().getFrom();

                // on circular sequences, find where the matches wrap past the origin so later ones can be shifted
                if (circularLength > 0) {
                    if (firstFrom == -1) {
                        firstFrom = from;
                        firstReversed = match.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    if (firstReversed != null) {
                        boolean reversed = match.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                        if (!firstReversed.equals(reversed)) {
                            firstReversed = null;   // if coords are reversed mid-way we can't look for wraps
                        } else if (
                                (firstReversed && from > previousFrom && previousFrom > 0) ||
                                (!firstReversed && from < previousFrom)
                        ) {
                            if (!wrapPointFound && (!firstReversed || from >= firstFrom) && (firstReversed || from <= firstFrom)) {
                                wrapPointFound = true;
                                offsetLowerCoords = true;
                                wrapAt = candidates.size() - 1;
                            } else {
                                // A second step back, or a first one landing beyond the first
                                // hit's start, cannot be one wrap, so no hit is shifted.
                                wrapPointFound = true;
                                offsetLowerCoords = false;
                            }
                        }
                    }
                }

                // Updated for every hit, so steps are measured across piece boundaries too.
                previousFrom = from;
            }
        }
        // Applied after the scan because wrapAt is final only once all hits are seen.
        if (offsetLowerCoords) {
            for (int i = wrapAt; i < candidates.size(); i++) {
                candidates.get(i).applyOffset(circularLength);
            }
        }
        return candidates;
    }

    List<AnnotationHit> selectGroups(List<? extends Candidate> candidates, boolean reverse, int numberOfIntervals) {
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<Candidate> sorted = new ArrayList<Candidate>(candidates);
        Collections.sort(sorted);
        if (reverse) {
            Collections.reverse(sorted);
        }
        List<AnnotationHit> result = new ArrayList<AnnotationHit>();
        for (int i = 0; ;) {
            MergedGroup group = buildGroup(i, sorted, reverse, numberOfIntervals);
            if (group != null) {
                result.add(group);
            }
            // After a group, scanning resumes past its last candidate so its hits aren't reused.
            // The loop ends when fewer than numberOfIntervals candidates remain, so 5 sorted
            // candidates and 3 pieces try starts 0 to 2.
            i = group == null ? i + 1 : sorted.indexOf(group.lastCandidate) + 1;
            if (i > sorted.size() - numberOfIntervals) {
                break;
            }
        }
        return result;
    }

    /**
     * A group must start at a first-piece hit in the wanted direction. A later hit for the next
     * piece is appended, and one for the same piece as the last replaces it if its identity is
     * higher. Other hits are skipped, and once the group is full the first skipped hit ends the
     * scan. With sorted piece indexes 0, 1, 1, 2 and three pieces, the group is 0, the better 1,
     * then 2.
     */
    private MergedGroup buildGroup(int startAt, List<? extends Candidate> sorted, boolean reverse, int numberOfIntervals) {
        List<Candidate> group = new ArrayList<Candidate>();
        if (sorted.get(startAt).getIndex() != 0 || sorted.get(startAt).getInterval().isReversed() != reverse) {
            return null;
        }
        group.add(sorted.get(startAt));
        if (numberOfIntervals > 1) {
            for (int j = startAt + 1; j < sorted.size(); j++) { // skip the first as we've already got it in the group
                Candidate next = sorted.get(j);
                int targetIndex = group.size();
                if (next.getInterval().isReversed() != reverse || next.getIndex() > targetIndex || next.getIndex() < targetIndex - 1 || overlaps(group.get(group.size() - 1), next)) {
                    if (group.size() == numberOfIntervals) {
                        break;
                    } else {
                        continue;
                    }
                }
                if (next.getIndex() == targetIndex) {
                    group.add(next);
                } else if (next.getIndex() == targetIndex - 1) {
                    if (next.getInterval().getIdentity() > group.get(targetIndex - 1).getInterval().getIdentity()) {
                        group.set(group.size() - 1, next);
                    }
                }
            }
        }
        // Null unless every piece got a hit.
        return group.size() == numberOfIntervals ? MergedGroup.merge(group) : null;
    }

    /**
     * Only containment counts, so partly overlapping intervals can still be chained.
     */
    private static boolean overlaps(Candidate last, Candidate next) {
        SequenceAnnotationInterval prevInterval = last.getInterval().getInterval();
        SequenceAnnotationInterval nextInterval = next.getInterval().getInterval();
        if (prevInterval.contains(nextInterval) || nextInterval.contains(prevInterval)) {
            return true;
        }
        return false;
    }
}
