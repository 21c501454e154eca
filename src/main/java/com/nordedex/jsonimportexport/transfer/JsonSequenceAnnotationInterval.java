/*
 * Stores one span of an annotation: lower and upper bounds, a direction, and a flag for each end
 * saying whether the span is cut off there. The constructors and setters accept any values, so
 * nothing here checks that min is at most max or that the bounds are positive.
 */
package com.nordedex.jsonimportexport.transfer;

/** An annotation interval: 1-based inclusive bounds, direction and truncation at each end. */
public class JsonSequenceAnnotationInterval {
    private int min;
    private int max;
    /**
     * Unlike the other fields this one is public, so it can be set directly as well as through
     * setDirection; the default constructor leaves it null.
     */
    public Direction direction;
    private boolean truncatedMin;
    private boolean truncatedMax;

    public JsonSequenceAnnotationInterval() {
    }

    public JsonSequenceAnnotationInterval(int min, int max, Direction direction, boolean truncatedMin, boolean truncatedMax) {
        this.min = min;
        this.max = max;
        this.direction = direction;
        this.truncatedMin = truncatedMin;
        this.truncatedMax = truncatedMax;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public boolean isTruncatedMin() {
        return truncatedMin;
    }

    public void setTruncatedMin(boolean truncatedMin) {
        this.truncatedMin = truncatedMin;
    }

    public boolean isTruncatedMax() {
        return truncatedMax;
    }

    public void setTruncatedMax(boolean truncatedMax) {
        this.truncatedMax = truncatedMax;
    }
}
