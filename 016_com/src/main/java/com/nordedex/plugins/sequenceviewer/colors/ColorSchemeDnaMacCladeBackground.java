/*
 * MacClade-style nucleotide backgrounds: A red, G yellow, T and U blue, C green, and others gray,
 * with none for '-' and '.'. Text is black on the four bases and on '-', white on other
 * characters, and light gray for '.'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDnaMacCladeBackground extends ColorScheme
{
    /**
     * Package-private colour constants used by the background lookup below.
     */
    static final Color RED = new Color(222,8,0);
    static final Color GREEN = new Color(16,255,99);
    static final Color YELLOW = Color.yellow;
    static final Color BLUE = new Color(0,173,239);
    public ColorSchemeDnaMacCladeBackground()
        {
        super("macCladeDna","MacClade");
        }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
            return Color.lightGray;
        }
        return base=='A'||base=='G'||base=='T'||base=='U'||base=='C'||base=='-'?Color.black:Color.white;
    }

    public Color lookupBackgroundColor(char base) {
        if(base=='A'){
            return RED;
        }else if(base=='G'){
            return YELLOW;
        }else if(base=='T'){
            return BLUE;
        }else if(base=='U'){
            return BLUE;
        }else if(base=='C'){
            return GREEN;
        }
        else if(base=='-'||base=='.'){
        return null;
        }
        else{
            return new Color(100,100,100);
        }
    }
}
