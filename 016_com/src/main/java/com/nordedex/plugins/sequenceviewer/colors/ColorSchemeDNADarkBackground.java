/*
 * Dark nucleotide background scheme: A dark green, G black, T and U dark red, C blue, and other
 * non-gap characters mid gray. Gaps and '.' get no background. Text is white everywhere except '-'
 * (black) and '.' (light gray).
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNADarkBackground extends ColorScheme
{
    ColorSchemeDNADarkBackground(){
        super("background2","");
    }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
            return Color.lightGray;
        }
        return base=='A'||base=='G'||base=='T'||base=='U'||base=='C'?Color.white:(base=='-'?Color.black:Color.white);
    }

    public Color lookupBackgroundColor(char base) {

        if(base=='A'){
            return Color.GREEN.darker();
        }else if(base=='G'){
            return Color.BLACK;
        }else if(base=='T'){
            return Color.RED.darker();
        }else if(base=='U'){
            return Color.RED.darker();
        }else if(base=='C'){
            return Color.BLUE;
        }
        else if(base=='-'||base=='.'){
        return null;
        }
        else{
            return new Color(120,120,120);
        }
    }
}
