/*
 * Gives each protein residue letter its own fixed RGB background, with V and W sharing one green.
 * Text is black except for '*' and 'L', which are gray (170,170,170), '.', which is light gray,
 * and unknown characters, which are white. '*' gets a black background, '-' and '.' get none, and
 * any other character gets dark gray (100,100,100).
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeProteinMacCladeBackground extends ColorScheme {

    public ColorSchemeProteinMacCladeBackground() {
        super("macCladeProtein", "MacClade");
    }

    @Override
    public Color lookupForegroundColor(char base) {
        if (base == '.') {
            return Color.lightGray;
        } else if (base == 'A' || base == 'C' || base == 'D' || base == 'E' || base == 'F' || base == 'G'
                || base == 'H' || base == 'I' || base == 'K' || base == 'M' || base == 'N'
                || base == 'P' || base == 'Q' || base == 'R' || base == 'S' || base == 'T' || base == 'U'
                 || base == 'V' || base == 'W' || base == 'Y' || base == '-') {
            return Color.black;
        } else if (base == '*' || base == 'L') {
            return new Color(170, 170, 170);
        }
        return Color.white;
    }

    @Override
    public Color lookupBackgroundColor(char base) {
        if (base == 'G') {
            return new Color(227, 6, 176);
        } else if (base == 'A') {
            return new Color(130, 233, 255);
        } else if (base == 'L') {
            return new Color(0, 18, 184);
        } else if (base == 'K') {
            return new Color(167, 13, 227);
        } else if (base == 'F') {
            return new Color(148, 182, 255);
        } else if (base == 'T') {
            return new Color(176, 21, 26);
        } else if (base == 'I') {
            return new Color(79, 155, 255);
        } else if (base == 'V' || base == 'W') {
            return new Color(21, 255, 17);
        } else if (base == 'E') {
            return new Color(191, 185, 136);
        } else if (base == 'D') {
            return new Color(174, 168, 118);
        } else if (base == 'N') {
            return new Color(255, 0, 12);
        } else if (base == 'S') {
            return new Color(255, 223, 10);
        } else if (base == 'Q') {
            return new Color(194, 1, 5);
        } else if (base == 'R') {
            return new Color(214, 138, 255);
        } else if (base == 'H') {
            return new Color(185, 20, 255);
        } else if (base == 'M') {
            return new Color(94, 181, 181);
        } else if (base == 'Y') {
            return new Color(235, 144, 134);
        } else if (base == 'P') {
            return new Color(20, 184, 110);
        } else if (base == 'C') {
            return new Color(255, 171, 255);
        } else if (base == '*') {
            return Color.black;
        } else if (base == '-' || base == '.') {
            return null;
        }
        return new Color(100, 100, 100);
    }
}
