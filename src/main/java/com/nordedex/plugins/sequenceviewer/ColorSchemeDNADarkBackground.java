package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeDNADarkBackground extends ColorScheme {
    @Override
    public Color foregroundColor(char ch) {
        // White text on every character, since backgroundColor always returns a color: anything
        // other than A, C, G, T and U gets gray.
        return Color.WHITE;
    }

    @Override
    public Color backgroundColor(char ch) {
        if (ch == 'A')       // adenine
            return Color.RED.darker();

        else if(ch=='G')     // guanine
            return Color.BLACK;
        else if(ch=='T')     // thymine && uracil - looks like they can go in the same group
            return Color.GREEN.darker();
        else if(ch=='U')     // thymine && uracil - looks like they can go in the same group
            return Color.GREEN.darker();
        else if(ch=='C')     // cytosine
            return Color.BLUE;
        else
            return Color.GRAY;
    }

    @Override
    public String getSchemeName() {
        return "Background 2";
    }
}
