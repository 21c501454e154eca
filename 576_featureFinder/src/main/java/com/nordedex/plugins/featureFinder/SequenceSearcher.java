/*
 * Finds where a query sequence lies within one subject document using an in-memory BLAST-style
 * index. The index is built once, in the constructor, over the subject's full sequence.
 * findMatches keeps only hits that cover the whole query. For each kept hit it rebuilds the gapped
 * alignment to count the differing columns. It wraps the hit as a SearchHit, whose interval uses
 * the document's 1-based, strand-aware coordinates.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.util.ProgressListener;

import unnamed.BlastSearcher;
import unnamed.SequenceIndex;

class SequenceSearcher {

    private final BlastSearcher.SearchOptions blastOptions;
    private final SequenceDocument sourceDocument;
    private final BlastSearcher blastEngine;
    private final int similarity;

    /**
     * The similarity percentage becomes the mismatch limit, so a similarity of 80 allows up to 20%
     * mismatches. Both strands are searched, and gap opening and extension each cost 10.
     */
    SequenceSearcher(SequenceDocument sourceDocument, int wordSize, int similarity) throws DocumentOperationException {
        this.sourceDocument = sourceDocument;
        this.similarity = similarity;
        blastOptions = new BlastSearcher.SearchOptions();
        blastOptions.setSearchBothStrands(true);
        blastOptions.setGapOpenPenalty(10);
        blastOptions.setMaximumMismatchPercentage(100-similarity);
        blastOptions.setGapExtensionPenalty(10);
        // The alphabet picks both the index type and the scoring. Nucleotides use +5 for a match
        // and -4 for a mismatch, and anything else uses Blosum62.
        boolean nucleotide = SequenceUtilities.getAlphabet(sourceDocument).equals(SequenceDocument.Alphabet.NUCLEOTIDE);
        SequenceIndex index = nucleotide ? SequenceIndex.forNucleotides(wordSize) :
            SequenceIndex.forProteins(wordSize);
        
        blastEngine = new BlastSearcher(index, nucleotide ? new NucleotideScores(5, -4) : ScoresFactory.generateScores(
                "Blosum62"), 1);
        blastEngine.setSubjectSequence(sourceDocument.getCharSequence(), sourceDocument.isCircular());
        // The index is built here, so construction is the slow step; later findMatches calls reuse
        // it.
        blastEngine.buildIndex(ProgressListener.EMPTY);
    }

    List<SearchHit> findMatches(CharSequence pattern) throws DocumentOperationException {
        List<SearchHit> copySearchHits = new ArrayList<SearchHit>();
        List<BlastSearcher.Hit> blastHits = blastEngine.search(pattern, blastOptions);
        for (BlastSearcher.Hit blastResult : blastHits) {
            // A match longer than the query would mean inconsistent hit data, so it fails fast
            // rather than producing a bad interval.
            if(blastResult.getMatchLengthInQuerySequence() > pattern.length()) {
                throw new IllegalStateException("blastResult.getMatchLengthInQuerySequence()=" + blastResult.getMatchLengthInQuerySequence() + " but sequence length="+pattern.length());
            }
            // Partial matches are dropped; only hits covering every residue of the query are kept.
            if (blastResult.getMatchLengthInQuerySequence() == pattern.length()) {
                SearchHit searchHit = SearchHit.create(blastResult, buildAlignmentStats(pattern, blastResult), similarity);
                copySearchHits.add(searchHit);
            }
        }
        return copySearchHits;
    }

    private Feature.FeatureCounts buildAlignmentStats(CharSequence pattern, BlastSearcher.Hit blastResult) {
        // For a reverse-strand hit the query is reverse complemented, so it lines up with the
        // subject's forward residues before the gaps are inserted.
        if (blastResult.reverse) {
            pattern = SequenceUtilities.reverseComplement(pattern);
        }
        CharSequence patternTrimmed = BlastSearcher.insertGaps(pattern, blastResult.queryGapIndices, blastResult.queryGapLengths);
        CharSequence subjectTrimmed = BlastSearcher.insertGaps(getSubjectSequence(blastResult), blastResult.subjectGapIndices, blastResult.subjectGapLengths);
        // Similarity is a fraction over alignment columns 0 to alignmentLength-1 of the two gapped
        // sequences.
        double similarity = SequenceAlignmentStatistics.getSimilarity(new CharSequence[] {patternTrimmed, subjectTrimmed}, SequenceUtilities.getSequenceType(sourceDocument), 0, blastResult.alignmentLength - 1, ProgressListener.EMPTY, false);
        // Despite its name, nGaps counts every non-similar column, gaps and mismatches alike. A
        // similarity of 0.9 over 50 columns gives round(0.1*50) = 5.
        int nGaps = (int) Math.round((1-similarity) * blastResult.alignmentLength);
        return new Feature.FeatureCounts(nGaps, blastResult.alignmentLength);
    }

    private CharSequence getSubjectSequence(BlastSearcher.Hit hit) {
        // subjectStart is 0-based and end is exclusive.
        int end = hit.subjectStart + hit.getMatchLengthInSubjectSequence();
        CharSequence subjectSequence = sourceDocument.getCharSequence();
        // a hit may wrap around the end of a circular sequence
        if(end > subjectSequence.length()) {
            // Doubling covers any wrap shorter than one full length. For a length of 1000, a start
            // of 990 and a span of 20, end is 1010, which falls inside the 2000-residue copy.
            subjectSequence = CharSequenceUtilities.repeatedCharSequence(subjectSequence, 2);
        }
        return subjectSequence.subSequence(hit.subjectStart, end);
    }

    /**
     * A Feature holding exactly one interval plus the hit's raw alignment score; the natural
     * ordering sorts by interval start only.
     */
    protected static class SearchHit extends Feature implements Comparable{
        private final float score;

        static SearchHit create(BlastSearcher.Hit blastResult, FeatureCounts stats, int similarity) {
            return new SearchHit(toInterval(blastResult), stats, similarity, blastResult.score);
        }

        SearchHit(SequenceAnnotationInterval interval, FeatureCounts stats, int similarity, float score) {
            super(Collections.singletonList(interval), stats, similarity);
            this.score = score;
        }

        /**
         * The 0-based, end-exclusive hit span becomes a 1-based inclusive interval, so a start of
         * 0 with a span of 10 gives 1 to 10. A reverse hit is marked right-to-left.
         */
        private static SequenceAnnotationInterval toInterval(BlastSearcher.Hit blastResult) {
            SequenceAnnotationInterval.Direction dir = blastResult.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            return new SequenceAnnotationInterval(blastResult.subjectStart+1, blastResult.subjectStart + blastResult.getMatchLengthInSubjectSequence(), dir);
        }

        public int compareStart(SearchHit o) {
            return getInterval().getFrom() - o.getInterval().getFrom();
        }

        float getScore() {
            return score;
        }

        SequenceAnnotationInterval getInterval() {
            return getIntervals().get(0);
        }

        public boolean isReverse() {
            return getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        }

        /**
         * The score plays no part in ordering; hits with equal starts compare as 0.
         */
        public int compareTo(Object o) {
            return compareStart((SearchHit) o);
        }
    }

}
