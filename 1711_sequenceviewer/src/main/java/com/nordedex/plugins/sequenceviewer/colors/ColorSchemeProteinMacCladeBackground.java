/*
 * MacClade-style protein scheme that gives every amino acid a fixed RGB background and mostly
 * black text. 'L', whose background is dark blue, is drawn in the same mid-gray as the '*' stop
 * symbol. Gaps and '.' have no background, and '*' sits on black. Unlisted characters, including
 * lowercase ones, get white text on dark gray (100,100,100).
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeProteinMacCladeBackground extends ColorScheme {

    public ColorSchemeProteinMacCladeBackground() {
        super("macCladeProtein", "MacClade");
    }

    @Override
    public Color getForegroundColor(char c) {
    	// The dot is handled before the switch and stays light gray.
    	if(c == '.') {
            return Color.lightGray;
        }
        switch (c) {

        case 'A':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
        case 'G':
        case 'H':
        case 'I':
        case 'K':
        case 'M':
        case 'N':
        case 'P':
        case 'Q':
        case 'R':
        case 'S':
        case 'T':
        case 'U':
        case 'V':
        case 'W':
        case 'Y':
            return Color.black;

        case '-':
            // Gaps use the inherited default foreground because they have no background.
            return super.defaultForegroundColor;

        case '*':
        case 'L':
            return new Color(170,170,170);

        default:
            // White pairs with the dark-gray fallback background below.
            return Color.white;
    }
    }

    @Override
    public Color getBackgroundColor(char c) {
    	switch (c) {

        case 'A':
            return new Color(130, 233, 255);
        case 'C':
            return new Color(255, 171, 255);
        case 'D':
            return new Color(174, 168, 118);
        case 'E':
            return new Color(191, 185, 136);
        case 'F':
            return new Color(148, 182, 255);
        case 'G':
            return new Color(227, 6, 176);
        case 'H':
            return new Color(185, 20, 255);
        case 'I':
            return new Color(79, 155, 255);
        case 'K':
            return new Color(167, 13, 227);
        case 'L':
            return new Color(0, 18, 184);
        case 'M':
            return new Color(94, 181, 181);
        case 'N':
            return new Color(255, 0, 12);
        case 'P':
            return new Color(20, 184, 110);
        case 'Q':
            return new Color(194, 1, 5);
        case 'R':
            return new Color(214, 138, 255);
        case 'S':
            return new Color(255, 223, 10);
        case 'T':
            return new Color(176, 21, 26);
        case 'V':
            return new Color(21, 255, 17);
        case 'W':
            return new Color(21, 255, 17);
        case 'Y':
            return new Color(235, 144, 134);
        case '.':
        // Gaps and '.' return null here, which is why their foregrounds above are the default
        // color and light gray rather than black.
        case '-':
            return null;
        case '*':
            return Color.black;

    }
        return new Color(100, 100, 100);
    }
}
