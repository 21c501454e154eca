package com.nordedex.plugins.TreeViewer;

import jebl.evolution.distances.DistanceMatrix;
import jebl.util.ProgressListener;

/**
 * The defaults report no bounds, so subclasses that set a minimum or maximum must also override
 * hasMinimum and hasMaximum.
 */
public abstract class DistanceCalculator {

    /**
     *
     * @return A distance matrix for the underlying data this object holds.
     * @throws CalculationFailedException if the distance matrix can't be calculated
     */
    abstract DistanceMatrix calculate(ProgressListener progressListener) throws CalculationFailedException;

    /**
     * @return the minimum pairwise distance.  This method may return null if {@link #hasMinimum()} returns false.
     */
    abstract Double getMinimum();

    /**
     * @return the maximum pairwise distance.  This method may return null if {@link #hasMaximum()} returns false.
     */
    abstract Double getMaximum();

    /**
     *
     * @return true if {@link #getMinimum()} will return a non-null value.
     */
    public boolean hasMinimum() {
        // With false, callers should not rely on getMinimum returning a non-null value.
        return false;
    }

    /**
     *
     * @return true if {@link #getMaximum()} will return a non-null value.
     */
    public boolean hasMaximum() {
        return false;
    }

    /**
     * @return true if the values are percentages (0 to 100)
     */
    public boolean isPercentage() {
        return false;
    }

    /**
     * @return true if larger values mean more alike (a similarity), false if they mean further apart (a distance)
     */
    public boolean isSimilarity() {
        return false;
    }

    /**
     * @return true if every value is a whole number, such as a count of sites
     */
    public boolean isInteger() {
        return false;
    }
}
