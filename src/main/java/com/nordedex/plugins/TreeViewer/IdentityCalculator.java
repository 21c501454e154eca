/*
 * Fills a symmetric matrix with per-pair identity values taken from a SimilarityGetter, in one of
 * three modes. Each unordered pair, including each sequence with itself, is looked up once and
 * written to both cells. The smallest and largest values are recorded along the way, so the
 * provider can skip its own scan. The flag methods tell the viewer how to format and colour the
 * result.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class IdentityCalculator extends DistanceCalculator
{
    /**
     * percent is the similarity fraction times 100, identities is the count of identical sites,
     * and differences is sites minus identical sites.
     */
    enum Mode
    {
        percent,
        identities,
        differences
    }

    /**
     * Null until calculate runs; a Calculated provider uses these limits only when both are
     * non-null.
     */
    private Double minimum;
    private Double maximum;
    private final SimilarityGetter similarityGetter;
    private final Mode mode;

    public IdentityCalculator(SimilarityGetter similarityGetter, Mode mode) {
        this.similarityGetter = similarityGetter;
        this.mode = mode;
    }

    @Override
    DistanceMatrix calculate(ProgressListener progressListener) throws CalculationFailedException {
        int size = similarityGetter.getSequenceCount();
        double[][] distances;
        try {
             // A size by size array of doubles. For example, 10,000 sequences need 10^8 doubles,
             // about 800 MB, so running out of memory is reported as a calculation failure.
             distances = new double[size][size];
        } catch (OutOfMemoryError e) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }
        minimum = Double.MAX_VALUE;
        maximum = 0.0;
        // One subtask per unordered pair including the diagonal, n(n+1)/2 in all. For example, 4
        // sequences give 2.0*5 = 10 subtasks; n(n+1) is always even, so the cast loses nothing.
        CompositeProgressListener pl = new CompositeProgressListener(progressListener, (int)(size/2.0*(size+1)));
        for(int i = 0; i < size; i++) {
            for(int j = i; j < size; j++) {
                // Canceling returns null, and minimum and maximum keep the partial values found so
                // far.
                if(pl.isCanceled()) return null;
                pl.beginSubtask();
                SequenceListSummary.PairwiseSimilarity similarity = similarityGetter.getSimilarity(i, j, pl);
                double value;
                switch(mode) {
                    case percent:
                        value = similarity.getSimilarityFraction()*100.0;
                        break;
                    case identities:
                        value = similarity.getNumberOfIdenticalSites();
                        break;
                    case differences:
                        // Example: 100 sites with 97 identical give 3 differences.
                        value = similarity.getNumberOfSites()-similarity.getNumberOfIdenticalSites();
                        break;
                    default:
                        throw new RuntimeException("Unknown enum value: "+mode);
                }
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
                // Both cells are written because only the upper triangle is visited.
                distances[i][j] = value;
                distances[j][i] = value;
            }
        }
        return new BasicDistanceMatrix(similarityGetter.getTaxa(), distances);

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
        return mode == Mode.percent;
    }

    @Override
    public boolean isSimilarity() {
        // Percent and identity counts grow with likeness, while differences behave as a distance.
        return mode != Mode.differences;
    }

    @Override
    public boolean isInteger() {
        // Both count modes give whole numbers, and the viewer then forces 0 decimal places.
        return mode != Mode.percent;
    }
}
