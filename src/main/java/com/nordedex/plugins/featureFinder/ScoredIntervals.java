/*
 * Holds hit intervals together with a Score and a required percentage. MatchGroupFinder.MatchGroup
 * builds one per group by summing the values and totals of its hits. FeatureSequence keeps only
 * groups that pass isAboveThreshold. Score turns a value and a total into a percentage, where a
 * value of zero gives 100.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.Percentage;

import java.util.List;

/**
 * Intervals with a score associated
 */
class ScoredIntervals {
    private final Score score;
    private final List<SequenceAnnotationInterval> intervals;
    /**
     * The required size of the match
     */
    private final int size;

    ScoredIntervals(List<SequenceAnnotationInterval> intervals, Score score, int size) {
        this.size = size;
        this.score = score;
        this.intervals = intervals;
    }

    Score getScore() {
        return score;
    }

    List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    /**
     * Passes when the percentage reaches size, inclusive. For example, value 3 over total 40 gives
     * 92.5, which passes for size 90.
     */
    boolean isAboveThreshold() {
        return score.toPercentage().doubleValue() >= size;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // getClass is compared, so a MatchGroup never equals a plain ScoredIntervals with the same
        // fields.
        if (other == null || getClass() != other.getClass()) return false;

        ScoredIntervals that = (ScoredIntervals) other;

        if (size != that.size) return false;
        if (intervals != null ? !intervals.equals(that.intervals) : that.intervals != null) return false;
        if (score != null ? !score.equals(that.score) : that.score != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = score != null ? score.hashCode() : 0;
        result = 31 * result + (intervals != null ? intervals.hashCode() : 0);
        result = 31 * result + size;
        return result;
    }

    protected static class Score {
        private final double value;
        private final int total;

        Score(double value, int totalSequenceLength) {
            // Values within 1e-7 of an integer are snapped to it, so a summed 2.9999999999 gives a
            // Score equal to one built from 3 under equals and hashCode.
            if(Math.abs(value - Math.round(value)) < 0.0000001) {
                // Round values that are within floating-point error of an integer
                value = Math.round(value);
            }
            this.value = value;
            this.total = totalSequenceLength;
        }

        Percentage toPercentage() {
            // value is treated as the amount missing from total: 100 × (1 − value/total). An exact
            // 100 gets 0 as Percentage's second argument, and any other result gets 2.
            double percentage = 100 * (1 - (value / total));
            return new Percentage(percentage, percentage == 100.0 ? 0 : 2);
        }

        public double getValue() {
            return value;
        }

        public int getTotal() {
            return total;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            Score score = (Score) other;

            if (Double.compare(score.value, value) != 0) return false;
            if (total != score.total) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the double's bits the same way Double.hashCode does, which matches the
            // Double.compare test in equals.
            long temp;
            temp = Double.doubleToLongBits(value);
            int result = (int) (temp ^ (temp >>> 32));
            result = 31 * result + total;
            return result;
        }
    }
}
