/*
 * Holds two sets of eight integer scores, a primary and a secondary, each giving one value per
 * penalty number 1 to 4 depending on whether a predicate held. getScore picks the set by the
 * primary flag, then the value by penalty and predicate. Scores has no setters and plus builds a
 * new instance, so the shown methods never change the shared DEFAULT and ZERO constants.
 */
package com.nordedex.plugins.nextgenBiologics;

public class ScoringParameters {
    public static class Scores {
        private int penalty1IfTrue;
        private int penalty1IfFalse;
        private int penalty2IfTrue;
        private int penalty2IfFalse;
        private int penalty3IfTrue;
        private int penalty3IfFalse;

        private int getPenalty4IfTrue;
        private int getPenalty4IfFalse;

        public Scores(int penalty1IfTrue, int penalty1IfFalse, int penalty2IfTrue, int penalty2IfFalse, int penalty3IfTrue, int penalty3IfFalse, int getPenalty4IfTrue, int getPenalty4IfFalse) {
            this.penalty1IfTrue = penalty1IfTrue;
            this.penalty1IfFalse = penalty1IfFalse;
            this.penalty2IfTrue = penalty2IfTrue;
            this.penalty2IfFalse = penalty2IfFalse;
            this.penalty3IfTrue = penalty3IfTrue;
            this.penalty3IfFalse = penalty3IfFalse;
            this.getPenalty4IfTrue = getPenalty4IfTrue;
            this.getPenalty4IfFalse = getPenalty4IfFalse;
        }

        /**
         * Only penalty numbers 1 to 4 are valid. With DEFAULT's primary scores, get(1, false)
         * returns 5 and get(3, true) returns 8.
         */
        public int get(int penalty, boolean predicate) {
            if(penalty == 1) {
                return predicate ? penalty1IfTrue : penalty1IfFalse;
            }
            else if(penalty == 2) {
                return predicate ? penalty2IfTrue : penalty2IfFalse;
            }
            else if(penalty == 3) {
                return predicate ? penalty3IfTrue : penalty3IfFalse;
            }
            else if(penalty == 4) {
                return predicate ? getPenalty4IfTrue : getPenalty4IfFalse;
            }
            else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * The eight offsets follow constructor order, the true value then the false value for
         * penalties 1 to 4. For example, plus({1,0,0,0,0,0,0,0}) on DEFAULT's primary raises
         * penalty 1's true score from 0 to 1 and leaves the receiver unchanged.
         */
        public Scores plus(int[] scores) {
            if(scores.length != 8) {
                throw new IllegalArgumentException();
            }
            return new Scores(penalty1IfTrue + scores[0],
                    penalty1IfFalse + scores[1],
                    penalty2IfTrue + scores[2],
                    penalty2IfFalse + scores[3],
                    penalty3IfTrue + scores[4],
                    penalty3IfFalse + scores[5],
                    getPenalty4IfTrue + scores[6],
                    getPenalty4IfFalse + scores[7]);
        }
    }



    /**
     * With DEFAULT, getScore(2, false, true) is -1 from the primary set, and getScore(2, false,
     * false) is 0 from the secondary set.
     */
    public int getScore(int penalty, boolean predicate, boolean primary) {
        return (primary ? this.primary : secondary).get(penalty, predicate);
    }

    public ScoringParameters(Scores primary, Scores secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    private Scores primary;
    private Scores secondary;

    public Scores getPrimary() {
        return primary;
    }

    public Scores getSecondary() {
        return secondary;
    }

    public static final ScoringParameters DEFAULT = new ScoringParameters(new Scores(0, 5, 2, -1, 8, 2, 0, 0),
            new Scores(0, -3, 2, 0, 4, 0, 0, 0));

    private static final Scores ZERO_SCORES = new Scores(0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Both sides share one all-zero Scores instance, so every lookup returns 0.
     */
    public static final ScoringParameters ZERO = new ScoringParameters(ZERO_SCORES, ZERO_SCORES);
}
