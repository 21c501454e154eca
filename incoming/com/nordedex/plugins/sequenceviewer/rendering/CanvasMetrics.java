package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Point;

/**
 * The transform of the circular layout: a column becomes an angle clockwise from 12 o'clock, a
 * line becomes a distance inwards from the outer radius, around a centre set by the origin.
 */
public class CanvasMetrics extends CoordinateTransform implements GraphicsPainter {
    private int sequenceLength = 1;
    private double radius = 100;
    private int visibleWidth = 200;

    /**
     * Sets the size of the circle.
     *
     * @param sequenceLength the number of columns around the circle
     * @param visibleWidth   the width of the visible area, in pixels
     */
    public void setSize(int sequenceLength, int visibleWidth) {
        this.sequenceLength = Math.max(1, sequenceLength);
        this.visibleWidth = visibleWidth;
        this.radius = Math.max(1, visibleWidth / 2.0 - 10);
    }

    @Override
    public boolean isCircular() {
        return true;
    }

    @Override
    public int getExtent() {
        return sequenceLength;
    }

    @Override
    public void adjust(Point plain) {
        plain.x = ((plain.x % sequenceLength) + sequenceLength) % sequenceLength;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public int getVisibleWidth() {
        return visibleWidth;
    }

    public double getRadius() {
        return radius;
    }

    public double getCenterX() {
        return getOffsetX() + visibleWidth / 2.0;
    }

    public double getCentreX() {
        return getCenterX();
    }

    public double getCenterY() {
        return getOffsetY() + radius + 10;
    }

    public double getLeft() {
        return getCenterX() - radius;
    }

    public double getTop() {
        return getCenterY() - radius;
    }

    public double getWidth() {
        return radius * 2;
    }

    public double getHalfWidth() {
        return radius;
    }

    @Override
    public Point transform(Point p) {
        double angle = 2 * Math.PI * p.x / sequenceLength;
        double distance = radius - p.y;
        return new Point((int) Math.round(getCenterX() + distance * Math.sin(angle)), (int) Math.round(getCenterY() - distance * Math.cos(angle)));
    }

    @Override
    public Point inverseTransform(Point p) {
        double dx = p.x - getCenterX();
        double dy = getCenterY() - p.y;
        double angle = Math.atan2(dx, dy);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        return new Point((int) Math.round(angle * sequenceLength / (2 * Math.PI)), (int) Math.round(radius - Math.hypot(dx, dy)));
    }

    public Point toSequence(Point screenPoint) {
        return inverseTransform(screenPoint);
    }

    /** @return the screen x where the span of columns start..end begins on the given line */
    public double getSpanStartX(int startColumn, int endColumn, int line) {
        return Math.min(transform(new Point(startColumn, line)).x, transform(new Point(endColumn, line)).x);
    }

    /** @return the screen x where the span of columns start..end ends on the given line */
    public double getSpanEndX(int startColumn, int endColumn, int line) {
        return Math.max(transform(new Point(startColumn, line)).x, transform(new Point(endColumn, line)).x);
    }
}
