/*
 * Holds one lane's placement on a gel image: a start point, an angle in radians, and a width and
 * length in pixels. It also holds an optional list of selected indices that the viewer draws as
 * marks across the lane.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import java.awt.Point;
import java.util.List;

public class Lane {
    private Point position;
    private float angle;
    private int width;
    private int length;
    private String name;

    /**
     * The constructor leaves this null, and the viewer skips any lane whose list is null.
     */
    private List<Integer> selected;

    public Lane(String name, Point position, float angle, int width, int length) {
        this.position = position;
        this.angle = angle;
        this.width = width;
        this.length = length;
        this.name = name;
    }

    public Point getPosition() {
        return position;
    }

    public float getAngle() {
        return angle;
    }

    public int getWidth() {
        return width;
    }

    public int getLength() {
        return length;
    }

    public List<Integer> getSelected() {
        return selected;
    }
}
