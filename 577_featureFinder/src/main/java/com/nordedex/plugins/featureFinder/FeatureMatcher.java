/*
 * Finds places where an ordered list of query sequences all match, in order, against the sequence
 * held by a SequenceSearcher. collectHits searches each query in turn and tags every hit with the
 * query's position in the list; when hit starts step backwards it may store a shift on later hits
 * so that they sort after earlier ones. findMatches then calls selectMatches for forward hits and
 * again for reverse hits. selectMatches sorts hits by their shifted position and calls buildGroup
 * from successive positions to chain hits with query indices 0, 1, 2 and so on. Each complete
 * chain becomes a MatchGroup with combined intervals and summed stats.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.d.d;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

class FeatureMatcher {
    static class MatchGroup extends FeatureMatchResult {
        /**
         * The chain's final match, used by selectMatches to resume scanning just after the group.
         */
        private final Match last;

        MatchGroup(List<SequenceAnnotationInterval> matches, FeatureMatchResult.MatchStats stats, @Nullable d reference, int frame, Match last) {
            super(matches, stats, reference, frame);
            this.last = last;
        }

        /**
         * Concatenates intervals in chain order and sums scores and counts; a reference is kept
         * only for a one-match group. The list must not be empty, since the frame is read from its
         * first element.
         */
        static MatchGroup merge(List<? extends Match> matches) {
            int count = 0;
            double score = 0;
            List<SequenceAnnotationInterval> combinedAnnotations = new ArrayList<SequenceAnnotationInterval>();
            for (Match match : matches) {
                FeatureMatchResult result = match.getAnnotation();
                combinedAnnotations.addAll(result.getMatches());
                MatchStats stats = result.getStats();
                score += stats.getScore();
                count += stats.getCount();
            }
            return new MatchGroup(combinedAnnotations, new FeatureMatchResult.MatchStats(score, count),
                    matches.size() == 1 ? matches.get(0).getAnnotation().getReference() : null, matches.get(0).getAnnotation().getFrame(),
                    matches.get(matches.size() - 1));
        }
    }

    List<FeatureMatchResult> findMatches(SequenceSearcher searcher, List<CharSequence> sequences, Cancelable cancelable) throws DocumentOperationException {
        List<Match> rawMatches = collectHits(searcher, sequences, cancelable);
        List<FeatureMatchResult> result = new ArrayList<FeatureMatchResult>();
        // Forward groups are listed before reverse groups.
        result.addAll(selectMatches(rawMatches, false, sequences.size()));
        result.addAll(selectMatches(rawMatches, true, sequences.size()));
        return result;
    }

    private List<Match> collectHits(SequenceSearcher searcher, List<CharSequence> sequences, Cancelable cancelable) throws DocumentOperationException {
        List<Match> result = new ArrayList<Match>();
        // Backward-step detection runs only when this length is positive, and the length is also
        // the shift amount.
        final int sequenceLength = searcher.getSequenceLength();

        boolean correctShift = false;
        int indexToStartCorrection = -1;
        int previousHitStart = -1;
        int firstStart = -1;
        boolean shiftDecided = false;
        Boolean previousDirectionReverse = null;
        for (int currentSequenceIndex = 0; currentSequenceIndex < sequences.size(); currentSequenceIndex++) {
            // State such as previousHitStart carries across query boundaries, so hits are compared
            // in the order they are found over all queries.
            for (SequenceSearcher.SearchHit hit : searcher.search(sequences.get(currentSequenceIndex), cancelable)) {
                result.add(new Match(hit, currentSequenceIndex));
                int thisHitStart = hit.getInterval().getFrom();

                boolean detectStartIssue = sequenceLength > 0;
                if (detectStartIssue) {
                    // The first hit fixes the reference start and strand for the whole run.
                    if (firstStart == -1) {
                        firstStart = thisHitStart;
                        previousDirectionReverse = hit.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    if(previousDirectionReverse != null) {
                        boolean isDirectionReverse = hit.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                        // Once set to null, previousDirectionReverse stays null, because it is
                        // only reassigned while firstStart is -1.
                        if (!previousDirectionReverse.equals(isDirectionReverse)) {
                            // Can't detect wrapping around start if started on one strand and then moved to the other.
                            previousDirectionReverse = null;
                        } else if (previousDirectionReverse && thisHitStart > previousHitStart && previousHitStart > 0 ||
                                !previousDirectionReverse && thisHitStart < previousHitStart) {
                            // A backward step is a forward hit starting before the previous one,
                            // or a reverse hit starting after a positive previous start.
                            if (!shiftDecided) {
                                // A hit going in the wrong direction has been detected - we need to decide whether this is caused by
                                // matching sequence that wrapped around the gap near the origin or just a circular origin in a random location
                                if (previousDirectionReverse && thisHitStart >= firstStart || !previousDirectionReverse && thisHitStart <= firstStart) {
                                    // Read sequence in the wrong direction (eg. /--- then going back to -/-- with proper correct reads in between)
                                    shiftDecided = true;
                                    // Example: forward starts 500, 900, then 100 with firstStart
                                    // 500; since 100 <= 500, this hit and every later one get
                                    // shifted by the sequence length.
                                    correctShift = true;
                                    indexToStartCorrection = result.size() - 1;
                                } else if (indexToStartCorrection == -1) {
                                    //found a hit that is after our first if REVERSE (and visa versa if forward) AND we haven't seen or haven't got one that is before yet.
                                    //then we are reading around sequence start.
                                    shiftDecided = true;
                                    // Example: starts 500, 900, then 700; 700 lies after the first
                                    // start and no correction index exists, so the decision is to
                                    // shift nothing.
                                    correctShift = false;
                                }
                            } else {
                                // We just want to ensure that we discover a mistake the first time it appears so we don't "double shift" if
                                // there is another mistake later on.
                                shiftDecided = true;
                                // A second backward step after a decision clears correctShift, so
                                // no hits are shifted at all.
                                correctShift = false;
                            }
                        }
                    }
                }
                previousHitStart = thisHitStart;
            }
        }
        if (correctShift) {
            for (int i = indexToStartCorrection; i < result.size(); i++) {
                // applyShift replaces each stored shift, so shifted hits differ from the rest by
                // exactly one sequence length.
                result.get(i).applyShift(sequenceLength);
            }
        }
        return result;
    }

    /**
     * Works on a sorted copy, reversed for reverse-strand groups so those chains are built in
     * descending order. A failed start advances one position, a group jumps just past its last
     * match, and the loop ends once fewer than sequenceCount hits remain ahead.
     */
    List<FeatureMatchResult> selectMatches(List<? extends Match> hits, boolean reverse, int sequenceCount) {
        if (hits.isEmpty()) {
            return Collections.emptyList();
        }
        List<Match> sorted = new ArrayList<Match>(hits);
        Collections.sort(sorted);
        if (reverse) {
            Collections.reverse(sorted);
        }
        List<FeatureMatchResult> result = new ArrayList<FeatureMatchResult>();
        int position = 0;
        MatchGroup match;
        do {
            match = buildGroup(position, sorted, reverse, sequenceCount);
            if (match != null) {
                result.add(match);
            }
            if (match == null) {
                position++;
            } else {
                position = sorted.indexOf(match.last) + 1;
            }
        } while (position <= (sorted.size() - sequenceCount));
        return result;
    }

    /**
     * A chain must begin with a hit for query 0 on the requested strand. Later hits qualify when
     * on the same strand, not containing or contained by the chain's last hit, and whose index is
     * the next one needed (appended) or repeats the last one with a higher score (replacing it).
     */
    private MatchGroup buildGroup(int start, List<? extends Match> hits, boolean reverse, int sequenceCount) {
        List<Match> result = new ArrayList<Match>();
        if (hits.get(start).getIndex() != 0 || hits.get(start).getAnnotation().isReverse() != reverse) {
            return null;
        }
        result.add(hits.get(start));
        if (sequenceCount > 1) {
            for (int i = start + 1; i < hits.size(); i++) {
                Match hit = hits.get(i);
                int index = result.size();
                if (hit.getAnnotation().isReverse() == reverse &&
                        hit.getIndex() <= (index) &&
                        hit.getIndex() >= (index) - 1 &&
                        !overlaps(result.get(result.size() - 1), hit)) {
                    // Example with three queries: hits with indices 0, 1 (score 5), 1 (score 8), 2
                    // give the chain 0, 1 (score 8), 2.
                    if (hit.getIndex() == index) {
                        result.add(hit);
                    }
                    // it could still be valid up to this index
                    else if (hit.getIndex() == index - 1 && hit.getAnnotation().getScore() > result.get(index - 1).getAnnotation().getScore()) {
                        result.set(result.size() - 1, hit);
                    }
                } else if (result.size() == sequenceCount) { // we have all the hits but we're no longer considering then - FINISH
                    break;
                }
            }
        }
        if (result.size() == sequenceCount) {
            return MatchGroup.merge(result);
        }
        return null;
    }

    /**
     * Only containment counts, so partly overlapping intervals can still be chained.
     */
    private static boolean overlaps(Match hit, Match currentHit) {
        // true when one interval contains the other
        SequenceAnnotationInterval a = hit.getAnnotation().getInterval();
        SequenceAnnotationInterval b = currentHit.getAnnotation().getInterval();
        return (a.contains(b)) || (b.contains(a));
    }

    /**
     * Orders matches by a copy of the hit moved by the stored shift, while getAnnotation always
     * returns the unshifted hit.
     */
    static class Match implements Comparable {
        private final SequenceSearcher.SearchHit annotation;
        private final int index;
        /**
         * Mutable, and set again by collectHits after construction, so ordering depends on when
         * sorting happens.
         */
        private int shift;

        Match(SequenceSearcher.SearchHit annotation, int index) {
            this(annotation, index, 0);
        }

        Match(SequenceSearcher.SearchHit annotation, int index, int shift) {
            this.annotation = annotation;
            this.index = index;
            applyShift(shift);
        }

        /**
         * Replaces any earlier shift instead of adding to it.
         */
        void applyShift(int shift) {
            // reverse hits are shifted the other way
            this.shift = annotation.isReverse() ? -shift : shift;
        }

        public int compareHits(Match o) {
            return shiftedAnnotation().compareTo(o.shiftedAnnotation());
        }

        private SequenceSearcher.SearchHit shiftedAnnotation() {
            if (shift == 0) {
                return annotation;
            }
            SequenceAnnotationInterval interval = annotation.getInterval();
            // The copy keeps the original stats, frame and score and is built only for comparison.
            return new SequenceSearcher.SearchHit(new SequenceAnnotationInterval(
                    interval.getMinimumIndex() + shift, interval.getMaximumIndex() + shift, interval.getDirection()),
                    annotation.getStats(), annotation.getFrame(), annotation.getScore());
        }

        SequenceSearcher.SearchHit getAnnotation() {
            return annotation;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public int compareTo(Object o) {
            return compareHits((Match) o);
        }
    }
}
