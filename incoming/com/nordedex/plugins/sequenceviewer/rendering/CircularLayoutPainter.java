package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Paints the circular layout of the viewer: layout x becomes an angle clockwise from 12 o'clock,
 * layout y a distance inwards from the outer radius, around the middle of the viewport.
 */
public class CircularLayoutPainter extends CanvasPainter {
    private static final int MARGIN = 20;
    private int width = 400;
    private int height = 400;
    private int circumference = 1;

    /** Sets the size of the visible area, in pixels. */
    public void setViewportSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Sets the size of the linear layout wrapped around the circle. */
    public void setContentSize(int width, int height) {
        this.circumference = Math.max(1, width);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isCircular() {
        return true;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public int getOffsetX() {
        return getOriginX();
    }

    public int getWidth() {
        return width;
    }

    public double getCenterX() {
        return getOriginX() + width / 2.0;
    }

    public double getCenterY() {
        return getOriginY() + height / 2.0;
    }

    public double getRadius() {
        return Math.max(1, Math.min(width, height) / 2.0 - MARGIN);
    }

    @Override
    public Point transformPoint(Point2D layoutPoint) {
        double angle = 2 * Math.PI * layoutPoint.getX() / circumference;
        double distance = getRadius() - layoutPoint.getY();
        return new Point((int) Math.round(getCenterX() + distance * Math.sin(angle)), (int) Math.round(getCenterY() - distance * Math.cos(angle)));
    }

    @Override
    public Point inverseTransformPoint(Point displayPoint) {
        double dx = displayPoint.x - getCenterX();
        double dy = getCenterY() - displayPoint.y;
        double angle = Math.atan2(dx, dy);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        return new Point((int) Math.round(angle * circumference / (2 * Math.PI)), (int) Math.round(getRadius() - Math.hypot(dx, dy)));
    }

    @Override
    public void adjustPoint(Point layoutPoint) {
        layoutPoint.x = ((layoutPoint.x % circumference) + circumference) % circumference;
    }
}
