/*
 * Draws each protein residue letter in a fixed RGB text color and never paints a background; '.'
 * is light gray, and '-', '*', 'U' and any other unlisted character are black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

class ColorSchemeProteinRasmolForeground extends ColorScheme{

    ColorSchemeProteinRasmolForeground(){
        super("rasMolForeground", "RasMol");
    }

    @Override
    public Color lookupForegroundColor(char base){
        if(base == '.'){
            return Color.lightGray;
        }
        else if(base == 'A'){
            return new Color(200, 200, 200);
        }
        else if(base == 'C'){
            return new Color(230, 230, 0);
        }
        else if(base == 'D'){
            return new Color(230, 10, 10);
        }
        else if(base == 'E'){
            return new Color(230, 10, 10);
        }
        else if(base == 'F'){
            return new Color(50, 50, 170);
        }
        else if(base == 'G'){
            return new Color(235, 235, 235);
        }
        else if(base == 'H'){
            return new Color(130, 130, 210);
        }
        else if(base == 'I'){
            return new Color(15, 130, 15);
        }
        else if(base == 'K'){
            return new Color(20, 90, 255);
        }
        else if(base == 'L'){
            return new Color(15, 130, 15);
        }
        else if(base == 'M'){
            return new Color(230, 230, 0);
        }
        else if(base == 'N'){
            return new Color(0, 220, 220);
        }
        else if(base == 'P'){
            return new Color(220, 150, 130);
        }
        else if(base == 'Q'){
            return new Color(0, 220, 220);
        }
        else if(base == 'R'){
            return new Color(20, 90, 255);
        }
        else if(base == 'S'){
            return new Color(250, 150, 0);
        }
        else if(base == 'T'){
            return new Color(250, 150, 0);
        }
        else if(base == 'V'){
            return new Color(15, 130, 15);
        }
        else if(base == 'W'){
            return new Color(180, 90, 180);
        }
        else if(base == 'Y'){
            return new Color(50, 50, 170);
        }
        // The fallback covers gaps and stops as well as unknown letters, so '-' and 'X' look alike
        // in this scheme.
        return Color.black;
    }

    @Override
    public Color lookupBackgroundColor(char base){
        return null;
    }

}
