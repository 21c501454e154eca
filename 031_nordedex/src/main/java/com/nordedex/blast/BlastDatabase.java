package com.nordedex.blast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.Utils;

/**
 * Word index over stored sequences: heads holds, for each word code, the offset of the newest
 * entry in entries, and each entry is three ints (sequence index, position, offset of the next
 * entry), forming a linked list per word.
 */
public class BlastDatabase
{
	public BlastDatabase()
	{
	}

	public char[] toAlphabet(String s)
	{
		return mapper.filterToAlphabet(s);
	}

	public void setMapper(WordMapper mapper)
	{
		this.mapper = mapper;
		Logs.logFine("creating database for "+mapper.getWordSpace()+" words");
		heads = new int[mapper.getWordSpace()];

		entries = new IntArray(1000);
	}

	public BlastDatabase(WordMapper mapper)
	{
		setMapper(mapper);
	}

	/** add a sequence into the database
	 */
	public void addSequence(String sequence, int index)
	{
		char[] a = toAlphabet(sequence);
		sequences.put(index, a);
		indexSequence(index, a);
	}

	private void indexSequence(int index, char[] a)
	{
		// A sequence shorter than the word size gives a negative maxPosition and adds no entries.
		int maxPosition = a.length-mapper.getWordSize();

		entries.ensureCapacity(entries.size + (maxPosition+1)*3);

		for (int position = 0; position <= maxPosition; position++) {
			wordCount++;
			
			int word = mapper.wordAt(a, position);
			int head = heads[word];
			// Offset 0 marks an empty list, so the first entry written at offset 0 can never be
			// reached by a walk; a following entry pointing to it ends the list instead.
			if (head == 0) distinctWords++;

			int entry = entries.size;
			entries.size+=3;
			entries.values[entry] = index;
			entries.values[entry+1] = position;
			entries.values[entry+2] = head;

			heads[word] = entry;
		}
	}

	/**
	 * Indexes the current query's neighbourhood words under sequence index 0, in the same
	 * linked-list layout as stored sequences.
	 */
	private void indexNeighborhoods(char[] a)
	{
		int maxPosition = a.length-mapper.getWordSize();

		for (int position = 0; position <= maxPosition; position++) {
			wordCount++;
			int[] words = queryNeighborhoods[position];
			entries.ensureCapacity(entries.size + words.length*3);

			for (int i=0; i<words.length; i++) {
				int word = words[i];
				int head = heads[word];
				if (head == 0) distinctWords++;

				int entry = entries.size;
				entries.size+=3;
				entries.values[entry] = 0;
				entries.values[entry+1] = position;
				entries.values[entry+2] = head;

				heads[word] = entry;
			}
		}
	}

	private HashMap sequences = new HashMap(1000);

	private int[] heads;
	private IntArray entries;

	private int extendRight;
	private int extendLeft;

	private WordMapper mapper;

	private BlastQuery query;
	private char[] queryChars;

	public int wordSize;
	public int queryLength;
	public int[] queryWords;
    public int[][] queryNeighborhoods;

	/** set the query and index its word neighborhoods
	 */
    public void setQuery(BlastQuery query)
    {
        initQuery(query, true);
    }

	/**
	 * Neighbourhoods are capped at 100 words per position; with idx false they are only computed,
	 * not indexed.
	 */
	public void initQuery(BlastQuery query, boolean idx)
	{
		this.query = query;
		queryChars = toAlphabet(query.sequence);
		wordSize = mapper.getWordSize();
		queryLength = queryChars.length;

		// collect words and neighborhoods
		queryWords = new int[queryLength];
		queryNeighborhoods = new int[queryLength][];
		// Only positions up to queryLength-wordSize get words; later slots stay 0 and null.
		for (int position = 0; position <= queryLength-wordSize; position++) {
			queryWords[position] = mapper.wordAt(queryChars, position);
			queryNeighborhoods[position] = mapper.neighborhoodWords(queryWords[position], query.wordThreshold, query.scores, 100);
		}
		if (idx) indexNeighborhoods(queryChars);

	}

	private int wordCount;
	private int distinctWords;

    /**
     * Needs a query set first; for nucleotide scores the reverse complement is also scanned and
     * wins only on a strictly higher score.
     */
    public BlastResult findBestMatch(String sequence)
    {
        BlastResult r = scanSequence(toAlphabet(sequence), false);
	    if (query.scores instanceof NucleotideScores) { // check reverse complement
		    BlastResult r2 = scanSequence(toAlphabet(Utils.reverseComplement(sequence)), true);
		    if (r == null) {
			    return r2;
		    } else if (r2 != null && r2.score > r.score) {
			    return r2;
		    }
	    }
	    return r;
    }

	private BlastResult scanSequence(char[] a, boolean b)
	{
		long t = System.currentTimeMillis();

		PartialMatches partials = null;
		int subjectLength = a.length;
		
		int word = -1;
		int pos = 0;
		// Walks every word of the subject, updating the word code by rolling rather than
		// recomputing it.
		int lastPos = subjectLength-wordSize;
		while (pos <= lastPos) {
			// for the first iteration through we need to compute the full word, for subsequent iterations
			// we can speed it up by using the offset form
			if (pos == 0) {
				word = mapper.wordAt(a, 0);
			} else {
				word = mapper.nextWord(word, a, pos);
			}
			int hit = heads[word];
			// The loop stops at offset 0, which is the end-of-list marker.
			while (hit > 0) {
				int position = entries.values[hit+1];
				hit = entries.values[hit+2];
				int offset = pos-position;
				// collect the word hit records for later ungapped extension
				if (partials == null) partials = new PartialMatches();
				partials.addMatch(pos, offset);
			}
			pos++;
		}
		Logs.logFine("took "+(System.currentTimeMillis()-t)+" to create partials (length "+subjectLength+")");
        if (partials == null) return null;

        // now do the ungapped extensions and keep the best scoring one
		BlastStatistics statistics = new BlastStatistics();

		BlastResult r = scoreMatches(query, partials, a, 0, null, statistics, b);

        Logs.logFine("took "+(System.currentTimeMillis()-t)+" to complete scoring =");

        return r;
    }

	public List searchDatabase(BlastQuery q)
	{
		return searchDatabaseCancellable(q, null);
	}

	/**
	 * Sorts hits by diagonal, then runs one ungapped extension per uncovered hit and keeps the
	 * best in one record per sequence; with a results map that record is shared across calls, so
	 * the reverse strand can overwrite the forward one.
	 */
	public BlastResult scoreMatches(BlastQuery q, PartialMatches p, char[] a, int sequenceIndex, HashMap results, BlastStatistics statistics, boolean forceReversed)
	{
		BlastResult best = null;
		long t = System.currentTimeMillis();
		// sort them by diagonal, keeping the positions in step
		ArrayUtilities.sortParallel(p.subjectPositions.values, p.queryPositions.values, 0, p.subjectPositions.size);
		Logs.logFine("sorting array of length "+p.subjectPositions.size+" in "+(System.currentTimeMillis()-t));

		int lastDiagonal = Integer.MIN_VALUE;
		int lastFromPos = -1;
		int lastHitPos = -1;
		int lastToPos = -1;

		for (int i=0; i<p.subjectPositions.size; i++) {
			int diagonal = p.subjectPositions.values[i];
			int queryPosition = p.queryPositions.values[i];
			statistics.pairsExamined++;
			if (diagonal == lastDiagonal) {
				// if this one is not in a region covered by the last match extension, then do the ungapped extension
				// but don't do it on this diagonal if the sequence does not have two hits within the hit-window: so
				// run over the top until a new hit position on the same diagonal comes up
				if (queryPosition >= lastFromPos && queryPosition <= lastToPos) {
					// covered by the last extension
					continue;
				} else if (q.hitWindow > 0 && queryPosition > lastHitPos + q.hitWindow) {
					// more than the hit-window away from the last hit on this diagonal, so we can't do
					// an ungapped extension yet
					lastHitPos = queryPosition;
					continue;
				}
				lastHitPos = queryPosition;
			} else if (q.hitWindow > 0) {
				// this is a new diagonal and we have a hit window restriction, so don't do the ungapped extension,
				// just note the hit position in case the scores go over the top
				lastDiagonal = diagonal;
				lastFromPos = -1;
				lastToPos = -1;
				lastHitPos = queryPosition;
				continue;
			}
			// we need to perform the ungapped extension
			int subjectPosition = queryPosition-diagonal;
			assert(subjectPosition >= 0);
			float score = extendAlignment(queryChars, a, queryLength, a.length, subjectPosition, queryPosition, wordSize, q.scores, q.dropoff);

			statistics.extensions++;
			int totalLength = extendRight+extendLeft;
			if (totalLength > 1000) statistics.longExtensions++;
			statistics.totalOverlap += (totalLength);

            // we need to compare this with the best so far
            if (best == null && results != null) {
                best = (BlastResult) results.get(sequenceIndex);
            }

            if (best == null) {
                best = new BlastResult();
                if (results != null) {
	                results.put(sequenceIndex, best);
                }
                // Starting at -1 makes any non-negative score replace the empty record.
                best.score = -1;
            }

			lastDiagonal = diagonal;
			lastFromPos = queryPosition-extendLeft;
			lastToPos = queryPosition+extendRight;

			// see if the score for this alignment is better than the best so far and if so save it
			if (score > best.score) {
					Logs.logFine("score ="+score);
					best.score = score;
					best.sequenceIndex = sequenceIndex;
					best.queryStart = queryPosition-extendLeft;
					best.subjectStart = subjectPosition-extendLeft;
					// Length counts the seed word's first character plus both extensions; for
					// example a left extension of 3 and right extension of 10 give 14.
					best.length = extendRight+extendLeft+1;
					best.reversed = forceReversed;
            }
		}
        return best;
	}

	/**
	 * Searches each strand of a nucleotide query; the query's sequence is replaced by its reverse
	 * complement and left that way, so a BlastQuery should not be reused afterwards. Cancelling
	 * stops early and returns what has been scored so far.
	 */
	public List searchDatabaseCancellable(BlastQuery q, CancelAction cancelAction)
	{
		long t = System.currentTimeMillis();
		BlastStatistics statistics = new BlastStatistics();

		new LinkedList();

		// save the best result for each sequence
		HashMap results = new HashMap(1000);
        HashMap resultPartials = new HashMap();

		Logs.logFine("searching database of "+sequences.size()+" sequences");

		long now = t;

        int strands = 1;
        if (q.scores instanceof NucleotideScores) {
            strands = 2;
        }
        for (int st = 0; st < strands; st++) {
            // search with the reverse complement of the query on the second strand
            if (st > 0) {
                // Partials from the first strand stay in resultPartials, so the second pass
                // rescores them together with the new hits and marks them all as reversed.
                q.sequence = Utils.reverseComplement(q.sequence);
                initQuery(q, false);
            } else {
                initQuery(q, false);
            }

            for (int queryPosition = 0; queryPosition <= queryLength-wordSize; queryPosition++) {

                now = System.currentTimeMillis();
                if (cancelAction != null && cancelAction.getCancel()) break;

                if (now > t+q.progressIntervalMillis) {
                    t = now;
                    Logs.logFine("found partials for "+queryPosition+" of "+(queryLength-wordSize));
                }

                int[] neighborWords = queryNeighborhoods[queryPosition];
                for (int v=0; v<neighborWords.length; ++v) {
                    int word = neighborWords[v];

                    int hit = heads[word];
                    while (hit > 0) {
                        int sequenceIndex = entries.values[hit];
                        int position = entries.values[hit+1];
                        hit = entries.values[hit+2];

                        statistics.hits++;
                        int diagonal = position-queryPosition;
                        PartialMatches partials = (PartialMatches) resultPartials.get(sequenceIndex);
                        if (partials == null) {
                            partials = new PartialMatches();
                            resultPartials.put(sequenceIndex, partials);
                        }
                        partials.addMatch(position, diagonal);

                    }
                }
            }

            Set sequenceIndexSet = resultPartials.keySet();
            for (Iterator iterator = sequenceIndexSet.iterator(); iterator.hasNext();) {
                if (cancelAction != null && cancelAction.getCancel()) break;
                Integer sequenceIndex = (Integer) iterator.next();
                char[] a = (char[]) sequences.get(sequenceIndex);
                PartialMatches p = (PartialMatches) resultPartials.get(sequenceIndex);
                scoreMatches(q, p, a, sequenceIndex, results, statistics, st > 0);
            }
        }



		Set keySet = results.keySet();

		List best = new ArrayList(keySet.size());

        float bestScore = -1;
        int bestSequence = -1;
		for (Iterator it = keySet.iterator(); it.hasNext();) {

            if (cancelAction != null && cancelAction.getCancel()) break;
			Integer key = (Integer) it.next();
			BlastResult br = (BlastResult) results.get(key);
            // Attaches the stored filtered sequence so callers can compare characters in the
            // matched range.
            br.sequence = new String((char[]) sequences.get(key));
			best.add(br);
		}
		Collections.sort(best);

        if (best.size() > 0) {
            bestScore = ((BlastResult) best.get(0)).score;
            bestSequence = ((BlastResult) best.get(0)).sequenceIndex;
        }

		return best;
	}

	/**
	 * X-drop style extension: extends right and left from the seed, recording the farthest points
	 * of maximum score, and stops a direction once the score falls below dropoff times the best;
	 * leaves the extents in extendLeft and extendRight.
	 */
	private float extendAlignment(final char[] a, final char[] b, int alimit, int blimit, int position1, int position2, int patternLength, final Scores scores, final float dropoff)
	{
		boolean extendingRight = true;
		boolean extendingLeft = true;
        int maxRight = patternLength-1;
        int maxLeft = 0;

		double score = 0.0;

		for (int i = 0; i < patternLength; i++) {
			score += scores.score[a[position1+i]][b[position2+i]];
		}
		double maxScore = score;

		// With dropoff 0.5 and a best score of 20, extension stops once the running score drops
		// under 10.
		double gapScore = maxScore*dropoff;

        // extend the score both ways, first to the right and then to the left, recording the points of maximum score
		while (extendingRight || extendingLeft) {
			if (extendingRight) {
				score = maxScore;
				extendingRight = false;
				for (int i = maxRight+1; position1+i < alimit && position2 + i < blimit; i++) {
					score += scores.score[a[position1+i]][b[position2+i]];
					if (score > maxScore) {
						// A new maximum on one side may let the other side extend further, so that
						// side is reopened.
						extendingLeft = true;
						maxScore = score;
						gapScore = maxScore*dropoff;
						maxRight = i;
					}
					if (score < gapScore) {
						break;
					}
				}
			}
			if (extendingLeft) {
                score = maxScore;
				extendingLeft = false;
                for (int i = maxLeft+1; position1-i >= 0 && position2-i >= 0; i++) {
					score += scores.score[a[position1-i]][b[position2-i]];
					if (score > maxScore) {
                        extendingRight = true;
						maxScore = score;
						gapScore = maxScore*dropoff;
						maxLeft = i;
					}
					if (score < gapScore) {
						break;
					}
				}
			}
		}

		this.extendLeft = maxLeft;
		this.extendRight = maxRight;

		return (float) maxScore;
	}

	/** best ungapped match found against one database sequence
	 */
	public static class BlastResult implements Comparable
	{
		public int sequenceIndex;
		public float score; // could be negative
		public String sequence;
		public int subjectStart;
		public int queryStart;
		public int length;
		public boolean reversed;

		public int compareByScore(BlastResult p1)
		{
			if (score>p1.score)
				return -1;
			else if (score<p1.score)
				return 1;
			else
				return 0;
		}

		/**
		 * Sorting puts the highest score first.
		 */
		public int compareTo(Object o1)
		{
			return compareByScore((BlastResult)o1);
		}
	}

	/** counters collected while searching
	 */
	private static class BlastStatistics
	{
		public int totalOverlap = 0;
		public int pairsExamined = 0;
		public int hits = 0;
		public int extensions = 0;
		public int longExtensions = 0;
	}
}
