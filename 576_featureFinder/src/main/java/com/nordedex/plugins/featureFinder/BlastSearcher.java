/*
 * Runs BLAST-style searches of query sequences against one sequence document and turns each result
 * into a scored, direction-aware hit. The constructor builds the search options, scoring and
 * blaster once, passing the document's characters and circular flag; each findMatches call then
 * passes only the query and those options. Each result is scored by scoreHit, given gap
 * information by createGapInfo and turned into a BlastHit whose interval comes from toInterval.
 * The hits are then sorted and thinned so that strongly overlapping same-direction hits keep one
 * winner.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.blast.F;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.util.ProgressListener;

/**
 * Searches for Matches to a sequence
 */
class BlastSearcher {
    /**
     * Built once in the constructor and passed unchanged to every search.
     */
    private final GeneiousBlast.b blastOptions;
    private final GeneiousBlast blaster;
    private final SequenceDocument document;
    /**
     * Also copied into each BlastHit; h on the options gets its complement, so a threshold of 80
     * gives 20.
     */
    private final int identityThreshold;
    /**
     * Enables the start-codon substitution in scoreHit and is passed through to the gap
     * information.
     */
    private final boolean alternativeStart;

    BlastSearcher(SequenceDocument document, int wordSize, int identityThreshold, boolean alternativeStart) throws DocumentOperationException {
        this.document = document;
        this.identityThreshold = identityThreshold;
        this.alternativeStart = alternativeStart;

        this.blastOptions = new GeneiousBlast.b();
        blastOptions.i(true);
        blastOptions.e(10);
        blastOptions.h(100 - identityThreshold);
        blastOptions.f(10);

        // Decides both the word compactor and the scoring: NucleotideScores with match 5 and
        // mismatch -4 for nucleotides, Blosum62 for everything else.
        boolean isNucleotide = SequenceUtilities.getAlphabet(document).equals(SequenceDocument.Alphabet.NUCLEOTIDE);
        F compactor =
                isNucleotide ?
                F.a(wordSize) :
                F.b(wordSize);

        this.blaster = new GeneiousBlast(
                compactor,
                isNucleotide ? new NucleotideScores(5, -4) : ScoresFactory.generateScores("Blosum62"),
                1
        );
        // The searched document is handed over only here; findMatches supplies just the query.
        blaster.a(document.getCharSequence(), document.isCircular());
        blaster.a(ProgressListener.EMPTY);
    }

    List<BlastHit> findMatches(CharSequence match) throws DocumentOperationException {
        List<BlastHit> hits = new ArrayList<BlastHit>();

        List<GeneiousBlast.c> blastResults = blaster.b(match, blastOptions);

        for (GeneiousBlast.c blastResult : blastResults) {
            // Stops with IllegalStateException when f() on a result exceeds the query length,
            // since toInterval compares f + f() against that length.
            if (blastResult.f() > match.length()) throw new IllegalStateException("blastResult.getMatchLengthInQuerySequence()="+blastResult.f()+" but sequence length="+match.length());

            SequenceCharSequence documentSequence = document.getCharSequence();

            // Two aligned sequences that differ only in the first flag; scoreHit uses them in this
            // order, createGapInfo swaps them.
            SequenceCharSequence revForward = blastResult.a(match, documentSequence, true, false,  true, false);
            SequenceCharSequence revReverse = blastResult.a(match, documentSequence, false, false, true, false);

            // The query length, not the document length, is what toInterval uses for the
            // truncation flags.
            BlastHit hit = BlastHit.create(blastResult,
                    scoreHit(revForward, revReverse, blastResult),
                    createGapInfo(revForward, revReverse),
                    match.length(), identityThreshold);
            hits.add(hit);
        }

        // Orders by direction enum order, then start, then length, so overlapping same-direction
        // hits sit next to each other and the loop below need only compare with the last kept hit.
        hits.sort(Comparator.comparing((BlastHit o) -> o.getInterval().getDirection())
                  .thenComparingInt(o -> o.getInterval().getMinimumIndex())
                  .thenComparingInt(o -> o.getInterval().getLength())
        );

        // drop hits that largely overlap a better scoring hit in the same direction
        List<BlastHit> results = new ArrayList<BlastHit>();
        LOOP:
        for (BlastHit hit : hits) {
            if (results.size() > 0) {
                BlastHit lastHit = results.get(results.size() - 1);
                if (hit.getInterval().getDirection() == lastHit.getInterval().getDirection()
                        && hit.getInterval().intersectsWith(lastHit.getInterval())) {
                    // Overlap depth into the last kept hit; for last 10..29 (length 20) and hit
                    // 15..40 this is 14, which exceeds 10, so scores are compared, while hit
                    // 25..40 gives 4 and both are kept.
                    int maxInc = lastHit.getInterval().getMaximumIndex() - hit.getInterval().getMinimumIndex();
                    if (maxInc > lastHit.getInterval().getLength()/2) {
                        double curScoreFinal = hit.getScore().getFinalScore();
                        double lastScoreFinal = lastHit.getScore().getFinalScore();
                        // A lower final score drops the new hit, and an equal score drops it only
                        // for an identical interval; equal scores on different intervals keep
                        // both.
                        if ((curScoreFinal < lastScoreFinal)
                            || (curScoreFinal == lastScoreFinal) && hit.getInterval().equals(lastHit.getInterval())) {
                            continue LOOP;
                        } else if (curScoreFinal > lastScoreFinal) {
                            // Only the last kept hit is replaced; earlier results are not
                            // rechecked against the new one.
                            results.remove(results.size() - 1);
                        }
                    }
                }
            }
            results.add(hit);
        }
        return results;
    }

    public int getCircularLength() {
        // Returns 0 for linear documents.
        return document.isCircular() ? document.getSequenceLength() : 0;
    }

    private com.nordedex.geneious.common.d.d createGapInfo(CharSequence revForward, CharSequence revReverse) {
        // Either aligned sequence missing yields null gaps, which BlastHit.create accepts.
        if (revForward == null || revReverse == null)
            return null;

        return new com.nordedex.geneious.common.d.d(new SequenceGapInformation(revReverse), new SequenceGapInformation(revForward), alternativeStart);
    }

    private AnnotationHit.Score scoreHit(CharSequence revForward, CharSequence revReverse, GeneiousBlast.c blastResult) {
        // The field f, unlike the method f(), must be 0, the same field toInterval treats as no
        // truncation at the start. A lowercase first residue is then rewritten as M, so an
        // alternative start codon is not scored as a mismatch against M.
        if (alternativeStart && blastResult.f == 0 && isStartCodon(revForward.charAt(0)) && !isStartCodon(revReverse.charAt(0))) {
            if (Character.isLowerCase(revReverse.charAt(0))) {
                revReverse = SequenceCharSequence.valueOf("M" + revReverse.subSequence(1, revReverse.length()));
            }
        }
        // Similarity is taken over columns 0 to the last index of revReverse.
        double similarity = SequenceAlignmentStatistics.getSimilarity(
                new CharSequence[]{revForward, revReverse},
                SequenceUtilities.getSequenceType(document),
                0,
                revReverse.length() - 1,
                ProgressListener.EMPTY,
                false
        );
        // For similarity 0.9 and h of 50 the first value is 5.0.
        return new AnnotationHit.Score(
            (1.0 - similarity) * blastResult.h,
            blastResult.h
        );
    }

    private static boolean isStartCodon(char aa) {
        return aa == 'M' || aa == 'm';
    }

    protected static class BlastHit extends AnnotationHit implements Comparable {
        private final float identity;

        static BlastHit create(GeneiousBlast.c blastResult, AnnotationHit.Score score, @Nullable com.nordedex.geneious.common.d.d gaps, int sequenceLength, int threshold) {
            return new BlastHit(toInterval(blastResult, sequenceLength), score, gaps, threshold, blastResult.c);
        }

        BlastHit(SequenceAnnotationInterval interval, AnnotationHit.Score score, int threshold, float identity) {
            this(interval, score, null, threshold, identity);
        }

        BlastHit(SequenceAnnotationInterval interval, AnnotationHit.Score score, com.nordedex.geneious.common.d.d gaps, int threshold, float identity) {
            super(Collections.singletonList(interval), score, gaps, threshold);
            this.identity = identity;
        }

        /**
         * Converts result offsets to a 1-based inclusive interval: g of 9 and g() of 20 give
         * 10..29. With f of 0, f() of 30 and a query length of 40, only truncatedAtTo is set.
         */
        private static SequenceAnnotationInterval toInterval(GeneiousBlast.c blastResult, int sequenceLength) {
            SequenceAnnotationInterval.Direction direction = blastResult.j ?
                SequenceAnnotationInterval.Direction.rightToLeft :
                SequenceAnnotationInterval.Direction.leftToRight;

            boolean truncatedAtFrom = blastResult.f > 0;
            boolean truncatedAtTo = blastResult.f + blastResult.f() < sequenceLength;

            return new SequenceAnnotationInterval(
                blastResult.g + 1,
                blastResult.g + blastResult.g(),
                direction,
                truncatedAtFrom,
                truncatedAtTo
            );
        }

        public int compareStart(BlastHit o) {
            // Subtracts start positions, so hits order by getFrom ascending.
            return getInterval().getFrom() - o.getInterval().getFrom();
        }

        float getIdentity() {
            return identity;
        }

        SequenceAnnotationInterval getInterval() {
            // Each hit holds exactly one interval, from the singleton list given to the
            // constructor.
            return getIntervals().get(0);
        }

        public boolean isReversed() {
            return getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        }

        @Override
        public int compareTo(Object o) {
            // Raw Comparable, so comparing with anything other than a BlastHit throws
            // ClassCastException.
            return compareStart((BlastHit) o);
        }
    }
}
