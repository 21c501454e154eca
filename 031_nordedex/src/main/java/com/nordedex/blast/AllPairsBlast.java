/*
 * Scores every pair of nucleotide sequences in a list by indexing all of them in one word database
 * and then searching it with each sequence in turn. Each hit against an earlier sequence becomes a
 * PairScore. When a length or identity threshold is set and not met, that score is zeroed. The
 * list is returned sorted with the highest score first.
 */
package com.nordedex.blast;

import com.nordedex.blast.BlastDatabase.BlastResult;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.Utils;

/** computes pairwise alignment scores of a sequence collection
 */
public class AllPairsBlast {
    public static List allPairsScores(List documents, int wordSize, Scores scores, int minLength, double minIdentity, int pivot) {
        int count = documents.size();
	    List pairs = new ArrayList();
        
        WordMapper mapper = WordMapper.forNucleotides(wordSize);

        BlastDatabase db = new BlastDatabase(mapper);

		// add sequences to database
		for (int i=0; i<count; i++) {
			SequenceDocument seq = (SequenceDocument) documents.get(i);
			// The list position is the database index, so result indices map straight back to
			// documents.
			db.addSequence(seq.getSequenceString(), i);
		}

        boolean useIdentityThreshold = (minLength > 0) || (minIdentity > 0);

        // get all pairwise results
		for (int i=0; i<count; i++) {
			SequenceDocument seq = (SequenceDocument) documents.get(i);
			String seqStr = seq.getSequenceString();
			// A word threshold of 0 makes each query word match only itself, and a dropoff of 0.5
			// stops an extension once its score falls below half its best.
			List results = db.searchDatabase(new BlastQuery(seqStr, scores, 0.5f, 0.0f));
            for (Iterator iterator = results.iterator(); iterator.hasNext();) {
                BlastResult r = (BlastResult) iterator.next();
                // report each pair only once
                if (r.sequenceIndex < i) {
                    float score = r.score;
	                if (useIdentityThreshold) {
		                if (!meetsIdentityThreshold(seqStr, r, minLength, minIdentity)) {
		                	// A failing pair is still added, only with a score of zero.
		                	score = 0.0f;
		                }
	                }
                    pairs.add(new PairScore(r, i, pivot, score));
                }
            }
		}

        Collections.sort(pairs);
		return pairs;
    }

	private static boolean meetsIdentityThreshold(String seqStr, BlastResult blastResult, int minLength, double minIdentity) {
		if (blastResult.length < minLength) return false;
		if (blastResult.reversed) {
			seqStr = Utils.reverseComplementWithGaps(seqStr);
		}
		int matches = 0;
		int i1 = blastResult.queryStart;
		int i2 = blastResult.subjectStart;

		for (; i2 < blastResult.subjectStart+blastResult.length; i1++, i2++) {
			if (Character.toUpperCase(seqStr.charAt(i2)) == Character.toUpperCase(blastResult.sequence.charAt(i1))) {
				matches++;
			}
		}
		// For example, 18 matches over a length of 20 gives 0.9, which passes a minIdentity of
		// 0.85.
		return ((double)matches/(double)blastResult.length) >= minIdentity;
	}
}
