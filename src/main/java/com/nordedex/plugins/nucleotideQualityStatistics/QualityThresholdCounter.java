/*
 * Counts, for one quality threshold, how many positions reach it, in two independent tallies. In
 * the calculator, addValue receives untrimmed positions and addTrimmedValue receives every
 * position including trimmed ones. describe shows the first percentage, with the second beside it
 * marked 'incl. trim'.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Keeps track of the percentage of sequence positions that are at or above a specific quality threshold (e.g. >=Q20)
 *
 */
public class QualityThresholdCounter {
    /**
     * total and aboveThreshold are filled by addValue; totalTrimmed and aboveThresholdTrimmed are
     * filled by addTrimmedValue.
     */
    private long total;
    private long totalTrimmed;
    private long aboveThreshold;
    private long aboveThresholdTrimmed;
    private int threshold;

    QualityThresholdCounter(int threshold) {
        this.threshold = threshold;
    }

    public void addValue(int quality, long count) {
        total+=count;
        // The test is at-or-above, so a quality equal to the threshold counts: Q20 passes a
        // threshold of 20.
        if(quality >= threshold) {
            aboveThreshold+=count;
        }
    }

    public void addTrimmedValue(int quality, long count) {
        totalTrimmed+=count;
        if(quality >= threshold) {
            aboveThresholdTrimmed+=count;
        }
    }

    public double percentAboveThreshold() {
        // Returns 0 instead of dividing by zero when nothing was added; otherwise 45 above out of
        // 60 gives 75.0.
        if(total==0) {
            return 0;
        }
        return 100.0*aboveThreshold/total;
    }

    public double trimmedPercentAboveThreshold() {
        if(totalTrimmed==0) {
            return 0;
        }
        return 100.0 * aboveThresholdTrimmed /totalTrimmed;
    }

    public String describe() {
        String content = "At least Q" + threshold + ": ";
        if(License.isProVersion()) {
            String percentAboveTrimmed = String.format("%1.1f%%", trimmedPercentAboveThreshold());
            String percentAbove = String.format("%1.1f%%", percentAboveThreshold());
            // With no addValue input, the percentage including trim is shown alone, since the two
            // strings then match.
            if(total==0) {
                percentAbove = percentAboveTrimmed;
            }
            content +=  percentAbove;
            // Compares the formatted strings, so percentages that round to the same one decimal
            // show no suffix. For example, 95.0% and 94.2% give 'At least Q20: 95.0%  (94.2% incl.
            // trim)'.
            if(!percentAbove.equals(percentAboveTrimmed)) {
                content += "<font color=#696969>  (" + percentAboveTrimmed + " incl. trim)</font>";
            }
        } else {
            content += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        return content;
    }

    /**
     * Equality compares the threshold and all four tallies; these change with every added value,
     * and so does hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QualityThresholdCounter that = (QualityThresholdCounter) o;

        if (threshold != that.threshold) return false;
        if (aboveThreshold != that.aboveThreshold) return false;
        if (aboveThresholdTrimmed != that.aboveThresholdTrimmed) return false;
        if (total != that.total) return false;
        if (totalTrimmed != that.totalTrimmed) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (total ^ (total >>> 32));
        result = 31 * result + (int) (totalTrimmed ^ (totalTrimmed >>> 32));
        result = 31 * result + (int) (aboveThreshold ^ (aboveThreshold >>> 32));
        result = 31 * result + (int) (aboveThresholdTrimmed ^ (aboveThresholdTrimmed >>> 32));
        result = 31 * result + threshold;
        return result;
    }

    public int getThreshold() {
        return threshold;
    }
}
