/*
 * Builds six shared Swing borders once, when the class loads, from the validation colours, and
 * hands out the same instances through static getters. Several borders are compound borders in
 * which an empty border with negative insets pulls the painted line outward, so it does not take
 * space from the content.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class ValidationBorders {
    private static final Border rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, ValidationColors.getFaintShade());
    private static final Border thickRightBorder = BorderFactory.createMatteBorder(0, 0, 0, 2, ValidationColors.getFaintShade());
    /**
     * The -1 insets cancel the dashed line's 1-pixel thickness on the left, right and bottom. The
     * net insets are therefore 1 on top, 0 on the left and right, and -1+1+8=8 on the bottom.
     */
    private static final Border dashedBorder = new CompoundBorder(new CompoundBorder(BorderFactory.createEmptyBorder(0, -1, -1, -1),
            BorderFactory.createDashedBorder(ValidationColors.getMediumShade(), 1, 2, 1, false)), new EmptyBorder(0, 0, 8, 0));
    /**
     * The -2 offsets cancel the 2-pixel rounded line on the top, left and bottom but not on the
     * right. Combined with dashedBorder, the net insets are top 1, left 0, right 2 and bottom 8.
     */
    private static final Border roundedBorder = new CompoundBorder(new CompoundBorder(new EmptyBorder(-2, -2, -2, 0),
            new LineBorder(ValidationColors.getWarningBorderColor(), 2, true)), dashedBorder);
    /**
     * Adds a faint 1-pixel top line outside a 2-pixel orange bottom and right edge.
     */
    private static final Border headerBorder = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ValidationColors.getFaintShade()),
            BorderFactory.createMatteBorder(0, 0, 2, 2, Color.ORANGE));
    /**
     * Draws a 1-pixel line whose left and right sides are pulled out by one pixel, so only the top
     * and bottom add to the insets.
     */
    private static final Border insetLineBorder = new CompoundBorder(new EmptyBorder(0, -1, 0, -1), new LineBorder(ValidationColors.getLightShade(), 1));

    static Border getThickRightBorder() {
        return thickRightBorder;
    }

    static Border getDashedBorder() {
        return dashedBorder;
    }

    static Border getRightBorder() {
        return rightBorder;
    }

    static Border getHeaderBorder() {
        return headerBorder;
    }

    static Border getRoundedBorder() {
        return roundedBorder;
    }

    static Border getInsetLineBorder() {
        return insetLineBorder;
    }
}
