/*
 * Turns weighted value counts into integer ranks for each cluster, in two phases. accumulateScores
 * adds each entry's weight to every token under that entry's cluster name, and it may be called
 * several times. computeRanks then sorts each cluster's totals and replaces them with 1-based
 * ranks. getRank and getRankOrDefault only read those ranks, so they find nothing until
 * computeRanks has run.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Compute numeric ranks for clusters based on value counts. Useful when comparing value counts of different
 * clusters so these can be compared numerically.
 * 
 * Supports repeated calls to {@link #accumulateScores}, one call for each group of clusters.
 * 
 */
public class ClusterRanker {
    private static class ScoreTotal {
        double total;
    }

    private static class ScoredValue {
        String value;
        double score;

        public ScoredValue(String value, double score) {
            this.value = value;
            this.score = score;
        }
    }

    /**
     * Running weight totals per cluster name and token; computeRanks empties this map and then
     * sets it to null.
     */
    private Map<String, Map<String, ScoreTotal>> valueScores = new HashMap<>();
    private Map<String, Map<String, Integer>> valueRanks = new HashMap<>();

    public void accumulateScores(Map<String, NextgenBiologicsAnnotator.AnnotationEntry> results) {
        for (Map.Entry<String, NextgenBiologicsAnnotator.AnnotationEntry> resultEntry : results.entrySet()) {
            String clusterName = resultEntry.getKey();
            NextgenBiologicsAnnotator.AnnotationEntry annotationEntry = resultEntry.getValue();
            // Every token of the entry gets the full weight, and a token listed twice gets it
            // twice; e.g. weight 2.5 with values [A, A, B] adds 5.0 to A and 2.5 to B.
            double value = annotationEntry.weight;
            
            for (String token : annotationEntry.values) {
                valueScores.computeIfAbsent(clusterName, s -> new HashMap<>())
                        .computeIfAbsent(token, s -> new ScoreTotal())
                        .total += value;
            }
        }
    }

    /**
     * Must be called once,  after the last {@link #accumulateScores} call.
     */
    public void computeRanks() {
        // Iterates over a copy of the keys because each cluster is removed from the map inside the
        // loop.
        for (String clusterName : new HashSet<>(valueScores.keySet())) {
            Map<String, ScoreTotal> values = valueScores.remove(clusterName);
            List<ScoredValue> sortedValues = new ArrayList<>(values.size());
            for (Map.Entry<String, ScoreTotal> e : values.entrySet()) {
                sortedValues.add(new ScoredValue(e.getKey(), e.getValue().total));
            }

            // The order comes from NextgenBiologicsSummary.compareClusters, and whichever value
            // sorts first receives rank 1.
            sortedValues.sort((scoredValue, scoredValue2) -> NextgenBiologicsSummary.compareClusters(clusterName, scoredValue.score, scoredValue2.score, scoredValue.value, scoredValue2.value));
            Map<String, Integer> ranks = new HashMap<>(sortedValues.size());
            for (int i = 0; i < sortedValues.size(); i++) {
                  ranks.put(sortedValues.get(i).value, i+1);
            }

            valueRanks.put(clusterName, ranks);
        }
        // From here on, a second computeRanks, or an accumulateScores call with any token to add,
        // dereferences null.
        valueScores = null;
    }

    public String getRankOrDefault(String clusterName, String value, boolean defaultOnMissing, String valueIfMissing) {
        int rank = getRank(clusterName, value, defaultOnMissing);
        return rank >= 0 ? ""+rank : valueIfMissing;
    }
    
    /**
     * With defaultOnMissing set, returns -1 instead of throwing, both for an unknown cluster and
     * for an unknown value; real ranks start at 1.
     */
    public int getRank(String clusterName, String value, boolean defaultOnMissing) {
        Map<String, Integer> ranks = valueRanks.get(clusterName);
        if (ranks == null) {
            if (defaultOnMissing) {
                return -1;
            } else {
                throw new IllegalStateException("No entry for cluster name " + clusterName + " values = " + valueRanks.keySet());
            }
        }
        Integer rank = ranks.get(value);
        if (rank == null) {
            if (defaultOnMissing) {
                return -1;
            } else {
                throw new IllegalStateException("No entry for cluster name:value " + clusterName + ":" + value);
            }
        }
        return rank;
    }
}
