/*
 * Builds a matrix of pairwise percentage scores for the sequences of an alignment, where each
 * score is the share of counted columns whose residue pair scores at least the threshold. The
 * constructor captures each sequence's characters and its taxon in two parallel lists.
 * computeMatrix then walks every unordered pair, including each sequence with itself, and writes
 * each score into both halves of the matrix. It also records the smallest and largest score, which
 * getMinimum and getMaximum return afterwards.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AlignmentDistanceCalculator extends DistanceCalculator {
    private final boolean freeEndGaps;
    /**
     * Both bounds stay null until computeMatrix first runs, and each call resets them.
     */
    private Double minimum;
    private Double maximum;
    private final SequenceAlignmentDocument document;
    private final AminoAcidScores scores;
    private final int threshold;

    /**
     * Entry i of this list and entry i of taxa come from the same document sequence, so row i of
     * the matrix is labelled with the right taxon.
     */
    private final List<SequenceCharSequence> sequences = new ArrayList<SequenceCharSequence>();
    private final List<Taxon> taxa = new ArrayList<Taxon>();

    public AlignmentDistanceCalculator(SequenceAlignmentDocument document, AminoAcidScores scores, int threshold) {
        this.document = document;
        this.scores = scores;
        this.threshold = threshold;
        this.freeEndGaps = document.isFreeEndGapAlignment();
        for(SequenceDocument seq : document.getSequences()) {
            sequences.add(seq.getCharSequence());
            taxa.add(Taxon.getTaxon(seq.getName()));
        }
    }

    @Override
    DistanceMatrix computeMatrix(ProgressListener progress) throws CalculationFailedException {
        // The loops below index into the lists built in the constructor, so this count must not be
        // larger than those lists.
        int sequenceCount = document.getNumberOfSequences();

        double[][] distances;

        // A failed allocation becomes a checked exception that callers can report.
        try {
            distances = new double[sequenceCount][sequenceCount];
        } catch(OutOfMemoryError ex) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }

        minimum = Double.MAX_VALUE;
        maximum = 0.0;

        // One subtask per computed pair, n(n+1)/2 in total: for n = 4 the loops run 4+3+2+1 = 10
        // times, and (4/2.0)*5 = 10.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, (int)((sequenceCount / 2.0)*(sequenceCount+1)));

        for (int i = 0; i < sequenceCount; i++) {
            // Starting at i visits each unordered pair once, plus the diagonal; the mirrored write
            // below fills the lower half.
            for (int i2 = i; i2 < sequenceCount; i2++) {
                // On cancel, null is returned and the bounds keep whatever partial values they had
                // reached.
                if (progressListener.isCanceled())
                    return null;
                progressListener.beginSubtask();

                double distance;
                SequenceCharSequence sdljf1 = sequences.get(i);
                SequenceCharSequence sdljf2 = sequences.get(i2);

                int startIndex, endIndex;
                // With free end gaps only the overlap of the two ungapped spans is compared,
                // otherwise their union: leading gaps 3 and 5 with trailing starts 10 and 8 give
                // columns [5,8) in the first case and [3,10) in the second.
                if (freeEndGaps) {
                    startIndex = Math.max(sdljf1.getLeadingGapsLength(),
                            sdljf2.getLeadingGapsLength());
                    endIndex = Math.min(sdljf1.getTrailingGapsStartIndex(),
                            sdljf2.getTrailingGapsStartIndex());
                } else {
                    startIndex = Math.min(sdljf1.getLeadingGapsLength(),
                            sdljf2.getLeadingGapsLength());
                    endIndex = Math.max(sdljf1.getTrailingGapsStartIndex(),
                            sdljf2.getTrailingGapsStartIndex());
                }

                int totalLength = 0;
                int numAligned = 0;
                for (int n = startIndex; n < endIndex; n++) {
                    char char1 = sdljf1.charAt(n);
                    char char2 = sdljf2.charAt(n);

                    // ignore sites where both sequences have a gap
                    if (char1 == '-' && char2 == '-')
                        continue;
                    totalLength++;

                    // a gap in only one sequence counts towards the length but never as aligned
                    if (char1 == '-' || char2 == '-')
                        continue;

                    // The score table is indexed directly by character code, so a pair that is not
                    // a gap counts as aligned only if its score reaches the threshold.
                    if (scores.score[char1][char2] < threshold)
                        continue;

                    numAligned++;
                }

                // No counted columns, for example spans that do not overlap, gives 0 instead of
                // dividing by zero.
                if (totalLength == 0)
                    distance = 0;
                else
                    distance = (100.0 * numAligned) / totalLength;

                // Diagonal entries are included in both bounds.
                minimum = Math.min(minimum, distance);
                maximum = Math.max(maximum, distance);

                distances[i][i2] = distance;
                distances[i2][i] = distance;
            }
        }
        return new BasicDistanceMatrix(taxa, distances);
    }

    @Override
    Double getMinimum() {
        return minimum;
    }

    @Override
    Double getMaximum() {
        return maximum;
    }

    @Override
    public boolean isPercentage() {
        // Values lie between 0 and 100 by the formula above.
        return true;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    @Override
    public boolean isAdditive() {
        return false;
    }
}
