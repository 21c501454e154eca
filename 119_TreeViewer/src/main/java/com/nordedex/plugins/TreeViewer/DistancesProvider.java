/*
 * Wraps one way of getting a distance matrix as a selectable option value, with one-time lazy
 * calculation. calculateIfNeeded runs calculate at most once per provider, records any failure,
 * and then marks the provider as calculated. requireMatrix then either rethrows that failure or
 * returns the matrix. OriginalMatrix wraps a matrix supplied by the tree builder and scans it for
 * limits. Calculated delegates to a DistanceCalculator and uses the calculator's own limits when
 * both are present.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public abstract class DistancesProvider extends Options.OptionValue
{
    /**
     * Set after the attempt whether calculate returned or threw, so true means either a matrix or
     * an error is ready.
     */
    private boolean calculated = false;
    private CalculationFailedException calculationError;
    /**
     * Atomic so that only one thread can claim the calculation.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    protected DistancesProvider(String name, String label, String description, boolean isEnabled) {
        super(name, label, description, isEnabled);
    }

    /**
     * the minimum distance in the matrix
     */
    abstract double getMinimum();

    /**
     * the maximum distance in the matrix
     */
    abstract double getMaximum();

    abstract DistanceMatrix getMatrix() throws CalculationFailedException;

    abstract boolean isPercentage();

    abstract boolean isSimilarity();

    abstract boolean isInteger();

    /**
     * can only be called once the distance matrix is calculated
     */
    DistanceMatrix requireMatrix() throws CalculationFailedException {
        if(calculationError != null) {
            throw calculationError;
        }
        return getMatrix();
    }

    boolean isCalculated()
    {
        return calculated;
    }

    boolean isRunning()
    {
        return running.get();
    }

    abstract void calculate(ProgressListener progressListener) throws CalculationFailedException;

    void calculateIfNeeded(ProgressListener progressListener) {
        Utils.b();
        // getAndSet returns the old value, so only the caller that switches it from false to true
        // goes on. Concurrent callers return at once without waiting.
        if(!running.getAndSet(true))
        {
            if(!isCalculated())
            {
                progressListener.setIndeterminateProgress();
                progressListener.setMessage("Calculating...");
                try {
                    calculate(progressListener);
                } catch (CalculationFailedException e) {
                    // The error is kept and not rethrown; requireMatrix reports it later.
                    calculationError = e;
                }
                calculated = true;
                running.set(false);
            }
            else
            {
                //nothing to do
            }
        }
    }

    public static class OriginalMatrix extends DistancesProvider
    {
        private final DistanceMatrix matrix;
        /**
         * The minimum starts at Double.MAX_VALUE and the maximum at 0, so the first real distance
         * replaces the minimum. Example: for taxa A and B with d(A,B)=0.4, both limits become 0.4.
         */
        private double minDistance = Double.MAX_VALUE, maxDistance = 0;
        public OriginalMatrix(DistanceMatrix matrix, ProgressListener progressListener) {
            super("original", "Original Matrix", "Matrix calculated by the tree builder", matrix != null);
            this.matrix = matrix;
        }

        public double getMinimum() {
            return minDistance;
        }

        public double getMaximum() {
            return maxDistance;
        }

        public DistanceMatrix getMatrix() {
            return matrix;
        }

        boolean isPercentage() {
            return false;
        }

        boolean isSimilarity() {
            return false;
        }

        boolean isInteger() {
            return false;
        }

        public void calculate(ProgressListener progress) throws CalculationFailedException {
            for (Taxon taxon : matrix.getTaxa())
            {
                if(progress.isCanceled())
                {
                    // A canceled scan stops early and keeps whatever limits it has found so far.
                    return;
                }
                for (Taxon taxon1 : matrix.getTaxa())
                {
                    double distance = matrix.getDistance(taxon, taxon1);
                    if(distance > maxDistance)
                        maxDistance = distance;
                    // Self-distances are left out of the minimum, so a zero diagonal does not pull
                    // it to 0.
                    if(!taxon.equals(taxon1) && distance < minDistance)
                        minDistance = distance;
                }
            }
        }
    }

    public static class Calculated extends DistancesProvider
    {
        private final DistanceCalculator calculator;
        private double minDistance, maxDistance;
        private DistanceMatrix matrix;
        public Calculated(String name, String label, String description, DistanceCalculator calculator) {
            super(name, label, description, true);
            this.calculator = calculator;
        }

        public double getMinimum() {
            return minDistance;
        }

        public double getMaximum() {
            return maxDistance;
        }

        public DistanceMatrix getMatrix() {
            return matrix;    
        }

        boolean isPercentage() {
            return calculator.isPercentage();
        }

        boolean isSimilarity() {
            return calculator.isSimilarity();
        }

        boolean isInteger() {
            return calculator.isInteger();
        }

        public void calculate(ProgressListener progressListener) throws CalculationFailedException {
            matrix = calculator.calculate(progressListener);
            // A null result, as IdentityCalculator returns on cancel, leaves the matrix null and
            // the limits unchanged.
            if(matrix == null) return;
            // Uses the calculator's limits only when both are non-null; otherwise it scans every
            // ordered pair of taxa, which costs n² lookups.
            if(calculator.getMinimum() != null && calculator.getMaximum() != null) {
                minDistance = calculator.getMinimum();
                maxDistance = calculator.getMaximum();
            }
            else {
                for (Taxon t1 : matrix.getTaxa())
                {
                    if(progressListener.isCanceled())
                    {
                        return;
                    }

                    for (Taxon t2 : matrix.getTaxa())
                    {
                        double distance = matrix.getDistance(t1, t2);
                        if(distance > maxDistance)
                            maxDistance = distance;
                        if(!t1.equals(t2) && distance < minDistance)
                            minDistance = distance;
                    }
                }
            }
        }
    }
}
