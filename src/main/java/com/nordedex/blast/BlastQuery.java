/*
 * Carries one query sequence and the parameters that control word matching, extension and logging
 * during a database search.
 */
package com.nordedex.blast;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

public class BlastQuery
{
	/* scoring parameters */
	public float dropoff = 0.5f;
	public Scores scores = ScoresFactory.generateScores("Blosum45");

	public String sequence;

	/* interval between progress log messages */
	public long progressIntervalMillis = 5000;

	/**
	 * At 0, a hit on a new diagonal is extended at once, with no second hit needed.
	 */
	public int hitWindow = 0;

	public float wordThreshold = 0.0f;

    public BlastQuery(String sequence, Scores scores, float dropoff, float wordThreshold)
	{
        this.wordThreshold = wordThreshold;
		this.sequence = sequence;
		this.scores = scores;
		this.dropoff = dropoff;
	}
}
