/*
 * Supplies the point of a spiral around a centre for each t in 0 to 1, which CurvePathIterator
 * turns into path segments.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.geom.AffineTransform;

public class SpiralPathIterator extends CurvePathIterator {

    private double centerX;
    private double centerY;
    private double startRadius;
    private double endRadius;
    private double startAngle;
    private double endAngle;

    public SpiralPathIterator(int segments, AffineTransform transform, double centerX, double centerY,
                              double startRadius, double endRadius, double startAngle, double endAngle) {
        super(segments, transform);
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    /**
     * The radius grows with t cubed, so it stays near startRadius early and reaches endRadius at
     * t=1; with radii 0 and 10, t=0.5 gives 1.25.
     */
    private double radiusAt(double t) {
        return startRadius + (endRadius - startRadius) * t * t * t;
    }

    /**
     * The angle moves from startAngle at t=0 to endAngle at t=1 along (1-t) squared, turning
     * fastest near the start. A zero start radius pins it at endAngle, giving a straight ray out
     * from the centre.
     */
    private double angleAt(double t) {
        if (startRadius == 0) {
            return endAngle;
        } else {
            return endAngle + (startAngle - endAngle) * (1.0 - t) * (1.0 - t);
        }
    }

    @Override
    protected double xAt(double t) {
        return centerX + Math.cos(angleAt(t)) * radiusAt(t);
    }

    @Override
    protected double yAt(double t) {
        // Sine is subtracted so that growing angles turn counter-clockwise when y grows downward,
        // as in Java2D device space.
        return centerY - Math.sin(angleAt(t)) * radiusAt(t);
    }
}
