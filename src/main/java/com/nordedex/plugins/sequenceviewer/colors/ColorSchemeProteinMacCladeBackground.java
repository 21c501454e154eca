/*
 * Applies MacClade-style amino-acid coloring, where each letter has a fixed RGB background and
 * black text. L, which has a dark blue fill, gets gray text. '*' has a black fill with gray text,
 * gaps and '.' have no fill, and other characters get a dark gray fill with white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * MacClade color scheme with background
 */
public class ColorSchemeProteinMacCladeBackground extends ColorScheme {
    public ColorSchemeProteinMacCladeBackground() {
        super("macCladeProtein", "MacClade");
    }

    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        // L is absent from this list and is handled with '*' below, giving gray text on its dark
        // blue fill.
        if(c == 'A' ||
                c == 'C' ||
                c == 'D' ||
                c == 'E' ||
                c == 'F' ||
                c == 'G' ||
                c == 'H' ||
                c == 'I' ||
                c == 'K' ||
                c == 'M' ||
                c == 'N' ||
                c == 'P' ||
                c == 'Q' ||
                c == 'R' ||
                c == 'S' ||
                c == 'T' ||
                c == 'U' ||
                c == 'V' ||
                c == 'W' ||
                c == 'Y' ||
                c == '-'
            ) {
            return Color.black;
        }
        if(c == '*' || c == 'L') {
            return new Color(170, 170, 170);
        }
        return Color.white;
    }


    /**
     * V and W share the same green. U has no entry, so it falls to the dark gray fill, while
     * getTextColor still gives it black text.
     */
    public Color getResidueColor(char c) {
        if(c == 'A') {
            return new Color(130, 233, 255);
        }
        else if(c == 'C') {
            return new Color(255, 171, 255);
        }
        else if(c == 'D') {
            return new Color(174, 168, 118);
        }
        else if(c == 'E') {
            return new Color(191, 185, 136);
        }
        else if(c == 'F') {
            return new Color(148, 182, 255);
        }
        else if(c == 'G') {
            return new Color(227, 6, 176);
        }
        else if(c == 'H') {
            return new Color(185, 20, 255);
        }
        else if(c == 'I') {
            return new Color(79, 155, 255);
        }
        else if(c == 'K') {
            return new Color(167, 13, 227);
        }
        else if(c == 'L') {
            return new Color(0, 18, 184);
        }
        else if(c == 'M') {
            return new Color(94, 181, 181);
        }
        else if(c == 'N') {
            return new Color(255, 0, 12);
        }
        else if(c == 'P') {
            return new Color(20, 184, 110);
        }
        else if(c == 'Q') {
            return new Color(194, 1, 5);
        }
        else if(c == 'R') {
            return new Color(214, 138, 255);
        }
        else if(c == 'S') {
            return new Color(255, 223, 10);
        }
        else if(c == 'T') {
            return new Color(176, 21, 26);
        }
        else if(c == 'V') {
            return new Color(21, 255, 17);
        }
        else if(c == 'W') {
            return new Color(21, 255, 17);
        }
        else if(c == 'Y') {
            return new Color(235, 144, 134);
        }
        else if(c == '*') {
            return Color.black;
        }
        else if(c == '-' || c == '.') {
            return null;
        }
        else {
            // Lower-case letters and any other unlisted characters end up here.
            return new Color(100, 100, 100);
        }
    }
}
