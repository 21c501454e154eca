/*
 * Supplies a distance matrix as a selectable combo-box value, together with its value range and
 * display flags. calculate runs compute off the event thread, records any
 * CalculationFailedException, and then marks the provider calculated. After that, getMatrix
 * returns the result or rethrows the recorded failure. OriginalMatrix wraps a matrix supplied by
 * the tree builder and scans it for its range. Calculated delegates to a DistanceCalculator and
 * takes the range from it when the calculator tracked one, otherwise it scans the result. An
 * atomic flag lets only one caller run compute at a time.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public abstract class DistancesProvider extends Options.OptionValue {

    /**
     * Set once compute returns or throws, including after a cancelled run.
     */
    private boolean calculated = false;
    /**
     * Once set, every later getMatrix call rethrows this exception.
     */
    private CalculationFailedException calculationException;
    private AtomicBoolean calculating = new AtomicBoolean(false);

    protected DistancesProvider(String name, String label, String description, boolean enabled) {
        super(name, label, description, enabled);
    }

    abstract double getMaxDistance();

    abstract double getMinDistance();

    abstract boolean isPercentage();

    abstract boolean isSimilarity();
    
    abstract boolean isInteger();

    abstract DistanceMatrix computeMatrix() throws CalculationFailedException;

    /**
     * Meant to be called after isCalculated is true. Before that, Calculated has no matrix to
     * return.
     */
    DistanceMatrix getMatrix() throws CalculationFailedException {
        if(calculationException != null) {
            throw calculationException;
        }
        return computeMatrix();
    }

    boolean isCalculated() {
        return calculated;
    }
    
    boolean isCalculating() {
        return calculating.get();
    }

    abstract void compute(ProgressListener progressListener) throws CalculationFailedException ;

    void calculate(ProgressListener progressListener) {
        Utils.assertNotEventThread();
        // getAndSet admits a single caller. A concurrent second caller returns at once without
        // waiting for the result.
        if(!calculating.getAndSet(true)) {
            if(isCalculated()) {
                return;
            }
            // Resets the listener to an indeterminate "Calculating..." state before compute
            // reports real progress.
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Calculating...");
            try {
                compute(progressListener);
            } catch (CalculationFailedException e) {
                calculationException = e;
            }
            // Set even on failure or cancellation, so the viewer moves on to display the matrix or
            // the error.
            calculated = true;
            calculating.set(false);
        }

    }

    public static class OriginalMatrix extends DistancesProvider {

        private final DistanceMatrix matrix;
        /**
         * The scan in compute lowers the minimum from MAX_VALUE and raises the maximum from 0.
         */
        private double minDistance = Double.MAX_VALUE;
        private double maxDistance = 0;

        public OriginalMatrix(DistanceMatrix matrix, ProgressListener progressListener) {
            // Enabled only when a matrix exists. The viewer skips disabled entries when choosing
            // its default.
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
        public void compute(ProgressListener progressListener) throws CalculationFailedException {
            // The maximum includes self-pairs, but the minimum skips them so the diagonal does not
            // force it down. For example, taxa A and B with d(A,B)=0.3 give a min and max of 0.3.
            for(Taxon taxon : matrix.getTaxa()) {
                if(progressListener.isCanceled()) {
                    return;
                }

                for(Taxon otherTaxon : matrix.getTaxa()) {
                    double value = matrix.getDistance(taxon, otherTaxon);
                    if(value > maxDistance) {
                        maxDistance = value;
                    }
                    if(!taxon.equals(otherTaxon)) {
                        if(value < minDistance) {
                            minDistance = value;
                        }
                    }
                }
            }
        }

        @Override
        boolean isSimilarity() {
            return false;
        }

        @Override
        boolean isInteger() {
            return false;
        }
    }

    public static class Calculated extends DistancesProvider {

        private final DistanceCalculator calculator;
        private double minDistance;
        private double maxDistance;
        private DistanceMatrix matrix;

        public Calculated(String name, String label, String description, DistanceCalculator calculator) {
            super(name, label, description, true);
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
            return calculator.isPercentage();
        }

        @Override
        boolean isSimilarity() {
            return calculator.isSimilarity();
        }

        @Override
        boolean isInteger() {
            return calculator.isInteger();
        }

        @Override
        public void compute(ProgressListener progressListener) throws CalculationFailedException {
            // A null matrix returns early and leaves the range fields untouched.
            matrix = calculator.calculate(progressListener);
            if(matrix == null) {
                return;
            }
            // A calculator that tracked its own range, such as IdentityCalculator after a full
            // run, supplies it directly. Otherwise the matrix is scanned, skipping self-pairs for
            // the minimum.
            if(calculator.getMinimum() == null || calculator.getMaximum() == null) {
                for(Taxon taxon1 : matrix.getTaxa()) {
                    if(progressListener.isCanceled()) {
                        return;
                    }
                    for(Taxon taxon2 : matrix.getTaxa()) {
                        double value = matrix.getDistance(taxon1, taxon2);
                        if(value > maxDistance) {
                            maxDistance = value;
                        }
                        if(!taxon1.equals(taxon2)) {
                            if(value < minDistance) {
                                minDistance = value;
                            }
                        }
                    }
                }
            }else {
                minDistance = calculator.getMinimum();
                maxDistance = calculator.getMaximum();
            }
        }
    }
}
