/*
 * Accepts a primer candidate when it has at most maxCount mismatches and every mismatch index
 * falls inside a percentage window of the given sequence's length.
 */
package com.nordedex.plugins.primerDesign.testing;

public class PercentRangeConstraint implements PrimerConstraint {

    private final int minPercent;
    private final int maxPercent;
    private final int maxCount;

    public PercentRangeConstraint(int minPercent, int maxPercent, int maxCount) {
        this.minPercent = minPercent;
        this.maxPercent = maxPercent;
        this.maxCount = maxCount;
    }

    @Override
    public boolean matches(PrimerCandidate primerCandidate, CharSequence templateSeq) {
        if (primerCandidate.getGapPositions().size() > maxCount) {
            return false;
        }
        // Integer division truncates both bounds, and max becomes an inclusive index. For example,
        // a length of 20 with a 10–90% window gives min 2 and max 17, so only indices 2 to 17
        // pass.
        int min = Math.max(0, templateSeq.length() * minPercent / 100);
        int max = (templateSeq.length() * maxPercent / 100) - 1;

        for (int pos : primerCandidate.getGapPositions()) {
            if (pos < min || pos > max) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getMaxCount() {
        return maxCount;
    }
}
