/*
 * Colours G and C with a pale yellow background and black text, and A, T and U with dark red and
 * white text. Gaps and '.' get no background, and any other character gets gray.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNA_CGvsAT extends ColorScheme {
    ColorSchemeDNA_CGvsAT(){
        super("gcVsAt","GC vs AT");
    }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
           return Color.lightGray;
        }
        return base=='C'||base=='G'||base=='-'?Color.black:Color.white;
    }

    public Color lookupBackgroundColor(char base) {
         final Color gcColor = new Color(250,235,146);
        final Color atColor = new Color(145,0,0);
        if(base=='C'){
            return gcColor;
        }else if(base=='T'){
            return atColor;
        }else if(base=='U'){
            return atColor;
        }else if(base=='G'){
            return gcColor;
        }else if(base=='A'){
            return atColor;
        }else if(base=='-'||base=='.'){
        return null;
        }else{
            return new Color(100,100,100);
        }
    }

    /**
     * When zoomed out, G and C use a deeper gold than their background colour. A, T, U and every
     * other character go through the inherited zoomed-out lookup.
     */
    public Color lookupZoomedOutColor(char base){
        final Color gcColor = new Color(231,189,0);
        if(base=='G'){
            return gcColor;
        }else if(base=='C'){
            return gcColor;
        }else return super.lookupZoomedOutColor(base);
    }
}
