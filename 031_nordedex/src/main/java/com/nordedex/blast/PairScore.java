/*
 * Turns one search result into a pair of sequence indices with offsets and a non-negative score,
 * ordered so that sorting puts the highest score first.
 */
package com.nordedex.blast;

import com.nordedex.blast.BlastDatabase.BlastResult;

public final class PairScore implements Comparable
{
	public final float score;

	public final int firstIndex;
    public final int otherIndex;
	public final int firstOffset;
	public final int secondOffset;

	public final int length;

	public final BlastResult result;
	public final boolean reversed;
	public final boolean swapped;

	public PairScore(BlastResult result, int sequenceIndex, int pivotIndex, float score)
	{
		this.result = result;
		this.score = Math.abs(score);
		this.reversed = result.reversed;
		length = result.length;
		// Whichever branch runs, a pivot that is one of the pair ends up in otherIndex, and the
		// offsets follow their sequences.
		if (sequenceIndex == pivotIndex) {
			swapped = true;
			otherIndex = sequenceIndex;
			firstOffset = result.subjectStart;
			firstIndex = result.sequenceIndex;
			secondOffset = result.queryStart;
		} else {
			swapped = false;
			otherIndex = result.sequenceIndex;
			firstOffset = result.queryStart;
			firstIndex = sequenceIndex;
			secondOffset = result.subjectStart;
		}
	}
   public int compareByScore(PairScore p)
   {
	   float ps = p.score;
	   // The arguments are reversed on purpose, so for scores 5 and 3 the 5 sorts first.
	   return Float.valueOf(ps).compareTo(score);
   }

    public int compareTo(Object o)
   {
	   return compareByScore((PairScore) o);
   }
}
