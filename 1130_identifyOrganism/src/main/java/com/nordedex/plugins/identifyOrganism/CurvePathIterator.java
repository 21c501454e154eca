/*
 * Approximates a parametric curve as a Java2D path; subclasses supply the points through xAt and
 * yAt for t from 0 to 1. The iterator yields segments+1 steps: a move to t=0, then cubic pieces,
 * then a final quadratic piece ending at t=1. Each step is read with currentSegment and advanced
 * with next until isDone. Any transform given is applied to every emitted point.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

public abstract class CurvePathIterator implements PathIterator {

    /**
     * Number of equal t-intervals; with zero, only the initial move is produced before isDone
     * turns true.
     */
    private final int segments;
    private int currentIndex;
    /**
     * Scratch buffer that the float form of currentSegment fills through the double form and then
     * copies from, at most six values.
     */
    private double[] coords = new double[6];
    private final AffineTransform transform;

    public CurvePathIterator(int segments, AffineTransform transform) {
        this.segments = segments;

        if(transform == null) {
            this.transform = null;
        } else {
            // Cloned so that later changes to the caller's transform do not alter this path.
            this.transform = (AffineTransform)transform.clone();
        }
    }

    @Override
    public final int currentSegment(float[] coords) {
        int type = currentSegment(this.coords);
        for (int i = 0; i < Math.min(coords.length, this.coords.length); i++) {
            coords[i] = (float)this.coords[i];
        }
        return type;
    }

    @Override
    public final int currentSegment(double[] coords) {
        if(currentIndex == 0) {
            coords[0] = xAt(0);
            coords[1] = yAt(0);
            if(transform != null) {
                transform.transform(coords, 0, coords, 0, 1);
            }
            return SEG_MOVETO;
        }

        // Example with segments=4: index 1 gives t=0.25 and dt=0.25, so the cubic uses the curve
        // points at 0.125, 0.25 and 0.375. Index 4 is the last step and gives a quadratic through
        // 0.875 that ends at 1.0.
        double t = (double)currentIndex / segments;
        int segmentType = (currentIndex == segments? SEG_QUADTO : SEG_CUBICTO);
        double dt = 1.0 / segments;
        coords[0] = xAt(t - (dt / 2));
        coords[2] = xAt(t);
        if(segmentType != SEG_QUADTO) coords[4] = xAt(t + (dt / 2));

        coords[1] = yAt(t - (dt / 2));
        coords[3] = yAt(t);
        if(segmentType != SEG_QUADTO) coords[5] = yAt(t + (dt / 2));

        if(transform != null) {
            // A quadratic carries two points and a cubic three, so only those pairs are
            // transformed.
            transform.transform(coords, 0, coords, 0, segmentType == SEG_QUADTO? 2 : 3);
        }
        return segmentType;
    }

    @Override
    public final int getWindingRule() {
        return WIND_EVEN_ODD;
    }

    @Override
    public final boolean isDone() {
        return currentIndex > segments;
    }

    @Override
    public final void next() {
        currentIndex++;
    }

    protected abstract double xAt(double t);
    protected abstract double yAt(double t);
}
