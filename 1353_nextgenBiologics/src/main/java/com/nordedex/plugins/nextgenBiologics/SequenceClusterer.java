/*
 * Groups sequences with counts into clusters, first by exact identity and then by allowed
 * differences within each sequence length. clusterSequenceCounts gives each distinct invalid
 * sequence its own cluster and hands each length group of valid sequences to clusterByDifferences.
 * That method ranks nodes, picks for each node a parent among higher-ranked nodes, and merges
 * nodes whose parent is within an increasing difference limit. The Cluster.rank field is shared
 * state: sortAndRank sets it to list position plus one, and the neighbor searches use it as the
 * scan bound. mergeIndelClusters and applyClusteringOptions post-process a ranked ClusterSet,
 * merging single-indel neighbors or rebuilding clusters with flag counts.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceClusterer {

    /**
     * A representative sequence with its member sequences and counts. sequenceCounts stays null
     * while the cluster holds only its representative. addSequenceCount makes count a sum of
     * occurrences, while addSequenceWithFlags makes count the number of calls and totalCount their
     * summed counts.
     */
    public static class Cluster {
        private String sequence;
        private Map<String, Integer> sequenceCounts;
        private int count;
        private int totalCount, firstFlagCount, secondFlagCount, thirdFlagCount;
        private int rank;
        /**
         * Zero for empty or placeholder sequences, so in clusterOrder they sort before valid
         * sequences that tie on the earlier keys.
         */
        private final int length;

        public Cluster(String sequence, int count) {
            this.sequence = sequence;
            this.count = count;
            this.sequenceCounts = null;
            if (!isValidSequence(sequence)) {
                this.length = 0;
            }
            else {
                this.length = sequence.length();
            }
        }

        public int getLength() { return length; }
        public String getSequence() { return sequence; }
        public int getCount() { return count; }
        public int getTotalCount() { return totalCount; }
        public int getFirstFlagCount() { return firstFlagCount; }    // These refer to the three boolean entries in ClusterAccumulator
        public int getSecondFlagCount() { return secondFlagCount; }
        public int getThirdFlagCount() { return thirdFlagCount; }
        public int getRank() { return rank; }

        /**
         * Adds an additional sequence to the cluster.
         */
        public void addSequenceCount(String otherSequence, int otherCount) {
            // The map is created lazily and seeded with the representative at its current count,
            // so the first merge keeps it. For example, "AB" with count 3 plus "AC" with 2 gives
            // {AB=3, AC=2} and count 5.
            if (sequenceCounts == null) {
                sequenceCounts = new LinkedHashMap<>();
                sequenceCounts.put(sequence, getCount());
            }
            // A sequence may join a cluster only once; merging a sequence that is already a member
            // throws instead of double counting.
            if (sequenceCounts.containsKey(otherSequence)) {
                throw new IllegalStateException();
            }
            sequenceCounts.put(otherSequence, otherCount);
            count += otherCount;
        }

        /**
         * Used on clusters built with count 0 by applyClusteringOptions. Each call adds one to
         * count and the full count to totalCount. Flag counts and the per-sequence count grow by
         * the count only when mergeDuplicates is set, otherwise by 1. For example, count 4 with
         * fullyAnnotated and no merging gives count+1, totalCount+4, firstFlagCount+1 and
         * map[sequence]+1.
         */
        public void addSequenceWithFlags(String sequence, boolean fullyAnnotated, boolean inFrameFullyAnnotated, boolean stopCodonFree, int count, boolean mergeDuplicates) {
            if (sequenceCounts == null) {
                // Unlike addSequenceCount, the representative is not seeded, so only sequences
                // passed to this method appear in the map.
                sequenceCounts = new LinkedHashMap<>();
            }
            this.count += 1;
            totalCount += count;
            final int mergedCount = mergeDuplicates ? count : 1;
            if (fullyAnnotated) {
                firstFlagCount += mergedCount;
            }
            if (inFrameFullyAnnotated) {
                secondFlagCount += mergedCount;
            }
            if (stopCodonFree) {
                thirdFlagCount += mergedCount;
            }
            Integer countAccum = sequenceCounts.get(sequence);
            if (countAccum == null) {
                countAccum = 0;
            }
            countAccum += mergedCount;
            sequenceCounts.put(sequence, countAccum);
        }

        /**
         * Returns the internal map itself when present, so callers that change it change the
         * cluster. Otherwise it returns a one-entry read-only view of representative to count.
         */
        public Map<String, Integer> getSequenceCounts() {
            if (sequenceCounts != null) {
                return sequenceCounts;
            }
            return Collections.singletonMap(sequence, count);
        }

        /**
         * Without a map, the cluster counts as one distinct sequence if it has any count and as
         * none if the count is zero.
         */
        public int getDistinctCount() {
            return sequenceCounts != null ? sequenceCounts.size() : ((count > 0) ? 1 : 0);
        }

        @Override
        public String toString() {
            return count + ":" + sequence + (getDistinctCount() > 1 ? getSequenceCounts().toString() : "");
        }

        /**
         * Lists up to 100 member sequences by descending count. Ratios are percentages of the
         * cluster count. For example, {A=3, B=1} with count 4 gives "A (75.0%) B (25.0%)", or "A
         * (3) B (1)" without ratio.
         */
        public String formatDistribution(boolean ratio) {
            if (count == 0) {
                return "";
            }
            // top 100 only
            StringBuilder distribution = new StringBuilder();
            // Stream sorting of an ordered stream is stable, so sequences with equal counts keep
            // the map's insertion order; the LinkedHashMap keeps that order.
            Map<String, Integer> topCounts = getSequenceCounts().entrySet().stream()
                    .sorted(Comparator.<Map.Entry<String, Integer>, Integer>comparing(Map.Entry::getValue).reversed())
                    .limit(100)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (u, v) -> u, LinkedHashMap::new));
            for (Map.Entry<String, Integer> entry: topCounts.entrySet()) {
                if (distribution.length() > 0) {
                    distribution.append(" ");
                }
                String value = ratio
                        ? String.format("%1.1f%%", 100.0 * entry.getValue() / count)
                        : entry.getValue().toString();
                distribution.append(entry.getKey()).append(" (").append(value).append(")");
            }
            return distribution.toString();
        }

        public String formatEntropy() {
            Collection<Integer> counts = getSequenceCounts().values();
            return (count == 0) ? "" : computeEntropy(counts);
        }

        static String computeEntropy(Collection<Integer> counts) {
            // When every count is the same, including one or no entries, the normalized entropy is
            // reported as exactly 1. This also avoids dividing by log(1) = 0.
            if (new HashSet<>(counts).size() <= 1) {
                return "1.000";
            }
            // Computes Shannon entropy of the count distribution, skipping zero counts, then
            // divides by ln(n) so the result lies in 0..1. For example, counts {3, 1} give H =
            // 0.562 and ln 2 = 0.693, so the result is "0.811".
            int countSum = counts.stream().mapToInt(value -> value).sum();
            double entropy = 0;
            for (int value: counts) {
                if (value > 0) {
                    double ratio = value / (double) countSum;
                    entropy += -(ratio * Math.log(ratio));
                }
            }
            double maxEntropy = Math.log(counts.size());
            return String.format("%1.3f", entropy / maxEntropy);
        }
    }

    /**
     * A node to hold a cluster while clustering is progressing.  At the end of clustering the clusters of
     * these nodes are collected into a ClusterSet.
     */
    static class ClusterNode {
        public final Cluster cluster;
        /**
         * The higher-ranked node this node will merge into, or null when no node within the
         * difference limit ranks ahead of it.
         */
        private ClusterNode parent;
        /**
         * Score from this node to its parent. It is maxDiffs + 1 after a search that found no
         * parent.
         */
        private int distance;
        /**
         * Set when the parent must be searched for again because it was merged away or its
         * representative changed; reevaluateClosestClusters rescans only these nodes.
         */
        private boolean dirty;
        /**
         * Set on a node that absorbed members in a merge pass, so considerChangingClosestClusters
         * re-scores lower-ranked nodes against it.
         */
        private boolean changed;
        /**
         * Encoded form of the representative, kept in step with cluster.sequence for the scorer.
         */
        public byte[] sequenceBytes;

        public ClusterNode(Cluster cluster, byte[] sequenceBytes) {
            this.cluster = cluster;
            this.sequenceBytes = sequenceBytes;
        }

        /**
         * Reorders the member map by descending count, then alphabetically, and makes the first
         * entry the representative. It returns true only when the representative changed, which
         * tells the caller that distances involving this node are stale.
         */
        public boolean reassignRepresentative(SequenceScorer sequenceScorer) {
            if (cluster.sequenceCounts == null) {
                return false;
            }
            // Order the sequences by descending count (then alphabetically) and make the most frequent
            // one the representative of this cluster.

            List<String> orderedSequences = new ArrayList<>(cluster.sequenceCounts.keySet());
            orderedSequences.sort((x,y) -> {
                int result = cluster.sequenceCounts.get(y).compareTo(cluster.sequenceCounts.get(x));
                if (result == 0) {
                    result = x.compareTo(y);
                }
                return result;
            });

            Map<String, Integer> newSeqCounts = new LinkedHashMap<>();
            for (String seq : orderedSequences) {
                newSeqCounts.put(seq, cluster.sequenceCounts.get(seq));
            }
            cluster.sequenceCounts = newSeqCounts;
            String oldRep = cluster.sequence;
            cluster.sequence = cluster.sequenceCounts.keySet().iterator().next();
            // The scorer compares encoded bytes, so they are re-encoded only when the
            // representative string actually changed.
            if (!oldRep.equals(cluster.sequence)) {
                this.sequenceBytes = sequenceScorer.encode(cluster.sequence);
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return cluster.toString();
        }


    }

    /**
     * Orders clusters by descending count, then by ascending totalCount, length and distinct
     * count, and finally alphabetically by representative, so the order is total for distinct
     * representatives.
     */
    private static final Comparator<Cluster> clusterOrder = (o1, o2) -> {
        int result = o2.getCount() - o1.getCount();
        if (result == 0) {
            result = o1.count - o2.count;
        }
        if (result == 0) {
            result = o1.totalCount - o2.totalCount;
        }
        if (result == 0) {
            result = o1.getLength() - o2.getLength();
        }
        if (result == 0) {
            result = o1.getDistinctCount() - o2.getDistinctCount();
        }
        if (result == 0) {
            result = o1.sequence.compareTo(o2.sequence);
        }
        return result;
    };

    /**
     * Ranks nodes by their clusters. A parent must compare before its child under this order.
     */
    private static final Comparator<ClusterNode> nodeOrder =
            (o1, o2) -> clusterOrder.compare(o1.cluster, o2.cluster);

    /**
     * Final clustering result: clusters in rank order plus a map from every member sequence to the
     * cluster that holds it.
     */
    public static class ClusterSet {
        List<Cluster> clusters = new ArrayList<>();
        Map<String, Cluster> clustersBySequence = new LinkedHashMap<>();

        /**
         * Ranks are 1-based positions after sorting.
         */
        private void sortAndRank() {
            clusters.sort(clusterOrder);
            for (int i = 0; i < clusters.size(); i++) {
                clusters.get(i).rank = i+1;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Clusters (" + clusters.size() + "):");
            for (Cluster cluster : clusters) {
                sb.append("\n").append(cluster.toString());
            }
            return sb.toString();
        }
    }

    /**
     * Mutable set used during clusterByDifferences. The node list is kept ranked so that each
     * node's rank - 1 is its index in the list.
     */
    private static class WorkingClusterSet {
        List<ClusterNode> nodes = new ArrayList<>();
        Map<String, ClusterNode> nodesBySequence = new LinkedHashMap<>();

        public WorkingClusterSet() {
        }

        /**
         * The map entries get ClusterNode objects separate from those in the list but wrap the
         * same Cluster objects. Only the list nodes take part in clustering.
         */
        public WorkingClusterSet(ClusterSet clusters, SequenceScorer encoder) {
            for (Cluster cluster : clusters.clusters) {
                nodes.add(new ClusterNode(cluster, encoder.encode(cluster.sequence)));
            }
            for (Map.Entry<String, Cluster> entry : clusters.clustersBySequence.entrySet()) {
                Cluster cluster = entry.getValue();
                nodesBySequence.put(entry.getKey(), new ClusterNode(cluster, encoder.encode(cluster.sequence)));
            }
        }

        /**
         * Must be rerun after counts change, because findClosestNeighbor and
         * considerChangingClosestClusters treat rank - 1 as the node's list index.
         */
        private void sortAndRank() {
            nodes.sort(nodeOrder);
            for (int i = 0; i < nodes.size(); i++) {
                nodes.get(i).cluster.rank = i+1;
            }
        }

        /**
         * Reads only each node's cluster, so the parent and distance state is dropped.
         */
        public ClusterSet toClusterSet() {
            ClusterSet clusterSet = new ClusterSet();
            for (ClusterNode node : nodes) {
                clusterSet.clusters.add(node.cluster);
            }
            for (Map.Entry<String, ClusterNode> entry : nodesBySequence.entrySet()) {
                clusterSet.clustersBySequence.put(entry.getKey(), entry.getValue().cluster);
            }
            return clusterSet;
        }
    }

    /**
     * Builds a fresh cluster with count 0 for each input cluster, keeping its representative and
     * rank, and maps every member sequence to it. Each accumulator entry is then added with its
     * flags. The result keeps the input order and is not re-sorted.
     */
    public static ClusterSet applyClusteringOptions(ClusterSet clusterSet, NextgenBiologicsInexactClusteringOperation.ClusterAccumulator clusterAccumulator, boolean mergeDuplicates) {
        ClusterSet linked = new ClusterSet();
        for (Cluster cluster : clusterSet.clusters) {
            // Map every sequence of this cluster to the new cluster
            Cluster clusterWithFlags = new Cluster(cluster.sequence, 0);
            clusterWithFlags.rank = cluster.rank;
            for (String sequence : cluster.getSequenceCounts().keySet()) {
                linked.clustersBySequence.put(sequence, clusterWithFlags);
            }
            linked.clusters.add(clusterWithFlags);
        }

        // now go through clusterAccumulator
        List<NamedIndex> clustersWithCounts = clusterAccumulator.clusters;
        // The accumulator's name/count list and its three flag lists are read as parallel lists by
        // the same index j.
        for (int j = 0; j < clustersWithCounts.size(); j++) {
            String sequence = clustersWithCounts.get(j).name;
            int count = clustersWithCounts.get(j).index;
            // Every accumulator sequence must be a member of some cluster in clusterSet, otherwise
            // this lookup yields null.
            Cluster cluster = linked.clustersBySequence.get(sequence);
            cluster.addSequenceWithFlags(sequence, clusterAccumulator.fullyAnnotatedFlags.get(j), clusterAccumulator.inFrameFullyAnnotatedFlags.get(j), clusterAccumulator.withoutStopCodonFlags.get(j), count, mergeDuplicates);
        }

        return linked;
    }

    /**
     * Empty strings and placeholders are invalid; they are never merged with other sequences and
     * get zero length.
     */
    private static boolean isValidSequence(String sequence) {
        return !sequence.isEmpty() && !NextgenBiologicsSummary.isPlaceholder(sequence);
    }

    /**
     * Identity methods score only exact amino-acid matches, while other methods use BLOSUM62
     * substitution scores.
     */
    public static Scores getScores(InexactClusteringMethod method) {
        return method.isIdentity() ? ScoresFactory.AMINO_ACID_IDENTITY : new Blosum62();
    }


    public static ClusterSet clusterSequences(List<String> sequences, InexactClusteringParameters params, Scores scores, ProgressListener progress) throws DocumentOperationException {
        // Convenience method taking plain sequences rather than NamedIndex entries; each sequence is given a count of 1.
        return clusterSequenceCounts(NamedIndex.wrapNames(sequences, 1), params, scores, progress);
    }

    /**
     * Invalid sequences are collected first, then valid ones are clustered separately for each
     * length from the shortest to the longest valid length. Sequences of different lengths
     * therefore never share a cluster here. All clusters are finally ranked together.
     */
    public static ClusterSet clusterSequenceCounts(List<NamedIndex> sequences, InexactClusteringParameters params, Scores scores, ProgressListener progress) throws DocumentOperationException {
        SequenceScorer sequenceScorer = new SequenceScorer(scores, params);
        int minLengthValid = Integer.MAX_VALUE;
        int maxLengthValid = 0;
        ClusterSet uniqueSequenceCounts = new ClusterSet();
        // Invalid sequences (empty or placeholders) are left out of the inexact clustering
        // totally.  Instead of being merged with similar sequences, each distinct invalid
        // sequence gets its own cluster - without just deleting or renaming them.
        for (NamedIndex namedIndex: sequences) {
            String sequence = namedIndex.name;
            int count = namedIndex.index;
            // Tracks the valid length range, which sets how many per-length passes and progress
            // subtasks follow.
            if (isValidSequence(sequence)) {
                minLengthValid = Math.min(minLengthValid, sequence.length());
                maxLengthValid = Math.max(maxLengthValid, sequence.length());
            } else {
                // Repeated invalid strings are summed into one cluster. For example, ("", 1) and
                // ("", 2) give one cluster "" with count 3.
                Cluster cluster = uniqueSequenceCounts.clustersBySequence.get(sequence);
                if (cluster == null) {
                    cluster = new Cluster(sequence, count);
                    uniqueSequenceCounts.clusters.add(cluster);
                    uniqueSequenceCounts.clustersBySequence.put(sequence, cluster);
                } else {
                    cluster.count += count;
                }
            }
        }
        ClusterSet allMergedSequences = new ClusterSet();
        allMergedSequences.clusters.addAll(uniqueSequenceCounts.clusters);
        allMergedSequences.clustersBySequence.putAll(uniqueSequenceCounts.clustersBySequence);

        // With no valid sequences maxLengthValid stays 0, and only the invalid clusters are
        // returned.
        if (maxLengthValid > 0) {
            // Uses one subtask per length in the range, including lengths with no sequences; those
            // reach clusterByDifferences empty and return at once.
            final CompositeProgressListener mainProgress = new CompositeProgressListener(progress, maxLengthValid-minLengthValid+1);
            for (int len = minLengthValid; len <= maxLengthValid; len++) {

                mainProgress.beginSubtask("Length " + len + " of " + minLengthValid + " to " + maxLengthValid);
                if (mainProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                ClusterSet uniqueSequenceCountsByLength = new ClusterSet();
                // The whole input is rescanned for each length, and duplicates of the same
                // sequence are summed. For example, ("AAA", 2) and ("AAA", 3) become one cluster
                // with count 5.
                for (NamedIndex namedIndex : sequences) {
                    String sequence = namedIndex.name;
                    int count = namedIndex.index;
                    if (sequence.length() != len) {
                        continue;
                    }
                    if (!isValidSequence(sequence)) {
                        continue;
                    }
                    Cluster cluster = uniqueSequenceCountsByLength.clustersBySequence.get(sequence);
                    if (cluster == null) {
                        cluster = new Cluster(sequence, count);
                        uniqueSequenceCountsByLength.clusters.add(cluster);
                        uniqueSequenceCountsByLength.clustersBySequence.put(sequence, cluster);
                    } else {
                        cluster.count += count;
                    }
                }

                long t = Logs.start();
                // Every cluster passed here has length len, which clusterByDifferences relies on
                // when it takes its threshold from the first cluster.
                ClusterSet clusters = clusterByDifferences(uniqueSequenceCountsByLength, sequenceScorer, mainProgress);
                Logs.duration(t, 100, "Length " + len + " from " + uniqueSequenceCountsByLength.clusters.size() + " to " + clusters.clusters.size() + " at " + params);

                allMergedSequences.clusters.addAll(clusters.clusters);
                allMergedSequences.clustersBySequence.putAll(clusters.clustersBySequence);
            }
        }
        // Invalid and per-length clusters are interleaved in one ranking by clusterOrder.
        allMergedSequences.sortAndRank();
        return allMergedSequences;
    }


    /**
     * Retrieve a list of the indices of the entries in the unique list of sequences that are one change away
     * from the given string: a single insertion of a character from the given character set at any position,
     * or a single deletion at any position.
     * @param lookup map of sequences in the list to their index
     * @param query  sequence to search for, even if absent from the list
     * @param maxIndex filter results to be less than this value
     * @param chars character set to allow
     * @return list of indices - may be empty but not null
     */
    private static IntList findCloseIndices(Map<String, Integer> lookup, String query, int maxIndex, char[] chars) {
        // Insert every allowed character everywhere, or delete at each position
        Set<Integer> set = new LinkedHashSet<>();
        // Tries all len + 1 insert positions for each character and each of the len deletions, but
        // no substitutions. For example, "ACD" with three allowed characters gives 12 insert
        // candidates and 3 deletions. The LinkedHashSet keeps one copy of an index reached by
        // several edits, as when deleting either A of "AAB" gives "AB".
        for (int i = 0; i <= query.length(); i++) {
            for (char c : chars) {
                // entry as an insert
                Integer index = lookup.get(query.substring(0, i) + c + query.substring(i));
                // Keeping only indices below maxIndex records each neighbor pair once, at the
                // later of the two clusters.
                if (index != null && index < maxIndex) {
                    set.add(index);
                }
            }
            // deletion
            if (i < query.length()) {
                Integer index = lookup.get(query.substring(0, i) + query.substring(i + 1));
                if (index != null && index < maxIndex) {
                    set.add(index);
                }
            }
        }

        // The list is sized to the number of distinct indices found.
        IntList.Array list = new IntList.Array(set.size());
        for (int x : set) {
            list.add(x);
        }
        return list;
    }

    /**
     * Turns a presence table into the characters whose codes are marked, in ascending order. For
     * example, entries 65 and 67 set give {'A', 'C'}.
     */
    private static char[] selectedCharacters(boolean[] selected) {
        int length = 0;
        for (boolean b : selected) {
            if (b) {
                length++;
            }
        }
        char[] chars = new char[length];
        int pos = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                chars[pos++] = ((char) i);
            }
        }
        return chars;
    }

    /**
     * Returns, for each cluster index, the earlier clusters one insertion or deletion away. Only
     * sequences of at least minLength are looked up or searched from. The work is spread over a
     * thread pool.
     */
    private static List<IntList> findCloseClusters(ClusterSet uniqueClusters, int minLength, ProgressListener progress) throws DocumentOperationException {
        // Find a list of clusters of appropriate length that are one indel away from each cluster
        final int clusterCount = uniqueClusters.clusters.size();
        Map<String, Integer> indexBySequence = new HashMap<>();
        boolean[] charIsPresent = new boolean[256];
        for (int i = 0; i < clusterCount; i++) {
            String seq = uniqueClusters.clusters.get(i).getSequence();
            // Shorter sequences are left out of the lookup, so they are never found as neighbors.
            if (seq.length() >= minLength) {
                indexBySequence.put(seq, i);
                for (char c : seq.toCharArray()) {
                    // Only characters with codes below 256 that occur in the indexed sequences are
                    // tried as insertions, which keeps the search small.
                    if (c < charIsPresent.length) {
                        charIsPresent[c] = true;
                    }
                }
            }
        }
        final char[] charList = selectedCharacters(charIsPresent);

        // Pre-filled so the list never changes size during the parallel phase. Each task replaces
        // only its own slot, and sequences shorter than minLength keep the empty list.
        final List<IntList> closeIndices = new ArrayList<>(clusterCount);
        for (int i = 0; i < clusterCount; i++) {
            closeIndices.add(IntList.EMPTY);
        }

        MultiThreadedProcessingSystem<Integer> threadPool = new MultiThreadedProcessingSystem<Integer>(
                "getIndicesOfCloseClusters", 10, 100,
                MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            @Override
            public void process(Integer node) throws DocumentOperationException {
                computeCloseIndices(node);
            }

            public void computeCloseIndices(Integer nodeIndex) {
                Cluster cluster = uniqueClusters.clusters.get(nodeIndex);
                String query = cluster.getSequence();
                if (query.length() < minLength) {
                    return;
                }
                // Passing the node's own index as the limit restricts matches to clusters earlier
                // in the list.
                closeIndices.set(nodeIndex, findCloseIndices(indexBySequence, query, nodeIndex, charList));
            }
        };
        for (int i = 0; i < clusterCount; i++) {
            // Reports progress while queuing tasks and throws if the task was canceled.
            progress.setProgressOrThrow(i, clusterCount, i % 100 == 0);
            threadPool.add(i);
        }
        // All neighbor lists must be complete before they are returned.
        threadPool.waitForCompletion();
        return closeIndices;
    }

    /**
     * Maps each neighbor's original index through backwardIndex, which holds only clusters kept in
     * the result, and returns the smallest result position, or -1. A neighbor that was itself
     * merged has no entry, so merges never chain through it.
     */
    private static int lowestMappedNeighbor(List<IntList> closeIndices, Map<Integer, Integer> backwardIndex, int originalClusterIndex) {
        IntList neighbors = closeIndices.get(originalClusterIndex);
        int result = -1;
        for (int i = 0; i < neighbors.size(); i++) {
            Integer target = backwardIndex.get(neighbors.get(i));
            if (target != null && (result == -1 || target < result)) {
                result = target;
            }
        }
        return result;
    }

    /**
     * Combine clusters that are one indel apart, where both sequences are of length top == (int) (1 / (1 - d)) or longer.
     * A cluster is merged into the neighbouring cluster that was kept first in the result.
     *
     * @param cs the clusters
     * @param d  determines the minimum length of merged sequences; when 1.0 or more, cs is returned unchanged
     * @param progress progress listener
     * @return a merged clustered set
     * @throws DocumentOperationException on cancel
     */
    public static ClusterSet mergeIndelClusters(ClusterSet cs, double d, ProgressListener progress) throws DocumentOperationException {
        final CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 2);

        // A d of 1.0 or more would make the length bound infinite or negative, so nothing is
        // merged.
        if (d >= 1.0) {
            return cs;
        }
        // The minimum length grows as d nears 1. For example, d = 0.9 gives 1 / 0.1 = 10, d = 0.8
        // gives 5 and d = 0.5 gives 2.
        int top = (int) (1.0 / (1.0 - d));

        ClusterSet cs2 = new ClusterSet();
        // Clusters are visited in cs order, so higher-ranked clusters are kept before the
        // lower-ranked ones that merge into them.
        List<Cluster> unmergedClusters = cs.clusters;

        Map<Integer, Integer> indexMapping = new HashMap<>();
        long t = Logs.start();
        mainProgress.beginSubtask("Step 1");
        List<IntList> closeIndices = findCloseClusters(cs, top, mainProgress);
        Logs.duration(t, 1000, "mergeClustersWithSingleIndelDifference step 1. Size=" + cs.clusters.size());

        long t2 = Logs.start();
        mainProgress.beginSubtask("Step 2");
        for (int i = 0; i < unmergedClusters.size(); i++) {
            mainProgress.setProgressOrThrow(i, unmergedClusters.size(), i % 100 == 0);
            Cluster cluster = unmergedClusters.get(i);

            Cluster similar = null;
            if (cluster.getSequence().length() >= top) {
                // Find a neighbor in the result set (cs2).
                // When the indel-merged clusters are renumbered here, this mapping will be needed to find other clusters
                // "one edit away from i"
                // It needs a forward mapping and a backward mapping.
                // Forward: use a list of IntList
                // Backward: look through the neighbors of "i" to find a smaller number that is a key of the backward map

                int newIndex = lowestMappedNeighbor(closeIndices, indexMapping, i);
                if (newIndex >= 0) {
                    similar = cs2.clusters.get(newIndex);
                }
            }

            if (similar != null) {
                // Every member moves with its count. A sequence already in the target cluster
                // would make addSequenceCount throw.
                for (Map.Entry<String, Integer> indelCOunts : cluster.getSequenceCounts().entrySet()) {
                    similar.addSequenceCount(indelCOunts.getKey(), indelCOunts.getValue());
                    cs2.clustersBySequence.put(indelCOunts.getKey(), similar);
                }
            } else {
                // The result reuses the input's Cluster objects, and kept clusters absorb members
                // in place, so clusters in cs are changed too.
                similar = cluster;
                if (similar.getSequence().length() >= top) {
                    // Only long enough kept clusters can receive merges, so only they are entered
                    // in the mapping.
                    indexMapping.put(i, cs2.clusters.size());
                }
                cs2.clusters.add(similar);
                for (String seq: similar.getSequenceCounts().keySet()) {
                    cs2.clustersBySequence.put(seq, similar);
                }
            }
        }
        Logs.duration(t2, 1000, "mergeClustersWithSingleIndelDifference step 2. Size=" + cs.clusters.size());
        // Ranks and representatives are left as they were in the input; merged counts do not
        // reorder cs2.
        return cs2;
    }

    /**
     * Merges clusters of equal-length sequences whose representatives differ by at most the scorer's threshold.
     */
    private static ClusterSet clusterByDifferences(final ClusterSet uniqueClusterSet, final SequenceScorer scorer, final ProgressListener progress) throws DocumentOperationException {
        // Lengths with no sequences return here before any encoding or scoring.
        if (uniqueClusterSet.clusters.isEmpty()) {
            return uniqueClusterSet;
        }
        WorkingClusterSet workingClusters = new WorkingClusterSet(uniqueClusterSet, scorer);
        // Ranking must come before any neighbor search, since each node scans only the nodes ahead
        // of its rank.
        workingClusters.sortAndRank();

        // All sequences share one length, so a single difference limit from the first sequence
        // applies to every pair.
        int maxDiffs = scorer.threshold(uniqueClusterSet.clusters.get(0).sequence.length());
        // A zero limit allows no merges, and the ranked clusters are returned unchanged.
        if (maxDiffs == 0) {
            return workingClusters.toClusterSet();
        }

        // Called once with the ranked nodes, before any scoring.
        scorer.computeColumnOrder(workingClusters.nodes);

        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, maxDiffs + 1);
        mainProgress.beginSubtask("Finding closest clusters for " + uniqueClusterSet.clusters.size() + " sequences");
        // Gives every node an initial parent within maxDiffs, or none.
        findClosestClusters(workingClusters.nodes, scorer, maxDiffs, mainProgress);

        boolean unstable = false;
        // Merges parents at distance 1 first, then 2, and so on, so closer pairs join before
        // looser ones.
        for (int nDiffs = 1; nDiffs <= maxDiffs; nDiffs++) {
            // A repeated pass of the same nDiffs does not start a new subtask, which keeps the
            // progress count at maxDiffs + 1.
            if (!unstable) {
                mainProgress.beginSubtask(nDiffs + " of up to " + maxDiffs + " differences on " + uniqueClusterSet.clusters.size() + " sequences");
            }

            if (mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            unstable = false;

            List<ClusterNode> nodes = workingClusters.nodes;
            // Dirty nodes from the previous pass pick parents again before any merging.
            reevaluateClosestClusters(nodes, scorer, maxDiffs);

            // Lets nodes adopt a parent that grew in the previous pass if it is now closer or
            // ranks better.
            considerChangingClosestClusters(workingClusters, scorer, maxDiffs);

            WorkingClusterSet newWorkingClusters = new WorkingClusterSet();
            for (int i = 0; i < nodes.size(); i++) {
                ClusterNode node = nodes.get(i);
                ClusterNode parent = node.parent;
                // Nodes with no parent, or with a parent farther than the current limit, stay for
                // later passes. Because parents rank earlier and are handled first, a node whose
                // parent was merged away in this pass already has a null parent here and is kept.
                if (parent == null || node.distance > nDiffs) {
                    newWorkingClusters.nodes.add(node);
                    for (String sequence: node.cluster.getSequenceCounts().keySet()) {
                        newWorkingClusters.nodesBySequence.put(sequence, node);
                    }
                } else {
                    // The node is merged into its parent, so any later node that had it as parent
                    // must look for a new parent.
                    for (int j = i + 1; j < nodes.size(); j++) {
                        ClusterNode node2 = nodes.get(j);
                        if (node2.parent == node) {
                            // Needs a new parent
                            node2.dirty = true;
                            node2.parent = null;
                        }
                    }
                    // Moves all members with their counts into the parent and points their
                    // sequences at the parent node.
                    for (Map.Entry<String, Integer> entry : node.cluster.getSequenceCounts().entrySet()) {
                        parent.cluster.addSequenceCount(entry.getKey(), entry.getValue());
                        newWorkingClusters.nodesBySequence.put(entry.getKey(), parent);
                    }
                    // Clearing the merged node's parent keeps the later scans that match on parent
                    // from treating it as a child.
                    node.parent = null;

                    // This may have changed the parent's sequence, since it's now the most popular
                    if (parent.reassignRepresentative(scorer)) {
                        // Rank is 1-based, so index parent.cluster.rank is the node just after the
                        // parent; only lower-ranked nodes can have it as parent.
                        for (int j = parent.cluster.rank; j < nodes.size(); j++) {
                            ClusterNode node2 = nodes.get(j);
                            if (node2.parent == parent) {
                                // Needs a new parent
                                node2.dirty = true;
                                node2.parent = null;
                            }
                        }

                        // Distances to the parent are now stale, so the same nDiffs is run again
                        // after the rescans.
                        unstable = true;
                        // The parent must look for a new parent too
                        parent.dirty = true;
                    } else if (parent.parent != null) {
                        // The parent's count grew, so it may now outrank its own parent. Dropping
                        // that link keeps parents ranked ahead of children.
                        if (nodeOrder.compare(parent, parent.parent) < 0) {
                            parent.parent = null;
                            parent.dirty = true;
                        }
                    }
                    // Marks the parent for considerChangingClosestClusters in the next pass.
                    parent.changed = true;
                }
            }
            workingClusters = newWorkingClusters;
            // Counts changed, so ranks and list positions must be refreshed before the next
            // searches.
            workingClusters.sortAndRank();
            if (unstable) {
                // A representative changed, so repeat this number of differences
                nDiffs--;
            }
        }
        return workingClusters.toClusterSet();
    }

    /**
     * Find the best neighbor for every node in the list
     */
    private static void findClosestClusters(final List<ClusterNode> nodes, final SequenceScorer scorer, final int maxDiffs, final ProgressListener listener) throws DocumentOperationException {
        // Finds the closest higher-ranked neighbor for every node in parallel. Each task writes
        // only its own node's parent, distance and dirty fields and reads the others' encoded
        // sequences.
        MultiThreadedProcessingSystem<ClusterNode> processingSystem = new MultiThreadedProcessingSystem<ClusterNode>("findClosestClusters", 1000, 10, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            int processedCount = 0;

            @Override
            public void process(ClusterNode input) throws DocumentOperationException {
                processNode(input);
            }

            @Override
            public void finishedProcessing(ClusterNode node) throws DocumentOperationException {
                countProcessed(node);
            }

            /**
             * Find the best parent for a node in the list of nodes before it
             * @param node the node
             */
            public void processNode(ClusterNode node) {
                // rank - 1 is the node's own index, so only nodes ahead of it are candidates.
                findClosestNeighbor(nodes, node.cluster.rank-1, scorer, maxDiffs, node);
            }

            // Reports progress only on every hundredth finished node.
            public void countProcessed(ClusterNode node) throws DocumentOperationException {
                processedCount++;
                if (processedCount % 100 == 0) {
                    listener.setProgressOrThrow(processedCount, nodes.size());
                }
            }
        };
        processingSystem.setThresholdToStartThreads(100);
        for (ClusterNode node: nodes) {
            // Cancellation is checked while queuing nodes.
            if (listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            processingSystem.add(node);
        }
        processingSystem.waitForCompletion();
    }

    /**
     * Runs findClosestNeighbor again only on nodes flagged dirty. Other nodes keep their parents,
     * which considerChangingClosestClusters may then improve.
     */
    private static void reevaluateClosestClusters(final List<ClusterNode> nodes, final SequenceScorer scorer, final int maxDiffs) throws DocumentOperationException {
        MultiThreadedProcessingSystem<ClusterNode> processingSystem = new MultiThreadedProcessingSystem<ClusterNode>("reevaluateClosestClusters", 1000, 10, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            @Override
            public void process(ClusterNode input) throws DocumentOperationException {
                processNode(input);
            }

            /**
             * Find the best parent for a node in the list of nodes before it
             * @param node the node
             */
            public void processNode(ClusterNode node) {
                findClosestNeighbor(nodes, node.cluster.rank-1, scorer, maxDiffs, node);
            }
        };
        processingSystem.setThresholdToStartThreads(100);
        for (ClusterNode node: nodes) {
            if (!node.dirty) {
                continue;
            }
            processingSystem.add(node);
        }
        processingSystem.waitForCompletion();
    }

    /**
     * Reconsider parents in set to see if a changed node is a better choice than what's in that position in the list.
     * @param workingClusters the working set of clusterNodes
     */
    private static void considerChangingClosestClusters(final WorkingClusterSet workingClusters, final SequenceScorer scorer, final int maxDiffs) throws DocumentOperationException {
        final List<ClusterNode> nodes = workingClusters.nodes;
        final List<ClusterNode> changedNodes = new ArrayList<>();
        // Only nodes ranked after the best-ranked changed node can have a changed node as a
        // candidate parent, so earlier nodes are skipped.
        int startPosition = Integer.MAX_VALUE;
        for (ClusterNode node : nodes) {
            if (node.changed) {
                // Flags are cleared here so each growth is considered only once.
                node.changed = false;
                changedNodes.add(node);
                // Could tighten up here - if a node's parent doesn't change, none of the nodes before it with a lower parent can be better
                startPosition = Math.min(node.cluster.rank, startPosition);
            }
        }
        if (changedNodes.isEmpty()) {
            return;
        }

        MultiThreadedProcessingSystem<ClusterNode> processingSystem = new MultiThreadedProcessingSystem<ClusterNode>("considerChangingClosestClusters", 1000, 10, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            @Override
            public void process(ClusterNode input) throws DocumentOperationException {
                considerAgainstChanged(input);
            }

            // Only changed nodes that rank ahead of the node are valid parents.
            public void considerAgainstChanged(ClusterNode node) {
                for (ClusterNode changedNode : changedNodes) {
                    if (changedNode.cluster.rank < node.cluster.rank) {
                        considerNeighbor(scorer, maxDiffs, changedNode, node);
                    }
                }
            }
        };
        processingSystem.setThresholdToStartThreads(100);
        for (ClusterNode node: nodes) {
            if (node.cluster.rank <= startPosition) {
              continue;
            }
            processingSystem.add(node);
        }
        processingSystem.waitForCompletion();
    }

    /**
     * Adopts candidate as parent when it is within maxDiffs and either the node has no parent, is
     * strictly closer, or is as close and ranks ahead of the current parent. For example, a parent
     * at distance 2 is replaced by a candidate scoring 1.
     */
    private static void considerNeighbor(SequenceScorer scorer, int maxDiffs, ClusterNode candidate, ClusterNode node) {
        if (node == candidate) {
            throw new IllegalStateException();
        }
        int distance = scorer.score(candidate, node, maxDiffs);
        if (distance > maxDiffs) {
            return;
        }
        if (node.parent == null || distance < node.distance ||
                (distance == node.distance && nodeOrder.compare(candidate, node.parent) < 0)) {
            node.parent = candidate;
            node.distance = distance;
        }
    }

    /**
     * Scans nodes before position and keeps the closest within maxDiffs, then clears dirty and
     * stores the result. With no candidate in range, parent is null and distance is maxDiffs + 1.
     */
    private static void findClosestNeighbor(List<ClusterNode> nodes, int position, SequenceScorer scorer,
                                            int maxDiffs, ClusterNode node) {
        int distance = maxDiffs + 1;
        ClusterNode parent = null;
        for (int i = 0; i < position; i++) {
            final ClusterNode candidate = nodes.get(i);
            if (candidate == node) {
                throw new IllegalStateException();
            }
            // The limit passed shrinks to one below the best distance so far, since only strictly
            // closer candidates can win.
            int d = scorer.score(node, candidate, distance - 1);
            // Requiring strict improvement means ties go to the earliest, highest-ranked
            // candidate. For example, with maxDiffs 3 and scores 3, 1, 1 at positions 0, 1, 2, the
            // parent is position 1 at distance 1.
            if (d <= distance - 1) {
                parent = candidate;
                distance = d;
            }
        }
        node.dirty = false;
        node.distance = distance;
        node.parent = parent;
    }
}
