/*
 * Foreground decorator that colours the letters A red, G yellow, T and U green, and C blue using
 * inherited colours, with '-' black and '.' light gray. For any other character, the text colour
 * comes from the scheme wrapped at construction.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNALightForeground extends ForegroundDecoratorScheme {
    public ColorSchemeDNALightForeground(ColorScheme colorScheme)
    {
        super(colorScheme,"Foreground1","");
    }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
            return Color.lightGray;
        }else if(base=='A'){
            return redForeground;
        }else if(base=='G'){
            return yellowForeground;
        }else if(base=='T'){
            return greenForeground;
        }else if(base=='U'){
            return greenForeground;
        }else if(base=='C'){
            return blueForeground;
        }
        else if(base=='-'){
        return Color.black;
        }
        else return backgroundScheme.lookupForegroundColor(base);
    }

}
