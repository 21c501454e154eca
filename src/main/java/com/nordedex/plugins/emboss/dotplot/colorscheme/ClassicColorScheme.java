/*
 * Colors lines by length and diagonal type: principal-diagonal lines run from blue toward red as
 * they lengthen, and other lines from green toward orange.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class ClassicColorScheme extends DefaultColorScheme {
    public String toString() {
        return "Classic";
    }

    /**
     * Lengths are scaled by this value into 0..1. Length 1 gives 0 and length 101 or more gives 1;
     * length 51 gives 0.5, so a principal-diagonal line gets (0.5, 0.25, 0.5).
     */
    static final float LENGTH_SCALE = 100;
    public Color getLineColor(Line line) {
        float colorA = Math.min(line.length - 1, LENGTH_SCALE) / LENGTH_SCALE;
        // The clamp keeps lengths below 1 from giving a negative component, which the float Color
        // constructor rejects with IllegalArgumentException.
        colorA = Math.max(Math.min(colorA, 1.0f), 0.0f);
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return new Color(colorA, 0.25f, 1 - colorA);
        } else {
            return new Color(colorA, .5f + colorA/4, 0);
        }
    }


    /**
     * Prints the colors picked for two lines built for each i from 0 to 99, with each line's
     * diagonal type and length.
     */
    public static void main(String[] args) {
        ColorScheme colorScheme = new ClassicColorScheme();
        Color[] colors = new Color[100];
        Color[] colors1 = new Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            Line line = new Line(-1, 0, i, 1);
            colors[i] = colorScheme.getLineColor(line);
            System.out.println("Line " + line + ", " + line.diagonalType + ", length " + line.length + "\nHas color " + colors[i]);
            Line line2 = new Line(-1, 1, i, 0);
            colors1[i] = colorScheme.getLineColor(line2);
            System.out.println("Line " + line2 + ", " + line2.diagonalType + ", length " + line2.length + "\nHas color " + colors1[i]);
        }
        String a = "foo";

    }
}
