/*
 * A Dimension subclass that keeps fractional width and height in its own double fields, which hide
 * the inherited int fields. The int fields are kept as truncated copies for code that reads them
 * directly.
 */
package com.nordedex.utilities;

import java.awt.Dimension;

public class DimensionWithDoublePrecision extends Dimension {
    public double width;
    public double height;

    public DimensionWithDoublePrecision(double w, double h) {
        // The casts truncate toward zero, so 2.9 by 3.1 stores ints 2 by 3 while the doubles keep
        // the exact values.
        super((int)w, (int)h);
        width = w;
        height = h;
    }

    public double getWidth(){
        return width;
    }

    public double getHeight(){
        return height;
    }

    public void setSize(double width, double height) {
        super.width = (int)width;
        super.height = (int)height;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a copy of this dimension that keeps the double precision size.
     * @return     a new <code>DimensionWithDoublePrecision</code> with this width and height.
     */
    public Dimension getSize() {
        return new DimensionWithDoublePrecision(width, height);
    }

    public void setSize(Dimension d) {
        // Reads the other dimension through its double getters, so a precise dimension keeps its
        // fractions.
        setSize(d.getWidth(), d.getHeight());
    }

    public void setSize(int width, int height) {
        setSize((double)width, (double)height);
    }


    public boolean equals(Object obj) {
        if (obj instanceof Dimension) {
            Dimension d = (Dimension)obj;
            // Compares the double values, so a plain Dimension of 2 by 3 matches only 2.0 by 3.0.
            return (width == d.getWidth()) && (height == d.getHeight());
        }
        return false;
    }

    public int hashCode() {
        int sum = (int)(width + height);
        // Triangular number of the truncated sum plus the truncated width. For 2.5 by 3, the sum
        // is 5, giving 15 + 2 = 17.
        return sum * (sum + 1)/2 + (int)width;
    }

}
