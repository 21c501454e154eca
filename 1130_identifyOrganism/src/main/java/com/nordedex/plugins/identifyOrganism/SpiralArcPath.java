package com.nordedex.plugins.identifyOrganism;

import java.awt.geom.AffineTransform;

/**
 * Spiral for pie labels or links in the parametric path. The radius follows a cubic in t, so it
 * stays near startRadius for most of the path and then moves out quickly. For example, at t=0.5 it
 * covers 1/8 of the radius change.
 */
public class SpiralArcPath extends ParametricPathIterator {
    private double centerX;
    private double centerY;
    private double startRadius;
    private double endRadius;
    private double startAngle;
    private double endAngle;

    /**
     * A spiral path around (centerX, centerY), going from startRadius at startAngle to endRadius at endAngle.
     * Theta is the angle, and parameter t goes from 0 to 1, inclusive.
     *
     * @param segmentCount The number of desired segments that represents this arc
     * @param transform    The affine transform to apply to all coordinates in this path
     * @param centerX      X-coordinate of centre
     * @param centerY      Y-coordinate of centre (Note: down is +ve when on screen)
     * @param startRadius  The radius of the centre of the spiral
     * @param endRadius    The radius of the edge of the spiral
     * @param startAngle   Start angle
     * @param endAngle     End angle
     */
    public SpiralArcPath(int segmentCount,
                         AffineTransform transform,
                         double centerX,
                         double centerY,
                         double startRadius,
                         double endRadius,
                         double startAngle,
                         double endAngle) {
        super(segmentCount, transform);
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    private double radiusAt(double t) {
        return startRadius + (endRadius - startRadius) * t * t * t;
    }

    private double angleAt(double t) {
        // With a zero start radius the angle is fixed, so the path is a straight line out from the
        // centre.
        if (startRadius == 0) {
            return endAngle;
        }
        // The angle reaches endAngle at t=1 with zero slope, so the spiral ends heading radially.
        return endAngle + ((startAngle - endAngle) * (1 - t) * (1 - t));
    }

    @Override
    protected double xAt(double t) {
        return centerX + Math.cos(angleAt(t)) * radiusAt(t);
    }

    @Override
    protected double yAt(double t) {
        // Subtracting gives an upward angle on screen, where y grows downward.
        return centerY - Math.sin(angleAt(t)) * radiusAt(t);
    }
}
