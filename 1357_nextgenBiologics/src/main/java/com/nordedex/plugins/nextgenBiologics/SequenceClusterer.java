package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Groups identical and near-identical sequences into clusters. Clustering happens only between
 * sequences of the same length, and the most frequent member is kept as the representative.
 */
public class SequenceClusterer {
    /**
     * A set of DNA or protein sequences that differ by less than some percentage identity threshold. Each cluster
     * contains one or more sequences, and a mapping to the counts of each sequence (in case multiple sequences in the
     * input are exactly identical).
     */
    public static class Cluster {
        private String name;
        /**
         * Encoded byte code for this sequence, for comparison. Null if not stored.
         */
        private byte[] encoded;
        /**
         * Total count of all sequences in this cluster.
         */
        private int total;
        /**
         * Mapping from sequence to the number of occurrences of that sequence in this cluster. Null while the
         * cluster only holds its representative.
         */
        private Map<String, Integer> counts;
        /**
         * Counts of sequences carrying each flag. Only the flag-taking addCount updates them,
         * which applyFlags uses.
         */
        private int flagA;
        private int flagB;
        private int flagC;

        private int rank;

        /**
         * Creates a cluster with a single sequence as one of the representatives or counts
         * @param seq the sequence to create a cluster for
         * @param encoded Encoded byte code for this sequence, for comparison (may be null - used in comparison with other sequences)
         * @param count the number of occurrences of the sequence
         */
        public Cluster(String seq, byte[] encoded, int count) {
            this.name = seq;
            this.encoded = encoded;
            this.total = count;
            // A null counts map means the cluster is just its representative with total
            // occurrences. getCounts and distinctCount build that view on demand.
            counts = null;
        }

        public int sequenceLength() {
            if(!isValidSequence(getName())) {
                return 0;
            }
            return getName().length();
        }

        public String getName() {
            return name;
        }

        public int getTotal() {
            return total;
        }

        public int getFlagA() {
            return flagA;
        }

        public int getFlagB() {
            return flagB;
        }

        public int getFlagC() {
            return flagC;
        }

        public int getRank() {
            return rank;
        }

        public void addCount(String sequence,int count) {
            if(counts == null) {
                counts = new LinkedHashMap<>();
                // The representative's existing total has to be copied in before the map replaces
                // the implicit single entry. Otherwise its occurrences would be lost from
                // getCounts.
                counts.put(name, total); // record the representative's existing total
            }
            if(counts.containsKey(sequence)) {
                // Merges move whole clusters whose sequences are disjoint. A repeated key would
                // mean double counting.
                throw new IllegalStateException(); // Adding a sequence that has already been added?
            }
            counts.put(sequence,count);
            total += count;
        }

        public void addCount(String sequence,boolean flagAValue,boolean flagBValue,boolean flagCValue) {
            if(counts == null) {
                // Unlike the other overload, this does not seed the representative. applyFlags
                // creates clusters with a total of 0 and refills the counts one occurrence at a
                // time.
                counts = new LinkedHashMap<>();
            }
            total += 1;

            if(flagAValue) {
                flagA++;
            }
            if(flagBValue) {
                flagB++;
            }
            if(flagCValue) {
                flagC++;
            }

            Integer sequenceCount = counts.get(sequence);
            if(sequenceCount == null) {
                sequenceCount = 0;
            }
            counts.put(sequence,sequenceCount + 1);
        }

        public Map<String, Integer> getCounts() {
            return (counts != null) ? counts : Collections.singletonMap(name, total);
        }

        public int distinctCount() {
            return (counts != null) ? counts.size() : (total > 0) ? 1 : 0;
        }

        @Override
        public String toString() {
            return total + ":" + name + (distinctCount() > 1 ? getCounts().toString() : "");
        }

        /**
         * @param asPercentages if true the counts are formated as percentages
         * @return a string showing all the counts of the sequences making up this cluster, formatted in a nice string for printing in the table
         */
        public String formatCounts(boolean asPercentages) {
            if(total==0) {
                return "";
            }
            StringBuilder countsStr = new StringBuilder();
            for (Map.Entry<String, Integer> count : getCounts().entrySet()) {
                if(countsStr.length() > 0) {
                    countsStr.append(" ");
                }
                String value = asPercentages ? String.format("%1.1f%%", (100.0 * count.getValue()) / total) : count.getValue().toString();
                countsStr.append(count.getKey()).append(" (").append(value).append(")");
            }
            return countsStr.toString();
        }

        /**
         * @return the evenness of the counts in this cluster: the Shannon entropy of the counts divided by the maximum
         * entropy for that number of distinct sequences, or an empty string if the cluster is empty.
         */
        public String evennessString() {
            Collection<Integer> distributions = getCounts().values();
            if(total==0) {
                return  "";
            } else {
                return entropy(distributions);
            }
        }

        static String entropy(Collection<Integer> distribution) {
            Set<Integer> uniques = new HashSet<>(distribution);
            // With zero or one distinct count value, the distribution is perfectly even, so the
            // result is 1. For example, counts {4,4} give "1.000" without dividing by log(1)=0
            // when there is one entry.
            if(uniques.size() <= 1) {
                return "1.000";
            }
            int total = distribution.stream().mapToInt(count->count).sum();
            double shannonEntropy = 0.0;
            for (int count : distribution) {
                if(count > 0) {
                    double p = (double) count / total;
                    shannonEntropy += -p*Math.log(p);
                }
            }

            // Dividing by log n scales the result to 0..1. For example, counts {3,1} give about
            // 0.562/0.693 = 0.811.
            double maxEntropy = Math.log(distribution.size());
            double result = shannonEntropy / maxEntropy;
            return String.format("%1.3f", result);
        }


        /**
         * @param matrix difference matrix
         * @return true if the the representative sequence was changed as a result of updating the counts
         */
        public boolean updateRepresentative(DifferenceMatrix matrix) {
            if(counts == null) {
                return false;
            }
            List<String> sortedEntries = new ArrayList<>(counts.keySet());
            // The sort is by descending count, with ties broken alphabetically. The first entry
            // becomes the representative, so it is deterministic for equal counts.
            sortedEntries.sort((o1, o2) -> {
                int compare = counts.get(o2).compareTo(counts.get(o1));
                if(compare == 0) {
                    return o1.compareTo(o2);
                }
                return compare;
            });

            Map<String, Integer> sorted = new LinkedHashMap<>();
            for (String sortedEntry : sortedEntries) {
                sorted.put(sortedEntry, counts.get(sortedEntry));
            }
            counts = sorted;
            String oldRepresentative = name;
            name = counts.keySet().iterator().next();
            if(!oldRepresentative.equals(name)) {
                // The representative is re-encoded because later distance checks compare against
                // this cluster's encoding.
                encoded = matrix.encode(name);
                return true;
            }
            return false;
        }
    }

    public static class ClusteringResult {
        List<Cluster> clusters = new ArrayList<>();
        Map<String, Cluster> clusterMap = new LinkedHashMap<>();

        private void sortClusters() {
            clusters.sort((o1, o2) -> {
                int result = o2.total - o1.total; // decreasing total
                // Ties favour shorter sequences, so invalid sequences (which count as length 0)
                // come first among equal totals.
                if(result==0) result = o1.sequenceLength() - o2.sequenceLength(); // if same total *increasing length*
                if(result==0) result = o1.distinctCount() - o2.distinctCount(); // if length also equal, *increasing number of distinct sequences*
                if(result==0) result = o1.name.compareTo(o2.name); // then alphabetical;
                return result;
            });
            for (int i = 0; i < clusters.size(); i++) {
                // Ranks are 1-based and follow the sort order.
                clusters.get(i).rank = i + 1;
            }
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder("Clusters (" + clusters.size() + "):");
            for(Cluster cluster : clusters) {
                result.append("\n").append(cluster.toString());
            }

            return result.toString();
        }
    }

    public static ClusteringResult applyFlags(ClusteringResult clusters, NextgenBiologicsInexactClusteringOperation.RegionCollector flags) {
        ClusteringResult withFlags = new ClusteringResult();
        for (Cluster cluster : clusters.clusters) {
            // The new clusters start at a total of 0. Totals and flag counts are rebuilt purely
            // from the flag collector's occurrences.
            Cluster cluster2 = new Cluster(cluster.name,cluster.encoded,0);
            cluster2.rank = cluster.rank;
            for (String sequence : cluster.getCounts().keySet()) {
                // Every member sequence maps to its cluster's copy. A sequence in the collector
                // that is absent from the clusters would give a null cluster below.
                withFlags.clusterMap.put(sequence,cluster2);
            }
            withFlags.clusters.add(cluster2);
        }

        List<String> sequences = flags.sequences;
        for(int i = 0; i < sequences.size(); i++ ) {
            String seq = sequences.get(i);
            Cluster cluster = withFlags.clusterMap.get(seq);
            
            cluster.addCount(seq,flags.fullyAnnotatedFlags.get(i),flags.inFrameFlags.get(i),flags.noStopCodonFlags.get(i));
        }
        return withFlags;
    }

    /**
     * @return true if the sequence is non-empty and not a placeholder, so it can be clustered
     */
    static private boolean isValidSequence(String sequence)
    {
        return !sequence.isEmpty() && !NextgenBiologicsSummary.isPlaceholder(sequence);
    }

    /**
     * Clusters sequences so that no cluster representative has larger percentage identity to another representative.
     *
     * @param sequences        list of sequences, listed with repeated sequences for multiple occurrences. Returned
     *                         clusters only store the counts of occurrences, not the originals.
     * @param identityThreshold target percentage identity threshold, from 0 to 1. Representatives are chosen so that
     *                         no two representatives have this much identity, based on the difference matrix
     * @param scores           matrix of scores between character pairs, from which pairwise distances can be calculated
     * @param progress         progress for reporting status and checking for cancelation
     * @return set of clusters, with counts of each sequence in the input. The total of all cluster totals is equal to
     * the length of the input list.
     */
    public static ClusteringResult clusterSequences(List<String> sequences,
                                                          double identityThreshold, Scores scores, ProgressListener progress)
            throws DocumentOperationException.Canceled
    {
        DifferenceMatrix diff = new DifferenceMatrix(scores);

        /*
         * Sequences that can't be clustered only group with identical copies; valid ones are clustered by length below
         */
        int minLength = Integer.MAX_VALUE;
        int maxLength = 0;

        ClusteringResult clusters = new ClusteringResult();
        for (String sequence : sequences)
        {
            // Empty and placeholder sequences are never encoded or compared. Identical copies are
            // only counted together, and they are left out of the length range.
            if(!isValidSequence(sequence)) {
                int size = 1;
                Cluster existingCluster = clusters.clusterMap.get(sequence);
                if(existingCluster == null) {
                    final Cluster cluster = new Cluster(sequence, null, size);
                    clusters.clusters.add(cluster);
                    clusters.clusterMap.put(sequence, cluster);
                } else {
                    existingCluster.total += size;
                }
                continue;
            }
            minLength = Math.min(minLength, sequence.length());
            maxLength = Math.max(maxLength, sequence.length());
        }

        ClusteringResult allClusters = new ClusteringResult();
        allClusters.clusters.addAll(clusters.clusters);
        allClusters.clusterMap.putAll(clusters.clusterMap);
        // maxLength stays 0 when no valid sequence exists, which skips the length loop with
        // minLength still at MAX_VALUE.
        if(maxLength > 0) {
            // There is one progress subtask per length in the range, including lengths that have
            // no sequences.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, maxLength - minLength + 1);
            for (int length = minLength; length <= maxLength; length++)
            {
                progressListener.beginSubtask("Length " + length + " of " + minLength + " to " + maxLength);
                if (progressListener.isCanceled())
                {
                    throw new DocumentOperationException.Canceled();
                }
                ClusteringResult clustersThisLength = new ClusteringResult();
                for (String sequence : sequences)
                {
                    // All sequences are scanned again for each length. Cost grows with the number
                    // of sequences times the length range.
                    if (sequence.length() != length || !isValidSequence(sequence))
                    {
                        continue;
                    }
                    int size = 1;
                    Cluster existingCluster = clustersThisLength.clusterMap.get(sequence);
                    if (existingCluster == null)
                    {
                        // identical sequences share one cluster, so each distinct sequence is encoded once
                        final Cluster cluster = new Cluster(sequence, diff.encode(sequence), size);
                        clustersThisLength.clusters.add(cluster);
                        clustersThisLength.clusterMap.put(sequence, cluster);
                    }
                    else
                    {
                        existingCluster.total += size;
                    }
                }

                ClusteringResult result = clusterRounds(clustersThisLength, diff, identityThreshold, progressListener);
                for (Cluster cluster : result.clusters) {
                    // The encodings are dropped once this length is clustered, to free memory.
                    // Clusters in the result can no longer be compared by distance.
                    cluster.encoded = null; // don't need this again
                }
                allClusters.clusters.addAll(result.clusters);
                allClusters.clusterMap.putAll(result.clusterMap);
            }
        }
        allClusters.sortClusters();
        return allClusters;
    }

    public static ClusteringResult mergeNearDuplicates(ClusteringResult input, double identityThreshold)
    {
        // An identity of 1 or more allows no near duplicates.
        if(identityThreshold >= 1) {
            return input;
        }
        // allow dropping of 1 residue per 1/distance residues
        int minLength = (int) (1.0 / (1.0 - identityThreshold));

        ClusteringResult clusters = new ClusteringResult();
        for (Cluster c : input.clusters)
        {
            Cluster toAppendTo = null;
            if(c.getName().length() >= minLength) {
                // Each cluster joins the first earlier kept cluster that differs by one insertion.
                // Input order therefore decides the target, and the merged representative is not
                // re-chosen.
                for (Cluster cluster : clusters.clusters)
                {
                    boolean isNeighbour = cluster.getName().length() >= minLength
                            && isNeighbour(cluster.getName(), c.getName());
                    if (isNeighbour)
                    {
                        toAppendTo = cluster;
                        break;
                    }
                }
            }
            if(toAppendTo == null) {
                clusters.clusters.add(c);
                for (String seq : c.getCounts().keySet()) {
                    clusters.clusterMap.put(seq, c);
                }
            } else {
                for (Map.Entry<String, Integer> count : c.getCounts().entrySet()) {
                    toAppendTo.addCount(count.getKey(), count.getValue());
                    clusters.clusterMap.put(count.getKey(), toAppendTo);
                }
            }
        }

        return clusters;
    }

    private static boolean isNeighbour(String seq1, String seq2)
    {
        return isSingleInsertion(seq1, seq2) || isSingleInsertion(seq2, seq1);
    }

    /**
     * True when seq2 equals seq1 with exactly one character inserted somewhere.
     */
    private static boolean isSingleInsertion(String seq1, String seq2)
    {
        if (seq2.length() != seq1.length() + 1)
        {
            return false;
        }

        int bases = 0;
        int indel = 0;

        for (; bases < seq1.length(); bases++, indel++)
        {
            if (seq1.charAt(bases) != seq2.charAt(indel))
            {
                if (bases != indel)
                {
                    return false;
                }

                // At the first mismatch, seq1 holds its position while seq2 moves ahead. A second
                // mismatch after the offset fails the test.
                bases--;
            }
        }

        return true;
    }

    private static ClusteringResult clusterRounds(ClusteringResult clusters,
                                                  DifferenceMatrix difference, double threshold,
                                                  ProgressListener progress)
            throws DocumentOperationException.Canceled
    {
        if(clusters.clusters.isEmpty()) {
            return clusters;
        }
        clusters.sortClusters();

        // all sequences here have the same length
        int maxIterations = difference.threshold(clusters.clusters.get(0).name.length(), threshold);

        CompositeProgressListener progressListener = new CompositeProgressListener(progress, maxIterations);

        boolean clustersChanged = false;
        int thisIterationMaxDifference = 1;
        // Difference levels are processed in increasing order. At each level, clusters exactly
        // that far from an earlier representative merge into it.
        while (thisIterationMaxDifference <= maxIterations)
        {
            if (!clustersChanged)
            {
                // A new progress subtask starts only when moving up a level, not when a level is
                // repeated.
                progressListener.beginSubtask();
            }
            if (progressListener.isCanceled())
            {
                throw new DocumentOperationException.Canceled();
            }
            clustersChanged = false;

            /*
             * Each cluster merges into the first existing representative at exactly this difference, or otherwise
             * becomes a new representative. A changed representative repeats this difference level.
             */
            ClusteringResult newClusters = new ClusteringResult();
            for (Cluster cluster : clusters.clusters)
            {
                int thisDifferentSite;
                Cluster mergeCluster = null;
                List<Cluster> existingClusters = newClusters.clusters;
                byte[] bases = cluster.encoded;
                for (int j = 0; j < existingClusters.size(); j++)
                {
                    Cluster other = existingClusters.get(j);
                    thisDifferentSite = difference.distance(bases, other.encoded, thisIterationMaxDifference);

                    if (thisDifferentSite > thisIterationMaxDifference)
                    {
                        continue;
                    }
                    if (thisDifferentSite < thisIterationMaxDifference)
                    {
                        // Any pair closer than the current level should already have merged at a
                        // lower level. A smaller distance here breaks that invariant.
                        throw new IllegalStateException("thisIterationMaxDifferences=" + thisIterationMaxDifference
                                + " thisDifferentSite=" + thisDifferentSite
                                + " between " + cluster.name + " and " + other.name);
                    }
                    mergeCluster = other;
                    break;
                }

                if (mergeCluster == null)
                {
                    Cluster lowProbCluster = cluster;
                    newClusters.clusters.add(lowProbCluster);
                    for (String seq : lowProbCluster.getCounts().keySet()) {
                        newClusters.clusterMap.put(seq, lowProbCluster);
                    }
                }
                else
                {
                    for(Map.Entry<String, Integer> entry : cluster.getCounts().entrySet()) {
                        mergeCluster.addCount(entry.getKey(), entry.getValue());
                        newClusters.clusterMap.put(entry.getKey(), mergeCluster);
                    }
                    // A new representative shifts distances, so the same level is run again before
                    // going higher.
                    clustersChanged |= mergeCluster.updateRepresentative(difference);
                }
            }

            clusters = newClusters;
            clusters.sortClusters();

            if (!clustersChanged)
                ++thisIterationMaxDifference;
        }

        return clusters;
    }

    static class DifferenceMatrix
    {
        int[][] distances;
        String symbols;
        /**
         * Characters outside the symbols map to symbols.length(), the extra last row and column of
         * distances.
         */
        byte[] codeOf; // index into symbols for each character code
        private double meanDistance;

        /**
         * @param scoresMatrix a symmetric matrix. Only the alphabet of the score matrix is required, not ambiguity
         *                     symbols.
         */
        public DifferenceMatrix(Scores scoresMatrix)
        {
            String validAlphabet = scoresMatrix.getAlphabet();
            StringBuilder allSymbols = new StringBuilder(validAlphabet);
            // Nucleotide scores select nucleotide states. Any other scores select amino acids.
            boolean isGap = scoresMatrix instanceof NucleotideScores;
            List<State> allStates;
            if (isGap)
            {
                allStates = Nucleotides.getStates();
            }
            else
            {
                allStates = AminoAcids.getStates();
            }

            for (State s : allStates)
            {
                // Ambiguity codes that are not in the alphabet are appended after it. Their
                // distances are computed afterwards from their canonical states.
                if (!s.isAmbiguous() || s.isGap() || validAlphabet.contains(s.getCode()))
                {
                    continue;
                }
                allSymbols.append(s.getCode());
            }

            symbols = allSymbols.toString();

            codeOf = new byte[256];
            // Unknown characters map to symbols.length(). Characters above 255 would fall outside
            // this table.
            Arrays.fill(codeOf, (byte) symbols.length());
            char[] charArray = symbols.toCharArray();
            for (int i = 0; i < charArray.length; i++)
            {
                char symbol = charArray[i];
                codeOf[symbol] = (byte) i;
            }

            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;

            for (int x = 0; x < validAlphabet.length(); x++)
            {
                for (int y = 0; y < validAlphabet.length(); y++)
                {
                    int score = (int) scoresMatrix.getScore(validAlphabet.charAt(x), validAlphabet.charAt(y));
                    max = Math.max(max, score);
                    min = Math.min(min, score);
                }
            }
            // The largest spread of scores is used as the distance for unknown symbols, so they
            // count as maximally different.
            int total = max - min;

            distances = new int[symbols.length() + 1][symbols.length() + 1];
            for (int[] ints : distances)
            {
                Arrays.fill(ints, total);
            }
            for (int i = 0; i < distances.length; i++)
            {
                distances[i][i] = 0;
            }

            int distanceTotal = 0;
            int distanceStatesCount = 0;
            for (int x = 0; x < symbols.length(); x++)
            {
                for (int y = 0; y < symbols.length(); y++)
                {
                    int difference;
                    if (x == y)
                    {
                        difference = 0;
                    }
                    else if (x < validAlphabet.length() && y < validAlphabet.length())
                    {
                        char char1 = symbols.charAt(x);
                        char char2 = symbols.charAt(y);
                        int score12 = (int) scoresMatrix.getScore(char1, char2);
                        int score1 = (int) scoresMatrix.getScore(char1, char1);
                        int score2 = (int) scoresMatrix.getScore(char2, char2);
                        // The difference is measured from the higher self score. For example, self
                        // scores 5 and 4 with a pair score of -4 give 9.
                        difference = Math.max(score1, score2) - score12;
                        if (difference < 0)
                        {
                            throw new IllegalStateException();
                        }
                        // Only distinct, nonzero pairs in the upper triangle add to the mean
                        // distance used by threshold.
                        if (difference > 0 && x <= y)
                        {
                            distanceTotal += difference;
                            ++distanceStatesCount;
                        }
                    }
                    else
                    {
                        difference = total;
                    }
                    distances[x][y] = difference;
                }
            }


            for (int x = 0; x < symbols.length(); x++)
            {
                for (int y = 0; y < symbols.length(); y++)
                {
                    char symbol1 = symbols.charAt(x);
                    char symbol2 = symbols.charAt(y);
                    Set<State> states1 = statesFor(symbol1, isGap);
                    Set<State> states2 = statesFor(symbol2, isGap);

                    int maxDifference = 0;
                    for (State state1 : states1)
                    {
                        for (State state2 : states2)
                        {
                            // Ambiguous symbols take the largest distance over their canonical
                            // states.
                            byte index1 = codeOf[state1.getCode().charAt(0)];
                            byte index2 = codeOf[state2.getCode().charAt(0)];
                            maxDifference = Math.max(maxDifference, distances[index1][index2]);
                        }
                    }
                    // Earlier cells are overwritten as the loop goes, so later ambiguous cells may
                    // read values that were already replaced.
                    distances[x][y] = maxDifference;
                }
            }

            meanDistance = distanceTotal / (double) distanceStatesCount;
        }

        /**
         * @param sequence string to encode
         * @return a compressed byte[] representation of the sequence, which can be compared faster than the original
         * string.
         */
        public byte[] encode(String sequence)
        {
            byte[] vector = new byte[sequence.length()];
            for (int i = 0; i < vector.length; i++)
            {
                vector[i] = codeOf[sequence.charAt(i)];
            }
            return vector;
        }

        /**
         * @param s1                first sequence to compare
         * @param s2                second sequence to compare
         * @param differenceCeiling return value is exact if it's not more than differenceCeiling.
         *                          Otherwise differenceCeiling + 1 is returned.
         * @return difference between each pair of positions
         */
        public int distance(byte[] s1, byte[] s2, int differenceCeiling)
        {
            int distance = 0;
            // s2 must be at least as long as s1. Callers only compare encodings of the same
            // length.
            int length = s1.length;
            for (int i = 0; i < length; i++)
            {
                distance += distances[s1[i]][s2[i]];
                // Stopping early once the ceiling is passed keeps comparisons cheap at low
                // difference levels.
                if (distance > differenceCeiling)
                    return differenceCeiling + 1;
            }
            return distance;
        }

        /**
         * @param sequenceLength the length of the sequence the threshold is relative to
         * @param identity the identity threshold as a proportion of 1.0
         * @return the maxiumum difference score (@see {@link #distance(byte[], byte[], int)}
         *         between sequences of length <code>sequenceLength</code> .
         */
        public int threshold(int sequenceLength, double identity)
        {
            // the small offset guards against floating point rounding just below a whole number
            return (int) Math.floor((0.0001 + meanDistance * sequenceLength * (1.0 - identity)));
        }

        /**
         * Maps a symbol to its canonical states. An unambiguous symbol maps to its own state.
         */
        private Set<State> statesFor(char c, boolean isGap)
        {
            State state = isGap ? Nucleotides.getState(c) : AminoAcids.getState(c);
            return state.getCanonicalStates();
        }

    }
}
