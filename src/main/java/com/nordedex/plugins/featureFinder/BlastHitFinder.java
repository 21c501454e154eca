/*
 * Finds and scores matches of a feature's query sequence against one sequence document. The
 * constructor indexes the document's residues in a GeneiousBlast instance and finishes indexing
 * before findHits can run. Circular documents are indexed doubled, and nucleotide or BLOSUM62
 * scoring is chosen by alphabet. findHits runs the search and drops hits that start in the second
 * copy. It scores each remaining hit with computeScore and difference, wraps it as a
 * single-interval BlastHit, and sorts the hits by strand, start and length. It then drops the
 * weaker of adjacent same-strand hits that overlap by more than half the earlier hit's length.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Finds where the blocks of a feature match one sequence, using the BLAST-like search of
 * {@link GeneiousBlast} with the sequence as the only indexed sequence (twice over if it is circular, so
 * that matches may cross the origin).
 */
class BlastHitFinder {
    /**
     * Caps how many results scoreSequence returns for one query.
     */
    private static final int MAX_HITS = 1000;
    private final GeneiousBlast.BlastOptions blastOptions;
    private final GeneiousBlast blast;
    private final SequenceDocument document;
    private final CharSequence indexed;
    private final boolean nucleotide;
    private final int identityPercent;
    private final boolean preferStartCodon;

    BlastHitFinder(SequenceDocument document, int wordSize, int identityPercent, boolean preferStartCodon) throws DocumentOperationException {
        this.document = document;
        this.identityPercent = identityPercent;
        this.preferStartCodon = preferStartCodon;
        blastOptions = new GeneiousBlast.BlastOptions();
        // This flag picks the word mapper and the scoring matrix, and decides how difference
        // scores mismatches; any alphabet other than nucleotide is treated as protein.
        nucleotide = SequenceUtilities.getAlphabet(document).equals(SequenceDocument.Alphabet.NUCLEOTIDE);

        WordMapper mapper = nucleotide ? WordMapper.nucleotideMapper(wordSize) : WordMapper.proteinMapper(wordSize);
        blast = new GeneiousBlast(mapper,
                nucleotide ? new NucleotideScores(5f, -4f) : ScoresFactory.generateScores("Blosum62"),
                1);
        CharSequence residues = document.getCharSequence();
        // Doubling lets a match that spans the origin appear as one contiguous stretch: a
        // 100-residue circle is indexed as 200 residues, so a match over positions 95 to 105 is
        // found intact.
        indexed = document.isCircular() ? CharSequenceUtilities.repeatedCharSequence(residues, 2) : residues;
        blast.addSequence(indexed);
        // Indexing is closed here so that findHits can search straight away; no further sequences
        // are added to this instance.
        blast.finishedAddingSequences(ProgressListener.EMPTY);
    }

    List<BlastHit> findHits(CharSequence sequence) throws DocumentOperationException {
        List<BlastHit> hits = new ArrayList<BlastHit>();
        List<GeneiousBlast.BlastResult> blastHits = blast.scoreSequence(sequence, blastOptions, MAX_HITS);
        // The undoubled length, so on a circular document a hit with sequencePosition of at least
        // this value started in the second copy.
        int length = document.getSequenceLength();
        for(GeneiousBlast.BlastResult hit : blastHits) {
            // A hit reaching past the end of the query is treated as an error, not clipped.
            if(hit.queryPosition + hit.matchLength > sequence.length()) {
                throw new IllegalStateException("match ends at "+(hit.queryPosition + hit.matchLength)+" but sequence length="+sequence.length());
            }
            // On a circular sequence a match starting in the second copy repeats one in the first.
            if(hit.sequencePosition >= length) {
                continue;
            }
            hits.add(BlastHit.fromBlastHit(hit, computeScore(sequence, hit), sequence.length(), identityPercent));
        }
        // Sorting by direction, then minimum index, then length, puts same-strand neighbours that
        // may overlap next to each other for the trimming pass below.
        Collections.sort(hits, new Comparator<BlastHit>() {
            public int compareHits(BlastHit o1, BlastHit o2) {
                int result = o1.getInterval().getDirection().compareTo(o2.getInterval().getDirection());
                if(result == 0) result = o1.getInterval().getMinimumIndex()-o2.getInterval().getMinimumIndex();
                if(result == 0) result = o1.getInterval().getLength() -o2.getInterval().getLength();
                return result;
            }

            public int compare(BlastHit o1, BlastHit o2) {
                return compareHits(o1, o2);
            }
        });
        // trim overlapping hits
        List<BlastHit> trimmedHits = new ArrayList<BlastHit>();
        for(BlastHit hit : hits) {
            if(trimmedHits.size() > 0) {
                BlastHit previous = trimmedHits.get(trimmedHits.size()-1);
                if(hit.getInterval().getDirection() == previous.getInterval().getDirection() && hit.getInterval().intersectsWith(previous.getInterval())) {
                    // For example, a kept hit at 10..30 (length 21) and a new hit at 18..40 give
                    // an overlap of 12, which exceeds 10, so the two compete on score.
                    int overlap = previous.getInterval().getMaximumIndex() - hit.getInterval().getMinimumIndex();
                    if(overlap > previous.getInterval().getLength()/2) {
                        double percent = hit.getScore().toPercentage().doubleValue();
                        double percentPrevious = previous.getScore().toPercentage().doubleValue();
                        // Each hit is compared only with the last kept hit. The one with the lower
                        // percentage loses. On equal percentages the new hit is dropped only if
                        // its interval equals the kept one; otherwise both stay.
                        if(percent < percentPrevious || percent == percentPrevious && hit.getInterval().equals(previous.getInterval())) {
                            continue;
                        }
                        else if(percent > percentPrevious) {
                            trimmedHits.remove(trimmedHits.size()-1);
                        }
                    }
                }
            }
            trimmedHits.add(hit);
        }
        return trimmedHits;
    }

    public int getScore() {
        // Returns the document length for a circular document and 0 otherwise; it reads no hit.
        return document.isCircular() ? document.getSequenceLength() : 0;
    }

    /**
     * The score counts every site of the query block that is not matched: each aligned site adds how far its
     * two residues differ (for nucleotides, one less the share of the states they have in common, so N
     * against A adds 0.75), and each site of the block outside the match adds 1.
     */
    private ScoredIntervals.Score computeScore(CharSequence query, GeneiousBlast.BlastResult hit) {
        // For a reverse-strand hit, queryPosition counts along the reverse complement of the
        // query, so residues are read from that strand.
        CharSequence strand = hit.reverse ? SequenceUtilities.reverseComplement(query) : query;
        // Starts from the query sites outside the match: a 30-residue query with a 24-residue
        // match starts at 6.
        double mismatches = query.length() - hit.matchLength;
        for(int i = 0; i < hit.matchLength; i++) {
            char fromQuery = strand.charAt(hit.queryPosition + i);
            char fromSequence = indexed.charAt(hit.sequencePosition + i);
            // With preferStartCodon, a match beginning at the query's first residue costs nothing
            // at that site when the query has M and the sequence has a lowercase non-M letter.
            // FeatureFinderRunner.translate writes lowercase for ambiguous translations.
            if(i == 0 && preferStartCodon && hit.queryPosition == 0 && isStartCodon(fromQuery) && !isStartCodon(fromSequence) && Character.isLowerCase(fromSequence)) {
                continue;
            }
            mismatches += difference(fromQuery, fromSequence);
        }
        // For example, 6 unmatched sites plus one N-against-A site give 6.75 out of a query length
        // of 30.
        return new ScoredIntervals.Score(mismatches, query.length());
    }

    private double difference(char a, char b) {
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        // Case is ignored, so a lowercase and an uppercase form of a residue match at no cost.
        if(upperA == upperB) {
            return 0;
        }
        if(!nucleotide) {
            return 1;
        }
        NucleotideState stateA = Nucleotides.getState(upperA);
        NucleotideState stateB = Nucleotides.getState(upperB);
        // Characters with no nucleotide state, and gaps, count as a full mismatch.
        if(stateA == null || stateB == null || stateA.isGap() || stateB.isGap()) {
            return 1;
        }
        Set<? extends State> statesA = stateA.getCanonicalStates();
        Set<? extends State> statesB = stateB.getCanonicalStates();
        int common = 0;
        for(State state : statesA) {
            if(statesB.contains(state)) {
                common++;
            }
        }
        // The shared states are divided by the union of states: R (A or G) against A gives common
        // 1 and all 2, a difference of 0.5.
        int all = statesA.size() + statesB.size() - common;
        // The all == 0 guard avoids dividing by zero when neither side has canonical states.
        return all == 0 ? 1 : 1 - (double) common / all;
    }

    private static boolean isStartCodon(char letter) {
        return letter == 'M' || letter == 'm';
    }

    /**
     * A ScoredIntervals with exactly one interval that also carries the raw BLAST score, returned
     * by getScore2. Its natural order compares interval start only, unlike the direction-aware
     * sort in findHits.
     */
    protected static class BlastHit extends ScoredIntervals implements Comparable<BlastHit> {
        private final float score;

        static BlastHit fromBlastHit(GeneiousBlast.BlastResult blastResult, Score score, int sequenceLength, int identityPercent) {
            return new BlastHit(toInterval(blastResult, sequenceLength), score, identityPercent, blastResult.score);
        }

        BlastHit(SequenceAnnotationInterval interval, ScoredIntervals.Score score, int identityPercent, float score2) {
            super(Collections.singletonList(interval), score, identityPercent);
            this.score = score2;
        }

        private static SequenceAnnotationInterval toInterval(GeneiousBlast.BlastResult blastResult, final int originalLength) {
            SequenceAnnotationInterval.Direction direction = blastResult.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            // Truncation flags mark a hit that does not begin at the first query base or does not
            // reach the query end (counted on the strand that matched).
            boolean truncateLeft = blastResult.queryPosition > 0;
            // Here originalLength is the query length, so a 30-residue query matched from 0 for 24
            // residues is truncated on the right only.
            boolean truncateRight = blastResult.queryPosition + blastResult.matchLength < originalLength;
            // Converts the 0-based sequencePosition to a 1-based inclusive interval: position 0
            // with matchLength 24 becomes 1..24. Coordinates on a doubled circular index are not
            // wrapped here.
            return new SequenceAnnotationInterval(blastResult.sequencePosition+1, blastResult.sequencePosition+blastResult.matchLength, direction, truncateLeft, truncateRight);
        }

        public int compareByStart(BlastHit o) {
            // Subtracting the from values orders hits by start; compareTo delegates here.
            return getInterval().getFrom() - o.getInterval().getFrom();
        }

        float getScore2() {
            return score;
        }

        SequenceAnnotationInterval getInterval() {
            return getIntervals().get(0);
        }

        public boolean isReverse() {
            return getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        }

        public int compareTo(BlastHit o) {
            return compareByStart(o);
        }
    }
}
