package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Arithmetic used when placing annotations in rows.
 */
public final class PlacementSolver {
    private PlacementSolver() {
    }

    /** @return a * b, or Integer.MAX_VALUE / MIN_VALUE if the product does not fit in an int */
    public static int safeMultiply(int a, int b) {
        long product = (long) a * b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, product));
    }
}
