/*
 * Indexes every sequence into one GeneiousBlast, searches each sequence against it, and turns the
 * hits into PairScore records sorted best first. Hits that fail the length or identity limits stay
 * in the list with a score of zero. A separate probe checks whether a word table of the given size
 * can be allocated.
 */
package com.nordedex.blast;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Performs an all vs all blast and returns the results
 */
public class AllPairsBlast {

    /**
     * Returns null if cancelled between queries.
     */
    public static List<PairScore> allPairsBlast(List<SequenceDocument> sequences, int wordSize, Scores scores, int minAlignmentLength, double minPercentIdentity, int threshold, CompositeProgressListener progressListener) throws DocumentOperationException {
        int sequenceCount = sequences.size();
        List<PairScore> pairScores = new ArrayList<PairScore>();
        WordMapper wordMapper = WordMapper.nucleotideMapper(wordSize);
        GeneiousBlast blast = new GeneiousBlast(wordMapper, scores, sequenceCount);
        for(SequenceDocument s : sequences) {
            blast.addSequence(s.getSequenceString());
        }
        // Indexing must be finished before the first search.
        blast.finishedAddingSequences(ProgressListener.EMPTY);
        // With both limits at zero the per-base check is skipped.
        boolean checkPercentIdentity = minAlignmentLength > 0|| minPercentIdentity > 0;
        for(int i = 0; i < sequenceCount; i++) {
            if(progressListener.isCanceled()) {
                return null;
            }
            String alignedSequenceString = sequences.get(i).getSequenceString();
            for(GeneiousBlast.BlastResult result : blast.search(alignedSequenceString, null)) {
                // Only hits against earlier sequences are kept, which drops self-hits and reports
                // each pair once: sequences 0 and 3 appear when querying 3.
                if(result.sequenceID < i) {
                    float score = result.score;
                    if(checkPercentIdentity && !meetsIdentityThreshold(alignedSequenceString, result, minAlignmentLength, minPercentIdentity)) {
                        score = 0;
                    }
                    PairScore pairScore = new PairScore(result, i, threshold, score);
                    pairScores.add(pairScore);
                }
            }
            
        }
        // Highest score first, since PairScore sorts in descending order.
        Collections.sort(pairScores);
        return pairScores;
    }

    public static boolean isThereEnoughMemoryToDoAllPairsBlast(int wordSize) {
        WordMapper wordMapper = WordMapper.nucleotideMapper(wordSize);
        try {
            // Allocates alphabetSize^wordSize ints, e.g. 4^12 = 16,777,216 ints (about 64 MB) for
            // word size 12, then drops them.
            int[] array = new int[wordMapper.getNumberOfWords()];
            return true;
        } catch(OutOfMemoryError e) {
            return false;
        }
    }


    /**
     * Identity is a fraction: 45 matches over 50 bases gives 0.9. Case is ignored; for reverse
     * hits the query is reverse-complemented first so queryPosition indexes the flipped string.
     */
    private static boolean meetsIdentityThreshold(String s1, GeneiousBlast.BlastResult result, int minAlignmentLength, double minPercentIdentity) {
        if(result.matchLength < minAlignmentLength) {
            return false;
        }
        if(result.reverse) {
            s1 = Utils.reverseComplementWithGaps(s1);
        }
        int position1 = result.sequencePosition;
        int position2 = result.queryPosition;
        int sameCount = 0;
        while(position2 < result.queryPosition+result.matchLength) {
            char a = s1.charAt(position2++);
            int b = result.sequence[position1++];
            if(Character.toUpperCase(a) == Character.toUpperCase(b)) {
                sameCount++;
            }
        }
        double percentIdentity = sameCount/(double) result.matchLength;
        return percentIdentity >= minPercentIdentity;
    }
}
