/*
 * Protein scheme that puts each amino acid on its own background color, mostly brighter variants
 * of residue colors inherited from ColorScheme, with black letters. Gaps and '.' get no
 * background, and the '*' stop symbol is drawn as gray text on black. Any other character falls
 * back to white text on dark gray (100,100,100), including lowercase letters because the switches
 * are case-sensitive.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeProteinBackgroundScheme1 extends ColorScheme {

    ColorSchemeProteinBackgroundScheme1() {
        super("background1", "");
    }

    @Override
    public Color getForegroundColor(char c) {
        // The dot is checked before the switch and always gets light gray text.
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
            case 'L':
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
                // Black text sits on the light residue backgrounds returned below.
                return Color.black;

            case '-':
                // Gaps use the inherited default foreground and have no background.
                return super.defaultForegroundColor;

            // Stop symbol: mid-gray text on a black background.
            case '*':
                return new Color(170,170,170);

            default:
                // Pairs with the dark-gray fallback background so that unknown characters stay
                // readable; both switches list the same characters.
                return Color.white;
        }
    }

    @Override
    public Color getBackgroundColor(char character) {
        switch (character) {
            case 'A':
                return Color.LIGHT_GRAY;
            case 'C':
                return cysteineBackground;
            case 'D':
                return aspartateBackground;
            case 'E':
                // Colors ending in .brighter() create a new Color on every call rather than
                // returning a shared instance.
                return Color.MAGENTA.brighter().brighter();
            case 'F':
                return phenylalanineBackground;
            case 'G':
                return glycineColor.brighter();
            case 'H':
                return histidineColor.brighter().brighter();
            case 'I':
                return isoleucineColor.brighter();
            case 'K':
                return lysineBackground;
            case 'L':
                return leucineColor.brighter();
            case 'M':
                return methionineColor.brighter().brighter();
            case 'N':
                return Color.CYAN;
            case 'P':
                return Color.ORANGE.brighter();
            case 'Q':
                return glutamineColor.brighter();
            case 'R':
                return arginineColor.brighter();
            case 'S':
                return serineColor.brighter();
            case 'T':
                return threonineColor.brighter();
            case 'U':
                return selenocysteineColor.brighter();
            case 'V':
                return valineBackground;
            case 'W':
                return Color.PINK;
            case 'Y':
                return tyrosineBackground;
            case '.':
            case '-':
                return null;
            case '*':
                return Color.black;
        }
        return new Color(100, 100, 100);
    }
}
