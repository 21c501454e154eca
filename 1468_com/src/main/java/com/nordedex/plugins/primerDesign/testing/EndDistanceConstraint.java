/*
 * Accepts a primer candidate only when it has at most maxCount mismatch positions and, if an end
 * distance is set, none of them lies within that many positions of the end of the given sequence.
 */
package com.nordedex.plugins.primerDesign.testing;

public class EndDistanceConstraint implements PrimerConstraint {

    private final int maxCount;
    private final Integer endDistance;

    public EndDistanceConstraint(int maxCount, Integer endDistance) {
        this.maxCount = maxCount;
        this.endDistance = endDistance;
    }

    @Override
    public boolean matches(PrimerCandidate primerCandidate, CharSequence templateSeq) {
        if (primerCandidate.getGapPositions().size() > maxCount) {
            return false;
        }

        // A null endDistance switches the position check off. For example, with a 20-base sequence
        // and endDistance 3, any mismatch at index 17 or later rejects the candidate.
        if (endDistance != null) {
            for (int pos : primerCandidate.getGapPositions()) {
                if (pos >= (templateSeq.length() - endDistance)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int getMaxCount() {
        return maxCount;
    }
}
