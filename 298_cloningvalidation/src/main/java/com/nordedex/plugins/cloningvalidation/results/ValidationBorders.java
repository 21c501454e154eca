/*
 * Builds each border the results view uses once, as a shared static constant, and hands out the
 * same instance through package-private getters. Several borders are compound ones that pair
 * negative empty insets with a line or dashed border, so that the stroke is drawn while adding
 * little or no space.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import com.nordedex.plugins.cloningvalidation.ColorPalette;

class ValidationBorders {
    private static final Border rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, ColorPalette.getBorderDarkColor());
    private static final Border thickRightBorder = BorderFactory.createMatteBorder(0, 0, 0, 2, ColorPalette.getBorderDarkColor());
    /**
     * The outer compound's insets add up: -1 on the left, right and bottom cancels the dashed
     * stroke's 1-pixel insets there, leaving 1 pixel on top. The outer empty border then adds 8
     * pixels at the bottom.
     */
    private static final Border dashedBorder = new CompoundBorder(
            new CompoundBorder(
                    BorderFactory.createEmptyBorder(0, -1, -1, -1),
                    BorderFactory.createDashedBorder(ColorPalette.getShadowColor(), 1.0f, 2f, 1f, false)),
            new EmptyBorder(0, 0, 8, 0));
    /**
     * The -2 insets cancel the rounded 2-pixel warning line on the top, left and bottom. Only the
     * right side gains 2 pixels before the dashed border's insets are added.
     */
    private static final Border highlightBorder = new CompoundBorder(
            new CompoundBorder(
                    new EmptyBorder(-2, -2, -2, 0),
                    new LineBorder(ColorPalette.getWarningBorder(), 2, true)),
            dashedBorder);
    private static final Border orangeBorder = new CompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, ColorPalette.getBorderDarkColor()),
            BorderFactory.createMatteBorder(0, 0, 2, 2, Color.ORANGE));
    /**
     * The -1 horizontal insets cancel the line's width on the left and right, so only the top and
     * bottom gain a pixel.
     */
    private static final Border frameBorder = new CompoundBorder(
            new EmptyBorder(0, -1, 0, -1),
            new LineBorder(ColorPalette.getLightShadow(), 1));

    static Border getThickRightBorder() {
        return thickRightBorder;
    }

    static Border getDashedBorder() {
        return dashedBorder;
    }

    static Border getRightBorder() {
        return rightBorder;
    }

    static Border getOrangeBorder() {
        return orangeBorder;
    }

    static Border getHighlightBorder() {
        return highlightBorder;
    }

    static Border getFrameBorder() {
        return frameBorder;
    }
}
