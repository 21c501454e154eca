/*
 * Immutable line segment between two integer points, with its Euclidean length and whether it runs
 * along a principal or an anti diagonal; getLengthComparator orders lines by that length, shortest
 * first.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import java.util.Comparator;

public class Line {
    public final int startX;
    public final int endX;
    public final int startY;
    public final int endY;
    public final float length;

    public final DiagonalType diagonalType;

    public static enum DiagonalType {
        PRINCIPAL_DIAGONAL,  // y = x + c
        ANTI_DIAGONAL // y = -x + c
    }

    public Line(int x1, int y1, int x2, int y2) {
        startX = x1;
        endX = x2;
        startY = y1;
        endY = y2;
        // The differences are held in long so the squares and their sum do not overflow int before
        // the square root; for example, (0,0) to (3,4) has length 5.
        long dx = x2 - x1;
        long dy = y2 - y1;
        length = (float)Math.sqrt(dx * dx + dy * dy);

        // Only lines rising or falling in both x and y are PRINCIPAL_DIAGONAL; horizontal,
        // vertical and zero-length lines fall into ANTI_DIAGONAL.
        if((x1 < x2 && y1 < y2) || (x2 < x1 && y2 < y1)) {
            diagonalType = DiagonalType.PRINCIPAL_DIAGONAL;
        } else {
            diagonalType = DiagonalType.ANTI_DIAGONAL;
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[x1=" + startX + ",y1=" + startY + ",x2=" + endX + ",y2=" + endY + "]";
    }

    public static Comparator<Line> getLengthComparator() {
        return new Comparator<Line>() {
            public int compare(Line line1, Line line2) {
                if(line1.length > line2.length) {
                    return 1;
                } else if(line1.length < line2.length) {
                    return -1;
                }
                return 0;
            }
        };
    }
}
