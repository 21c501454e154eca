/*
 * Maps an integer to a color from an eight-color palette, then shades it by how many times the
 * number has wrapped past the palette. It also picks black or white text to sit on a given color.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Color;

public class  ColorGenerator {

    private static Color[] palette = new Color[]{
            Color.BLUE,
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.ORANGE,
            Color.PINK,
            Color.CYAN,
            Color.MAGENTA
    };

    public static Color getColor(int number) {
        int paletteSize = palette.length;
        // The number must be non-negative, since a negative remainder would index outside the
        // palette.
        Color c = palette[number % paletteSize];
        int multiplier = number / paletteSize;
        Logs.logFine("get color " + number);
        // Even wraps brighten multiplier/2 times and odd wraps darken multiplier/2+1 times. For
        // example, 10 gives YELLOW darkened once, and 17 gives RED brightened once.
        if (multiplier > 0) {
            if (multiplier % 2 == 0) {
                for (int i = 0; i < multiplier / 2; i++) {
                    c = c.brighter();
                    Logs.logFine("brighter");

                }
            } else {
                for (int i = 0; i < (multiplier / 2) + 1; i++) {
                    c = c.darker();
                    Logs.logFine("darker");

                }

            }
        }
        return c;
    }

    public static Color getContrastingColor(Color color) {
        // White is used only when the channels sum to 300 or less and green is at most 200;
        // otherwise black.
        if(color.getBlue()+color.getRed()+color.getGreen() <= 300 && color.getGreen() <= 200) {
            return Color.WHITE;
        }
        else
            return Color.BLACK;
    }
}
