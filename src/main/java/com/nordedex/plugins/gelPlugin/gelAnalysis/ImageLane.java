/*
 * Mutable description of one gel lane: a start point, an angle, a width across and a length along.
 * The viewer uses it to draw markers, and laneProfile uses it to sample intensities.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import java.awt.Point;
import java.util.List;

public class ImageLane {
    private Point position;
    /**
     * Angle in radians. At 0 the lane runs straight down, with y increasing; positive angles tilt
     * it toward increasing x.
     */
    private float angle;
    private int width;
    /**
     * Length is the number of one-pixel steps along the lane, and width is the number of pixels
     * across it.
     */
    private int length;
    private String name;

    /**
     * Offsets along the lane at which the viewer draws a marker line. The list stays null until it
     * is set, and the viewer skips lanes whose list is null.
     */
    private List<Integer> indices;

    public ImageLane(String name, Point position, float angle, int width, int length){
        this.position = position;
        this.angle = angle;
        this.width = width;
        this.length = length;
        this.name = name;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }
}
