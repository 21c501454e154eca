package com.nordedex.plugins.featureFinder;

import com.nordedex.blast.G;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.util.ProgressListener;

class BlastHitFinder {
    private final GeneiousBlast.b blastOptions;
    private final GeneiousBlast blast;
    private final SequenceDocument document;
    private final int identityPercent;
    private final boolean preferStartCodon;

    BlastHitFinder(SequenceDocument document, int wordSize, int identityPercent, boolean preferStartCodon) throws DocumentOperationException {
        this.document = document;
        this.identityPercent = identityPercent;
        this.preferStartCodon = preferStartCodon;
        blastOptions = new GeneiousBlast.b();
        blastOptions.h(true);
        blastOptions.e(10);
        // The similarity threshold is passed as its complement, e.g. 80 percent identity becomes
        // 20.
        blastOptions.g(100 - identityPercent);
        blastOptions.f(10);
        boolean nucleotide = SequenceUtilities.getAlphabet(document).equals(SequenceDocument.Alphabet.NUCLEOTIDE);

        G type = nucleotide ? G.a(wordSize) : G.b(wordSize);
        blast = new GeneiousBlast(type,
                nucleotide ? new NucleotideScores(5f, -4f) : ScoresFactory.generateScores("Blosum62"),
                1);
        // The searched document is indexed once here; each findHits call then searches one query
        // sequence against it.
        blast.a(document.getCharSequence(), document.isCircular());
        blast.a(ProgressListener.EMPTY);
    }

    List<BlastHit> findHits(CharSequence sequence) throws DocumentOperationException {
        List<BlastHit> hits = new ArrayList<BlastHit>();
        List<GeneiousBlast.c> blastHits = blast.a(sequence, blastOptions);
        for(GeneiousBlast.c hit : blastHits) {
            if(hit.e() > sequence.length()) {
                throw new IllegalStateException("blastResult.getMatchLengthInQuerySequence()="+hit.e()+" but sequence length="+sequence.length());
            }
            hits.add(BlastHit.fromBlastHit(hit, computeScore(sequence, hit), sequence.length(), identityPercent));
        }
        // Hits are ordered by direction, then start, then length, so same-strand overlaps are
        // adjacent for the trimming pass that follows.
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
                    // When a later hit overlaps more than half of the previous kept hit, only the
                    // higher percentage survives; an exact duplicate with equal percentage is
                    // dropped, while other equal-percentage overlaps keep both.
                    int overlap = previous.getInterval().getMaximumIndex() - hit.getInterval().getMinimumIndex();
                    if(overlap > previous.getInterval().getLength()/2) {
                        double percent = hit.getScore().toPercentage();
                        double percentPrevious = previous.getScore().toPercentage();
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
        return document.isCircular() ? document.getSequenceLength() : 0;
    }

    private ScoredIntervals.Score computeScore(CharSequence bulkText, GeneiousBlast.c hit) {
        SequenceCharSequence originalSequence = document.getCharSequence();
        SequenceCharSequence hitAlignedText = hit.a(bulkText, originalSequence, true, false, true);
        SequenceCharSequence referenceAlignedText = hit.a(bulkText, originalSequence, false, false, true);
        // On translated frames, a query starting with M aligned at the start against a lower-case,
        // ambiguous non-M residue is treated as matching a start codon, so an alternative start
        // does not lower the score.
        if(preferStartCodon && hit.d == 0 && isStartCodon(hitAlignedText.charAt(0)) && !isStartCodon(referenceAlignedText.charAt(0)) && Character.isLowerCase(referenceAlignedText.charAt(0))) {
            referenceAlignedText = SequenceCharSequence.valueOf("M"+referenceAlignedText.subSequence(1, referenceAlignedText.length()));
        }
        double similarity = SequenceAlignmentStatistics.getSimilarity(new CharSequence[]{hitAlignedText, referenceAlignedText}, SequenceUtilities.getSequenceType(document), 0, referenceAlignedText.length()-1, ProgressListener.EMPTY, false);
        // The score is the mismatch fraction scaled by the hit length field, carried with that
        // length.
        return new ScoredIntervals.Score((1 - similarity)*hit.f, hit.f);
    }

    private static boolean isStartCodon(char letter) {
        return letter == 'M' || letter == 'm';
    }

    protected static class BlastHit extends ScoredIntervals implements Comparable<BlastHit> {
        private final float score;

        static BlastHit fromBlastHit(GeneiousBlast.c blastResult, Score score, int sequenceLength, int identityPercent) {
            return new BlastHit(toInterval(blastResult, sequenceLength), score, identityPercent, blastResult.a);
        }

        BlastHit(SequenceAnnotationInterval interval, ScoredIntervals.Score score, int identityPercent, float score2) {
            super(Collections.singletonList(interval), score, identityPercent);
            this.score = score2;
        }

        private static SequenceAnnotationInterval toInterval(GeneiousBlast.c blastResult, final int originalLength) {
            SequenceAnnotationInterval.Direction direction = blastResult.a_2 ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            // Truncation flags mark a hit that does not begin at the first query base or does not
            // reach the query end.
            boolean truncateLeft = blastResult.d > 0;
            boolean truncateRight = blastResult.d + blastResult.e() < originalLength;
            return new SequenceAnnotationInterval(blastResult.e+1, blastResult.e+blastResult.f(), direction, truncateLeft, truncateRight);
        }

        public int compareByStart(BlastHit o) {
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
