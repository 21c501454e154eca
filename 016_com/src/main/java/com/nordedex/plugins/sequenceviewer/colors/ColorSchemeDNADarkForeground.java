/*
 * Text-only nucleotide scheme that never paints a background. It colours the letters instead: A
 * dark green, G and '-' black, T and U dark red, C blue, '.' light gray, and any other character
 * mid gray.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDNADarkForeground extends ColorScheme {
    public ColorSchemeDNADarkForeground()
    {
        super("sequencherForeground","");
    }

    public Color lookupBackgroundColor(char base) {
        return null;
    }

    public Color lookupForegroundColor(char base) {

        if(base=='.'){
            return Color.lightGray;
        }else if(base=='A'){
            return Color.green.darker();
        }else if(base=='G'){
            return Color.black;
        }else if(base=='T'){
            return Color.red.darker();
        }else if(base=='U'){
            return Color.red.darker();
        }else if(base=='C'){
            return Color.blue;
        }
        else if(base=='-'){
        return Color.black;
        }
        else{
            return new Color(120,120,120);
        }

    }
}
