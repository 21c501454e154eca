/*
 * Describes a spiral as a Shape that Java2D can draw. It stores the spiral's centre, radii, angles
 * and segment count. Each request for a path iterator builds a fresh SpiralPathIterator from those
 * values, so several iterations can run independently without sharing position.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SpiralShape implements Shape {
    /**
     * Passed straight to each iterator as its number of curve pieces, which gives segments+1 path
     * steps.
     */
    private int segments;
    private double centerX;
    private double centerY;
    private double startRadius;
    private double endRadius;
    /**
     * Angles are in radians, since the iterator feeds them to Math.cos and Math.sin.
     */
    private double startAngle;
    private double endAngle;

    /**
     * Values are stored as given, with no range checks; a zero startRadius makes the drawn path a
     * straight ray at endAngle.
     */
    public SpiralShape(int segments, double centerX, double centerY, double startRadius, double endRadius, double startAngle, double endAngle) {
        this.segments = segments;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    @Override
    public Rectangle getBounds() {
        return null;
    }

    @Override
    public Rectangle2D getBounds2D() {
        return null;
    }

    @Override
    public boolean contains(double x, double y) {
        return false;
    }

    @Override
    public boolean contains(Point2D p) {
        return false;
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return false;
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return false;
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return false;
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return false;
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        // The transform may be null; the iterator clones it, so later changes to the caller's
        // transform do not affect the returned path.
        return new SpiralPathIterator(segments, at, centerX, centerY, startRadius, endRadius, startAngle, endAngle);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        // Builds the same iterator as the one-argument form; flatness does not change the segments
        // produced.
        return new SpiralPathIterator(segments, at, centerX, centerY, startRadius, endRadius, startAngle, endAngle);
    }
}
