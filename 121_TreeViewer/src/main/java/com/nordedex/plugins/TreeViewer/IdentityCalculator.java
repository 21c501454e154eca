/*
 * Builds a symmetric taxon-by-taxon matrix from a PairwiseSimilarityCache. Depending on the Mode,
 * each entry is the percent identity, the count of identical sites, or the count of differing
 * sites. compute visits only the upper triangle, including the diagonal, writes each value to both
 * mirrored cells, and records the smallest and largest values it sees. getMinimum and getMaximum
 * report those values, and the display flags are derived from the same Mode.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class IdentityCalculator extends DistanceCalculator {
    /**
     * Both stay null until compute has run. Their range includes the diagonal entries.
     */
    private Double minimum;
    private Double maximum;

    private final PairwiseSimilarityCache similarityGetter;
    private final Mode mode;

    public IdentityCalculator(PairwiseSimilarityCache similarityGetter, Mode mode) {
        this.similarityGetter = similarityGetter;
        this.mode = mode;
    }

    @Override
    DistanceMatrix compute(ProgressListener progressListener) throws CalculationFailedException {
        int count = similarityGetter.getSequenceCount();
        double[][] distances;

        try {
            // A count-by-count array can be too large for big alignments, so the memory error
            // becomes a checked failure whose message the viewer can show.
            distances = new double[count][count];
        }catch (OutOfMemoryError e) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }
        minimum = Double.MAX_VALUE;
        maximum = 0.0;
        // One subtask per visited pair is count*(count+1)/2. For example, 4 sequences give
        // (4/2.0)*5 = 10 pairs.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, (int)((count / 2.0) * (count + 1)));
        for(int leftIndex=0;leftIndex<count;leftIndex++) {
            for(int rightIndex=leftIndex;rightIndex<count;rightIndex++) {
                if(compositeProgress.isCanceled()) {
                    // On cancellation no partial matrix is returned, and the min/max fields keep
                    // whatever was reached so far.
                    return null;
                }
                compositeProgress.beginSubtask();
                SequenceListSummary.PairwiseSimilarity similarity = similarityGetter.getPairwiseSimilarity(leftIndex, rightIndex, compositeProgress);
                double distance;
                switch (mode) {
                    case percent:
                        distance = similarity.getSimilarityFraction() * 100;
                        break;
                    case identities:
                        distance = similarity.getNumberOfIdenticalSites();
                        break;
                    case differences:
                        // Differing sites are the compared sites minus the identical ones. For
                        // example, 100 sites with 97 identical give 3.
                        distance = similarity.getNumberOfSites() - similarity.getNumberOfIdenticalSites();
                        break;
                    default:
                        throw new RuntimeException("Unknown enum value: " + mode);
                }
                minimum = Math.min(minimum, distance);
                maximum = Math.max(maximum, distance);
                distances[leftIndex][rightIndex] = distance;
                distances[rightIndex][leftIndex] = distance;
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
        return mode != Mode.differences;
    }

    @Override
    public boolean isInteger() {
        // Only the percent mode yields fractional values. Identity and difference counts are whole
        // numbers.
        return mode != Mode.percent;
    }

    static enum Mode {
        percent,identities,differences
    }
}
