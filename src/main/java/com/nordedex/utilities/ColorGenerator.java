/*
 * Maps an integer index to a colour by cycling through a fixed palette and shading each further
 * cycle, and picks black or white to stand out against a given colour.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Color;

public class ColorGenerator {
    private static Color[] palette = {Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN,
            Color.ORANGE, Color.PINK, Color.CYAN, Color.MAGENTA,
            new Color(0x960000), new Color(0xa3bf00),
            new Color(0xffffb9), new Color(0xf0c800),
            new Color(0x008000), new Color(0x00978f),
            new Color(0x95e2ff), new Color(0xeeeeee),
            new Color(0x919191), new Color(0x00009d),
            new Color(0xad6aff), new Color(0x7a007a),
            new Color(0xaa0000), new Color(0xdcaa8c),
            new Color(0x555555), new Color(0x2e96ff),
            new Color(0x693700), new Color(0xb68ea1)
    };

    public static Color getColor(int index) {
        int m = palette.length;
        Color c = palette[index % m];

        // Cycle number: even cycles brighten i/2 times, odd ones darken i/2+1 times. With 26
        // colours, index 30 gives orange darkened once and 55 gives green brightened once.
        int i = index / m;
        Logs.fine("get color " + index);
        if (i > 0) {
            if (i % 2 == 0) {
                for (int k = 0; k < i / 2; k++) {
                    c = c.brighter();
                    Logs.fine("brighter");
                }
            } else {
                for (int k = 0; k < i / 2 + 1; k++) {
                    c = c.darker();
                    Logs.fine("darker");
                }
            }
        }
        return c;
    }

    public static Color distinctColor(Color c) {
        int rgb = c.getBlue() + c.getRed() + c.getGreen();
        // Dark colours (channel sum up to 384) get white unless green is above 200; blue, summing
        // 255, gets white.
        if (rgb <= 0x180 && c.getGreen() <= 200) return Color.WHITE;
        else return Color.BLACK;
    }
}
