package com.nordedex.plugins.identifyOrganism;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Walks a curve given by xAt/yAt in segmentCount equal steps of t. It is single-pass: next() only
 * moves forward, and there's no reset.
 */
public abstract class ParametricPathIterator implements PathIterator {
    private final int segmentCount;
    private int segmentIndex;
    private double[] segmentCoords = new double[6];
    private final AffineTransform transform;

    /**
     * Implements a PathIterator from a parametric equation.
     * Segments are generated linearly in the "t" parameter.
     * Each segment after the first is a curve through points sampled at and around its value of t.
     *
     * @see #xAt(double)
     * @see #yAt(double)
     * 
     * @param segmentCount The number of desired segments that represents this arc
     * @param transform    The affine transform to apply to all coordinates in this path
     */
    public ParametricPathIterator(int segmentCount,
                                  AffineTransform transform) {
        this.segmentCount = segmentCount;
        if (transform == null) {
            this.transform = null;
        } else {
            // Cloned so later changes to the caller's transform don't affect the path.
            this.transform = (AffineTransform) transform.clone();
        }
    }

    @Override
    public final int currentSegment(float[] floatCoords) {
        // Goes through the shared double buffer. Only as many values as the caller's array holds
        // are copied.
        int type = this.currentSegment(segmentCoords);
        for (int i = 0; i < Math.min(floatCoords.length, segmentCoords.length); i++) {
            floatCoords[i] = (float) segmentCoords[i];
        }
        return type;
    }

    @Override
    public final int currentSegment(double[] coords) {
        if (segmentIndex == 0) {
            coords[0] = xAt(0);
            coords[1] = yAt(0);
            if (transform != null) {
                transform.transform(coords, 0, coords, 0, 1);
            }
            return SEG_MOVETO;
        }
        // Yields segmentCount+1 segments in all, one MOVETO and then one curve per step. Segment 0
        // is never a curve, so t here always runs from 1/segmentCount up to 1.
        double t = segmentIndex / (double) segmentCount;
        boolean last = segmentIndex == segmentCount;
        double dt = 1d / segmentCount;
        int mag = 2;
        // Control points are sampled half a step either side of t, so t - dt/2 never drops below
        // 0. For example, segmentCount 4 with segmentIndex 1 samples t = 0.125, 0.25 and 0.375.
        coords[0] = xAt(t - dt/mag);
        coords[2] = xAt(t);
        // On the last segment, t + dt/2 would go past 1, so it becomes a quadratic ending exactly
        // at t=1 and leaves coords[4..5] untouched.
        if(!last) {
            coords[4] = xAt(t + dt/mag);
        }
        coords[1] = yAt(t - dt/mag);
        coords[3] = yAt(t);
        if(!last) {
            coords[5] = yAt(t + dt/mag);
        }
        if(transform != null) {
            transform.transform(coords,0,coords,0,last ? 2 : 3);
        }
        return last ? SEG_QUADTO : SEG_CUBICTO;
    }

    @Override
    public final int getWindingRule() {
        return WIND_EVEN_ODD;
    }

    @Override
    public final boolean isDone() {
        // Becomes done once the index passes segmentCount, meaning after the final QUADTO.
        return segmentIndex > segmentCount;
    }

    @Override
    public final void next() {
        segmentIndex++;
    }


    /**
     * Implemented by subclasses to calculate the x value of the path at a given value t.
     * (t lies between 0 and 1 and represents what parts of the path have been completed.
     * Implementations must NEVER produce any coordinates outside of the range 0 &lt;= t &lt;= 1)
     *
     * @param t value between 0 and 1 representing progress along the path
     * @return X coordinate at point t along the path
     */
    protected abstract double xAt(double t);

    /**
     * Implemented by subclasses to calculate the y value of the path at a given value t.
     * (t lies between 0 and 1 and represents what parts of the path have been completed.
     * Implementations must NEVER produce any coordinates outside of the range 0 &lt;= t &lt;= 1)
     *
     * @param t value between 0 and 1 representing progress along the path
     * @return Y coordinate at point t along the path
     */
    protected abstract double yAt(double t);
}
