/*
 * Keeps word hits in two parallel integer lists that addMatch grows together, so entry i of each
 * describes the same hit.
 */
package com.nordedex.blast;

import com.nordedex.utilities.IntArray;

import java.util.ArrayList;

public class PartialMatches
{
	public ArrayList words = new ArrayList();
	public IntArray queryPositions = new IntArray(5);
	public IntArray subjectPositions = new IntArray(5);

	public void addMatch(int queryPosition, int subjectPosition)
	{
		queryPositions.add(queryPosition);
		subjectPositions.add(subjectPosition);
	}

}
