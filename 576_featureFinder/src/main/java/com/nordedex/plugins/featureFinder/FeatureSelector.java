/*
 * Finds runs of search hits that match an ordered list of feature patterns one after another, and
 * merges each run into one feature. Each hit is tagged with the position of its pattern. The hits
 * are sorted by start and scanned once per strand. A run starts at a hit of the first pattern and
 * grows with hits of the next pattern; a finished run becomes a single feature with all its
 * intervals and summed counts, and the scan resumes just after the run's last hit.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FeatureSelector {
    static class MergedFeature extends Feature {
        /**
         * The last match of the run; selectMatches finds its sorted position to know where to
         * resume.
         */
        private final RankedMatch match;

        MergedFeature(List<SequenceAnnotationInterval> intervals, FeatureCounts counts, int sequenceLength, RankedMatch match) {
            super(intervals, counts, sequenceLength);
            this.match = match;
        }

        static MergedFeature merge(List<? extends RankedMatch> matches) {
            int forwardCount = 0;
            int reverseCount = 0;

            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (RankedMatch match : matches) {
                Feature feature = match.getHit();
                intervals.addAll(feature.getIntervals());

                FeatureCounts addCounts = feature.getCounts();
                forwardCount += addCounts.getForward();
                reverseCount += addCounts.getReverse();

            }
            // Takes the sequence length from the first hit. An empty list would throw here, but
            // buildFeature only calls this with featureCount matches.
            return new MergedFeature(intervals, new FeatureCounts(forwardCount, reverseCount), matches.get(0).getHit().getSequenceLength(), matches.get(matches.size()-1));
        }
    }

    List<Feature> select(SequenceSearcher searcher, List<CharSequence> features) throws DocumentOperationException {
        List<RankedMatch> matches = collectMatches(searcher, features);
        List<Feature> selected = new ArrayList<Feature>();
        // Forward-strand features come first in the result, then reverse-strand ones.
        selected.addAll(selectMatches(matches, false, features.size()));
        selected.addAll(selectMatches(matches, true, features.size()));
        return selected;
    }

    private List<RankedMatch> collectMatches(SequenceSearcher searcher, List<CharSequence> features) throws DocumentOperationException {
        List<RankedMatch> matches = new ArrayList<RankedMatch>();
        for (int i = 0; i < features.size(); i++) {
            CharSequence feature = features.get(i);
            List<SequenceSearcher.SearchHit> hits = searcher.findMatches(feature);
            for (SequenceSearcher.SearchHit hit : hits) {
                // i is the pattern's position in the list, which buildFeature treats as the
                // required order within a run.
                matches.add(new RankedMatch(hit, i));
            }
        }
        return matches;
    }

    /*
     * collects nearest matches in one direction
     */
    List<Feature> selectMatches(List<? extends RankedMatch> matches, boolean reverseSearchMatches, int featureCount) {
        if (matches.isEmpty()) return Collections.emptyList();

        List<RankedMatch> sorted = new ArrayList<RankedMatch>(matches);
        Collections.sort(sorted);
        if (reverseSearchMatches) {
            // For the reverse strand the order is flipped, so runs are read from the far end of
            // the sequence.
            Collections.reverse(sorted);
        }

        List<Feature> features = new ArrayList<Feature>();

        int startIndex = 0;

        do {
            MergedFeature feature = buildFeature(startIndex, sorted, reverseSearchMatches, featureCount);
            if (feature != null) {
                features.add(feature);
            }
            // A failed start moves on by one; a built feature skips past every hit it used. With
            // 10 hits and featureCount 3, a run ending at sorted position 5 resumes at 6, and the
            // loop stops once fewer than featureCount hits remain from startIndex.
            startIndex = feature == null ? startIndex + 1 : sorted.indexOf(feature.match) + 1;
        } while (startIndex <= (sorted.size() - featureCount));

        return features;
    }

    private MergedFeature buildFeature(int startIndex, List<? extends RankedMatch> sortedMatches, boolean reverseSearchMatches, int featureCount) {
        List<RankedMatch> matches = new ArrayList<RankedMatch>();

        // Only a hit of the first pattern on the requested strand can start a run.
        if (sortedMatches.get(startIndex).getIndex() != 0 || sortedMatches.get(startIndex).getHit().isReverse() != reverseSearchMatches) return null;

        matches.add(sortedMatches.get(startIndex));
        int index = startIndex + 1;

        while (index < sortedMatches.size()) {
            RankedMatch candidate = sortedMatches.get(index);
            int matchIndex = matches.size();
            // A candidate is accepted only if it is on the same strand, and its pattern is either
            // the next one or the same as the last kept hit. It must also not contain, or sit
            // inside, that last hit.
            if (candidate.getHit().isReverse() == reverseSearchMatches && candidate.getIndex() <= matchIndex && candidate.getIndex() >= matchIndex - 1 && !overlaps(matches.get(matches.size() - 1), candidate)) {
                // With pattern indices 0,1,1,2 and featureCount 3, the second 1 replaces the first
                // only if it scores higher. Then 2 completes the run.
                if (candidate.getIndex() == matchIndex) {
                    matches.add(candidate);
                } else if (candidate.getIndex() == matchIndex - 1 && candidate.getHit().getScore() > matches.get(matchIndex - 1).getHit().getScore()) {
                    matches.set(matches.size()-1, candidate);
                }
            } else {
                // Before the run is complete, rejected hits are just skipped. After it is
                // complete, the first rejected hit ends the scan, though accepted hits can still
                // replace the last match.
                if (matches.size() == featureCount) {
                    break;
                }
            }
            index++;
        }
        if (matches.size() == featureCount) {
            return MergedFeature.merge(matches);
        } else {
            return null;
        }
    }

    private static boolean overlaps(RankedMatch lhs, RankedMatch rhs) {
        SequenceAnnotationInterval lhsInterval = lhs.getHit().getInterval();
        SequenceAnnotationInterval rhsInterval = rhs.getHit().getInterval();
        // Only containment counts, so hits that overlap partially are not treated as overlapping.
        return lhsInterval.contains(rhsInterval) || rhsInterval.contains(lhsInterval);
    }

    static class RankedMatch implements Comparable {
        private final SequenceSearcher.SearchHit hit;
        private final int index;

        RankedMatch(SequenceSearcher.SearchHit hit, int index) {
            this.hit = hit;
            this.index = index;
        }

        public int compareStart(RankedMatch rhs) {
            return hit.compareStart(rhs.hit);
        }

        SequenceSearcher.SearchHit getHit() {
            return hit;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public int compareTo(Object o) {
            // Compares only the hits' start positions; the pattern index plays no part in the
            // ordering.
            return compareStart((RankedMatch)o);
        }
    }
}
