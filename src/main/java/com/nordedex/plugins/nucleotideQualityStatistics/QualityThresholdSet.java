/*
 * Fans each added quality out to one counter per threshold, kept in the order the thresholds were
 * given.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of QualityThresholdCounter counters at various thresholds
 *
 */
public class QualityThresholdSet {
    private List<QualityThresholdCounter> counters = new ArrayList<QualityThresholdCounter>();

    /**
     * Returns the list held in the field itself; the calculator reads it to build one line per
     * counter.
     */
    public List<QualityThresholdCounter> getCounters() {
        return counters;
    }

    /**
     * Each given value makes its own counter, so a repeated threshold would give a repeated
     * counter; thresholdValues passes distinct values.
     */
    public QualityThresholdSet(int... thresholds) {
        for(int threshold : thresholds) {
            counters.add(new QualityThresholdCounter(threshold));
        }
    }

    /**
     * Forwards to every counter; addValue below does the same for the other tally.
     */
    public void addTrimmedValue(int quality, long count) {
        for(int i=0; i<counters.size(); i++) {
            counters.get(i).addTrimmedValue(quality, count);
        }
    }

    public void addValue(int quality, long count) {
        for(int i=0; i<counters.size(); i++) {
            counters.get(i).addValue(quality, count);
        }
    }
}
