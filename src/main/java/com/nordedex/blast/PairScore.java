/*
 * Holds one scored hit between two sequence indexes, orienting the hit's positions so that each
 * position belongs to its own id.
 */
package com.nordedex.blast;

/**
 * Represents a pairwise alignment score between two sequences (one is called id1, the other id2.)
 */
public final class PairScore implements Comparable<PairScore> {
    public final float score;
    public final boolean isReverse;
    public final int id1, id2;
    public final int id1Position, id2Position;
    public final int hitLength;
    public final boolean id1IsQuery;

    /**
     * If id1 equals id2, id1 becomes the query and id2 the hit sequence; otherwise the hit
     * sequence is id1 and the id1 argument becomes id2.
     */
    public PairScore(GeneiousBlast.BlastResult result, int id1, int id2, float score) {
        // Stored as a magnitude, so -5 and 5 rank equally.
        this.score = Math.abs(score);
        isReverse = result.reverse;
        hitLength = result.matchLength;
        if(id1 == id2) {
            id1IsQuery = true;
            this.id1 = id1;
            id1Position = result.queryPosition;
            this.id2 = result.sequenceID;
            id2Position = result.sequencePosition;
        } else {
            id1IsQuery = false;
            this.id1 = result.sequenceID;
            id1Position = result.sequencePosition;
            this.id2 = id1;
            id2Position = result.queryPosition;
        }

    }

    public int compareTo(PairScore ps2) {
        // The arguments are swapped, so sorting puts the highest score first.
        return Float.valueOf(ps2.score).compareTo(score);
    }
}
