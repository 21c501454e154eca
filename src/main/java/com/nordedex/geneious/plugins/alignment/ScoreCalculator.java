package com.nordedex.geneious.plugins.alignment;

/**
 * A ScoreCalculator returns the score of an alignment.
 */
public abstract class ScoreCalculator {
    /**
     * Shared scorer that reports no score, for callers with nothing to compute.
     */
    public static ScoreCalculator EMPTY = new ScoreCalculator() {
        @Override
        public Double getScore(CharSequence[] sequences) {
            return null;
        }
    };

    /**
     * Return the score for this alignment. Subclasses might either pass in the sequences themselves or have another reference.
     * @param sequences the aligned sequences
     * @return the score, or null if there is none
     */
    public abstract Double getScore(CharSequence[] sequences);

}
