/*
 * Fixed nucleotide scheme with inherited red, yellow, green and blue backgrounds for A, G, T/U and
 * C. Gaps and '.' get no background, other characters a gray background with white text, and '.'
 * light gray text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Color Schemes for DNA
 */
public final class ColorSchemeDNABackgroundScheme1 extends ColorScheme
{
    public ColorSchemeDNABackgroundScheme1(){
    	
        super("background1","");
    }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
            return Color.lightGray;
        }
        return base=='A'||base=='G'||base=='T'||base=='U'||base=='C'||base=='-'?Color.black:Color.white;
    }

    public Color lookupBackgroundColor(char base) {


        if(base=='A'){
            return redBackground;
        }else if(base=='G'){
            return yellowBackground;
        }else if(base=='T'){
            return greenBackground;
        }else if(base=='U'){
            return greenBackground;
        }else if(base=='C'){
            return blueBackground;
        }
        else if(base=='-'||base=='.'){
        return null;
        }
        else{
            return new Color(100,100,100);
        }
    }
}
