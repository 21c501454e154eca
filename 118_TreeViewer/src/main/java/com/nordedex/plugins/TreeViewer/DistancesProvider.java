/*
 * Represents one entry of the distance matrix combo box and computes its matrix lazily.
 * calculateIfNeeded lets only one caller into calculate at a time. It keeps any
 * CalculationFailedException and then marks the provider calculated. The viewer checks
 * isCalculated and calls getMatrix, which rethrows the kept failure. OriginalMatrix wraps a matrix
 * that already exists and only scans it for its bounds, while Calculated delegates to a calculator
 * and takes bounds from it when both are available.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ae;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public abstract class DistancesProvider extends Options.OptionValue {
    /**
     * Set once calculate returns, whether it succeeded, failed or was cancelled.
     */
    private boolean calculated = false;
    private CalculationFailedException calculationError;
    /**
     * Atomic so that concurrent callers of calculateIfNeeded can claim the calculation with a
     * single getAndSet.
     */
    private AtomicBoolean calculating = new AtomicBoolean(false);

    protected DistancesProvider(String id, String name, String description, boolean enabled) {
        super(id, name, description, enabled);
    }

    abstract double getMaxDistance();
    abstract double getMinDistance();
    abstract boolean isPercentage();

    abstract boolean isSimilarity();
    abstract boolean isIntegerValued();
    abstract DistanceMatrix computeMatrix() throws CalculationFailedException;

    /**
     * A stored failure takes precedence; otherwise the subclass matrix is returned, which is null
     * until calculate has produced one.
     */
    DistanceMatrix getMatrix() throws CalculationFailedException {
        if(calculationError != null) {
            throw calculationError;
        }
        return computeMatrix();
    }

    boolean isCalculated() {
        return calculated;
    }

    boolean isCalculating() {
        return calculating.get();
    }

    abstract void calculate(ProgressListener progress) throws CalculationFailedException;

    //this method may be called by multiple threads
    void calculateIfNeeded(ProgressListener progress) {
        ae.b();

        // getAndSet returns the previous value, so when two threads arrive together only the one
        // that saw false continues and the other returns at once.
        if (calculating.getAndSet(true)) {
            return;
        }
        if(isCalculated()) {
            return;
        }
        progress.setIndeterminateProgress();
        progress.setMessage("Calculating...");

        // The failure is stored rather than thrown, so the provider still counts as calculated and
        // getMatrix reports the message later.
        try {
            calculate(progress);
        } catch (CalculationFailedException e) {
            calculationError = e;
        }
        calculated = true;
        calculating.set(false);
    }

    public static class OriginalMatrix extends DistancesProvider {
        private final DistanceMatrix matrix;
        /**
         * Starting the minimum at Double.MAX_VALUE lets the first off-diagonal distance replace
         * it; the maximum starts at 0.
         */
        private double minDistance = Double.MAX_VALUE;
        private double maxDistance = 0;

        public OriginalMatrix(DistanceMatrix matrix, ProgressListener progress) {
            super("original", "Original Matrix", "Matrix calculated by the tree builder", matrix != null);
            this.matrix = matrix;
        }

        @Override
        public double getMinDistance() {
            return minDistance;
        }

        @Override
        public double getMaxDistance() {
            return maxDistance;
        }

        @Override
        public DistanceMatrix computeMatrix() {
            return matrix;
        }

        @Override
        boolean isPercentage() {
            return false;
        }

        @Override
        public void calculate(ProgressListener progress) throws CalculationFailedException {
            for (Taxon t1 : matrix.getTaxa()) {
                // Cancelling stops the scan with whatever bounds were reached so far.
                if(progress.isCanceled()) {
                    return;
                }
                for (Taxon t2 : matrix.getTaxa()) {
                    double distance = matrix.getDistance(t1, t2);
                    if (distance > maxDistance) maxDistance = distance;
                    // Self-distances on the diagonal are left out of the minimum: for three taxa
                    // with pairwise distances 0.2, 0.5 and 0.3, the maximum becomes 0.5 and the
                    // minimum 0.2 rather than 0.
                    if (!t1.equals(t2) && distance < minDistance) minDistance = distance;
                }
            }
        }

        @Override
        boolean isSimilarity() {
            return false;
        }

        @Override
        boolean isIntegerValued() {
            return false;
        }
    }

    /**
     * Provider whose matrix comes from its calculator; the percentage, similarity and integer
     * flags are forwarded from that calculator unchanged.
     */
    public static class Calculated extends DistancesProvider {
        private final q calculator;
        private double minDistance;
        private double maxDistance;
        private DistanceMatrix matrix;

        public Calculated(String id, String name, String description, q calculator) {
            super(id, name, description, true);
            this.calculator = calculator;
        }

        @Override
        public double getMinDistance() {
            return minDistance;
        }

        @Override
        public double getMaxDistance() {
            return maxDistance;
        }

        @Override
        public DistanceMatrix computeMatrix() {
            return matrix;
        }

        @Override
        boolean isPercentage() {
            return calculator.a_2();
        }

        @Override
        boolean isSimilarity() {
            return calculator.b_2();
        }

        @Override
        boolean isIntegerValued() {
            return calculator.c();
        }

        @Override
        public void calculate(ProgressListener progress) throws CalculationFailedException {
            // A null result leaves both bounds untouched and the matrix null.
            matrix = calculator.a(progress);
            if(matrix == null) {
                return;
            }
            // When both a() and b() are non-null they become the minimum and maximum, skipping the
            // pairwise scan.
            if(calculator.a() != null && calculator.b() != null) {
                minDistance = calculator.a();
                maxDistance = calculator.b();
            } else {
                // Otherwise every ordered pair of taxa is visited, so n taxa cost n² distance
                // lookups.
                for (Taxon t1 : matrix.getTaxa()) {
                    if (progress.isCanceled()) {
                        return;
                    }
                    for (Taxon t2 : matrix.getTaxa()) {
                        double distance = matrix.getDistance(t1, t2);
                        if (distance > maxDistance) maxDistance = distance;
                        if (!t1.equals(t2) && distance < minDistance) minDistance = distance;
                    }
                }
            }
        }
    }
}
