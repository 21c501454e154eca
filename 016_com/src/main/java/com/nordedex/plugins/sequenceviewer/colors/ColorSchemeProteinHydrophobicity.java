/*
 * Shades each residue's background along a blue-to-red ramp set by its value from
 * ProteinProperties.getHydrophobicity, with white text on top; lightColors switches to a paler
 * ramp.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.ProteinProperties;

import java.awt.Color;

final class ColorSchemeProteinHydrophobicity extends ColorScheme{

    private boolean lightColors;
    
    public ColorSchemeProteinHydrophobicity(boolean lightColors){
        super("hydrophobicity", "Hydrophobicity");
        this.lightColors = lightColors;
    }

    @Override
    public Color lookupBackgroundColor(char base){
        // The value is looked up before the gap and stop checks; a null result for any other
        // character gives the dark gray fallback.
        Double dHydrophobicity = ProteinProperties.getHydrophobicity(base);
        if(base == '-' || base == '.'){
            return null;
        }
        else if(base == '*'){
            return Color.black;
        }
        if(dHydrophobicity == null){
            return new Color(100, 100, 100);
        }
        double hydrophobicity = dHydrophobicity.doubleValue();
        // Assumes a value in 0..1, because outside that range a channel leaves 0..255 and the
        // Color constructor throws. For example, 0.5 gives red 60 and Color(195,135,195) here, or
        // red 127 and Color(127,0,128) below.
        if(lightColors){
            int red = (int)(hydrophobicity * (255-135));
            return new Color(135 + red, 135, 255 - red);
        }
        int red = (int)(hydrophobicity * 255);
        return new Color(red, 0, 255 - red);
    }

    @Override
    public Color lookupForegroundColor(char base){
        if(base == '.'){
            return Color.lightGray;
        }
        else if(base == '*'){
            return new Color(170, 170, 170);
        }
        if(base == '-'){
            return Color.BLACK;
        }
        return Color.WHITE;
    }
    
}
