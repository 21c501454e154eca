/*
 * Clustal-style nucleotide colours: red A, orange G, green T and U, and blue C backgrounds, with
 * black text on these bases and on '-'. Other characters get white text on gray, and '-' and '.'
 * have no background.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDNAClustalBackground extends ColorScheme
    {
    /**
     * These are package-private, so other classes in this package can read the same colours.
     */
    static final Color CLUSTAL_ORANGE = new Color(255,165,0);
    static final Color CLUSTAL_BLUE = new Color(0,130,255);
    static final Color CLUSTAL_GREEN = Color.green.darker();
    static final Color CLUSTAL_RED = Color.red;
    public ColorSchemeDNAClustalBackground()
        {
        super("clustalDna","Clustal");
        }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
            return Color.lightGray;
        }
        return base=='A'||base=='G'||base=='T'||base=='U'||base=='C'||base=='-'?Color.black:Color.white;
    }

    public Color lookupBackgroundColor(char base) {
        if(base=='A'){
            return CLUSTAL_RED;
        }else if(base=='G'){
            return CLUSTAL_ORANGE;
        }else if(base=='T'){
            return CLUSTAL_GREEN;
        }else if(base=='U'){
            return CLUSTAL_GREEN;
        }else if(base=='C'){
            return CLUSTAL_BLUE;
        }
        else if(base=='-'||base=='.'){
        return null;
        }
        else{
            return new Color(100,100,100);
        }
    }
}
