/*
 * Adds coloured text for A, C, G and T/U on top of another scheme through
 * ForegroundDecoratorScheme, using the inherited darker* colours.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNALightForeground extends ForegroundDecoratorScheme {

    public ColorSchemeDNALightForeground(ColorScheme backgroundScheme) {
        super(backgroundScheme, "Foreground1", "");
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='A') return darkerRed;
        if(residue=='G') return darkerYellow;
        if(residue=='T') return darkerGreen;
        if(residue=='U') return darkerGreen;
        if(residue=='C') return darkerBlue;

        if(residue=='-') return Color.black;
        // Letters other than the nucleotides, '.' and '-' take the wrapped scheme's text colour.
        return backgroundScheme.getTextColor(residue);
    }
}
