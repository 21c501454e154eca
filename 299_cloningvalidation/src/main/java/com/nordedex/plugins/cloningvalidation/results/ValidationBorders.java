/*
 * Builds each border once at class load from theme colours and hands out the same shared instance
 * on every getter call, so components that use one share it. Several borders wrap an EmptyBorder
 * with negative insets, which pulls the next border outward so neighbouring lines overlap instead
 * of doubling up.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;

class ValidationBorders {

    /**
     * One-pixel and two-pixel divider lines on the right edge only.
     */
    private static final Border rightThinBorder = BorderFactory.createMatteBorder(0,0,0,1, CloningValidationTheme.getDividerColor());
    private static final Border rightThickBorder = BorderFactory.createMatteBorder(0,0,0,2, CloningValidationTheme.getDividerColor());
    /**
     * A 1-pixel dashed line (dash length 2, spacing 1, square ends) shifted one pixel outward on
     * the left, bottom and right by the negative insets, with 8 pixels of empty padding inside its
     * bottom edge.
     */
    private static final Border dashedBorder =
            new CompoundBorder(
                    new CompoundBorder(
                            BorderFactory.createEmptyBorder(0, -1, -1, -1),
                            BorderFactory.createDashedBorder(CloningValidationTheme.getDashedLineColor(), 1, 2, 1, false)
                    ),
                    new EmptyBorder(0, 0, 8, 0)
                    );

    /**
     * A 2-pixel rounded line border pulled out by 2 pixels on the top, left and bottom, with the
     * dashed border nested inside it.
     */
    private static final Border roundedBorder =
            new CompoundBorder(
                    new CompoundBorder(
                            new EmptyBorder(-2,-2,-2,0),
                            new LineBorder(CloningValidationTheme.getRoundedBorderColor(), 2, true)
                    ), dashedBorder
            );

    /**
     * A 1-pixel divider along the top plus a 2-pixel orange line on the bottom and right edges.
     */
    private static final Border orangeCornerBorder =
            new CompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, CloningValidationTheme.getDividerColor()),
                    BorderFactory.createMatteBorder(0, 0, 2, 2, Color.ORANGE)
            );
    /**
     * A 1-pixel line border widened by one pixel on each side so adjacent cells share a vertical
     * line.
     */
    private static final Border thinLineBorder = new CompoundBorder(
            new EmptyBorder(0, -1, 0, -1),
            new LineBorder(CloningValidationTheme.getLineBorderColor(), 1)
    );

    static Border getRightThickBorder() {
        return rightThickBorder;
    }

    static Border getDashedBorder() {
        return dashedBorder;
    }

    static Border getRightThinBorder() {
        return rightThinBorder;
    }

    static Border getOrangeCornerBorder() {
        return orangeCornerBorder;
    }

    static Border getRoundedBorder() {
        return roundedBorder;
    }

    static Border getThinLineBorder() {
        return thinLineBorder;
    }
}
