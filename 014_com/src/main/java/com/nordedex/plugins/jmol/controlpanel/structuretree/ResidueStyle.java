/*
 * Maps residue and nucleotide codes to the one-letter symbol, fill colour and label settings used
 * to draw residue icons. forCode does an exact, case-sensitive map lookup. Any code missing from
 * the table, null included, gets unknownStyle.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

class ResidueStyle {
    final String code;
    final char symbol;
    final Color color;
    /**
     * When true the icon label is drawn in white, otherwise in black.
     */
    final boolean lightLabel;
    /**
     * Pixel shift added to the label's x position of 4. For example, 1 for LEU draws at 5, 2 for
     * ILE at 6 and -1 for TRP at 3.
     */
    final int labelOffset;

    private ResidueStyle(String code, char symbol, Color color, boolean lightLabel, int labelOffset) {
        this.code = code;
        this.symbol = symbol;
        this.color = color;
        this.lightLabel = lightLabel;
        this.labelOffset = labelOffset;
    }

    /**
     * Same as the full constructor with a label shift of 0.
     */
    private ResidueStyle(String code, char symbol, Color color, boolean lightLabel) {
        this(code, symbol, color, lightLabel, 0);
    }

    public static ResidueStyle forCode(String code) {
        ResidueStyle residueStyle = styles.get(code);
        return residueStyle == null ? unknownStyle : residueStyle;
    }

    /**
     * Filled by an instance initialiser of an anonymous HashMap subclass; each key equals the code
     * stored in its entry.
     */
    private static final Map<String, ResidueStyle> styles = new HashMap<String, ResidueStyle>() {
        {
            //Acidic = red
            put("ASP", new ResidueStyle("ASP", 'D', new Color(230, 10, 10), false));
            put("GLU", new ResidueStyle("GLU", 'E', new Color(230, 10, 10), false));
            //Basic = blue
            put("LYS", new ResidueStyle("LYS", 'K', new Color(20, 90, 255), true));
            put("ARG", new ResidueStyle("ARG", 'R', new Color(20, 90, 255), true));
            //Aromatic = dark blue
            put("PHE", new ResidueStyle("PHE", 'F', new Color(50, 50, 170), true));
            put("TYR", new ResidueStyle("TYR", 'Y', new Color(50, 50, 170), true));
            //Others
            put("GLY", new ResidueStyle("GLY", 'G', new Color(235, 235, 235), false));
            put("ALA", new ResidueStyle("ALA", 'A', new Color(200, 200, 200), false));
            put("HIS", new ResidueStyle("HIS", 'H', new Color(130, 130, 210), false));
            put("PRO", new ResidueStyle("PRO", 'P', new Color(220, 150, 130), false));
            put("CYS", new ResidueStyle("CYS", 'C', new Color(230, 230, 0), false));
            put("MET", new ResidueStyle("MET", 'M', new Color(230, 230, 0), false));
            put("SER", new ResidueStyle("SER", 'S', new Color(250, 150, 0), false));
            put("THR", new ResidueStyle("THR", 'T', new Color(250, 150, 0), false));
            put("ASN", new ResidueStyle("ASN", 'N', new Color(0, 220, 220), false));
            put("GLN", new ResidueStyle("GLN", 'Q', new Color(0, 220, 220), false));
            //Branched = Green
            put("LEU", new ResidueStyle("LEU", 'L', new Color(15, 130,15), true, 1));
            put("VAL", new ResidueStyle("VAL", 'V', new Color(15, 130,15), true));
            put("ILE", new ResidueStyle("ILE", 'I', new Color(15, 130,15), true, 2));
            //Other
            put("TRP", new ResidueStyle("TRP", 'W', new Color(180, 90,180), false, -1));

            // DNA
            put("A", new ResidueStyle("A", 'A', new Color(255, 0, 0), false));
            put("C", new ResidueStyle("C", 'C', new Color(0, 0, 255), true));
            put("G", new ResidueStyle("G", 'G', new Color(255, 255, 0), false));
            put("T", new ResidueStyle("T", 'T', new Color(0, 255, 0), false));
        }
    };

    /**
     * Fallback for any unmapped code: white fill, black '?' label, no shift and a null code.
     */
    static ResidueStyle unknownStyle = new ResidueStyle(null, '?', new Color(255, 255, 255), false);

}
