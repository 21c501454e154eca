/*
 * Two-colour nucleotide scheme. Purines A and G get a pale pink background with black text, and
 * pyrimidines C, T and U a dark navy background with white text. Gaps and '.' have no background,
 * and other characters are gray.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Colors purines and pyrimidines differently.
 */
public class ColorSchemeDNAPurineVsPyrimidine extends ColorScheme
{

   public ColorSchemeDNAPurineVsPyrimidine(){
        super("purineVsPyrimidine","Purine vs Pyrimidine");
    }

    public Color lookupForegroundColor(char base) {
        if(base=='.'){
           return Color.lightGray;
        }
        return base=='A'||base=='G'||base=='-'?Color.black:Color.white;
    }

    public Color lookupBackgroundColor(char base) {
        // Both colours are new Color objects built on every call rather than shared constants.
        final Color purinecolor = new Color(255,204,255);
        final Color pyrimidinecolor = new Color(0,0,153);
        if(base=='C'){
            return pyrimidinecolor;
        }else if(base=='T'){
            return pyrimidinecolor;
        }else if(base=='U'){
            return pyrimidinecolor;
        }else if(base=='G'){
            return purinecolor;
        }else if(base=='A'){
            return purinecolor;
        }else if(base=='-'||base=='.'){
        return null;
        }else{
            return new Color(100,100,100);
        }
    }

    /**
     * When zoomed out, purines use a slightly stronger pink than their zoomed-in background.
     * Pyrimidines and all other characters go through the inherited zoomed-out lookup.
     */
    public Color lookupZoomedOutColor(char base){
        final Color purineColor = new Color(255,153,255);
        if(base=='G'){
            return purineColor;
        }else if(base=='A'){
            return purineColor;
        }else return super.lookupZoomedOutColor(base);
    }
}
