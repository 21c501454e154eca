/*
 * Tallies, for one minimum quality, how many recorded scores reach it. It keeps separate counts
 * for scores passed to recordQuality and scores passed to recordTrimmedQuality, and renders them
 * as a percentage line. Each record call adds many scores of one value at once. The getters turn
 * the counts into percentages, and describe formats them, hiding them when unlicensed. equals and
 * hashCode cover the threshold and all four counters.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Helper class which keeps track of the total number of quality scores encountered which is greater than or equal
 * to a given quality threshold.
 */
public class ThresholdCount {

    private long total;
    private long totalTrimmed;
    private long aboveThreshold;
    private long aboveThresholdTrimmed;
    private int minQuality;

    ThresholdCount(int minQuality) {
        this.minQuality = minQuality;
    }

    /**
     * numQualities lets one distribution entry be added in a single call. For example, score 25
     * with 40 occurrences and minQuality 30 adds 40 to total but nothing to aboveThreshold.
     */
    public void recordQuality(int score, long numQualities) {
        total += numQualities;
        if (score >= minQuality) {
            aboveThreshold += numQualities;
        }
    }

    public void recordTrimmedQuality(int score, long numQualities) {
        totalTrimmed += numQualities;
        if (score >= minQuality) {
            aboveThresholdTrimmed += numQualities;
        }
    }

    /**
     * Returns 0 instead of dividing by zero when nothing was recorded; 45 above out of 60 gives
     * 75.0.
     */
    public double getPercentAboveThreshold() {
        if (total == 0) {
            return 0;
        }
        return 100 * ((double)aboveThreshold)/total;
    }

    public double getPercentAboveThresholdTrimmed() {
        if (totalTrimmed == 0) {
            return 0;
        }
        return 100 * ((double)aboveThresholdTrimmed)/totalTrimmed;
    }

    /**
     * When the first tally is empty its text is replaced by the second's, so no suffix appears.
     * The suffix also disappears when both round to the same one-decimal string, e.g. 75.04 and
     * 74.96 both give "75.0%".
     */
    public String describe() {
        String str = getLabel() + ": ";
        if (!License.isLicensed()) {
            str += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            String percentNoTrim = String.format("%1.1f%%", getPercentAboveThreshold());
            String percentTrimmed = String.format("%1.1f%%", getPercentAboveThresholdTrimmed());
            if(total == 0) {
                percentNoTrim = percentTrimmed;
            }

            str += percentNoTrim;
            if(!percentNoTrim.equals(percentTrimmed)) {
                str += "<font color=#696969>" + "  (" + percentTrimmed + " incl. trim)" + "</font>";
            }
        }
        return str;
    }

    public String getLabel() {
        return "At least Q" + minQuality;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThresholdCount that = (ThresholdCount) o;

        if (minQuality != that.minQuality) return false;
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
        result = 31 * result + minQuality;
        return result;
    }

    public int getMinQuality() {
        return minQuality;
    }
}
