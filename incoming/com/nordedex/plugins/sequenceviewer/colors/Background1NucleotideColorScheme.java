/*
 * Colours nucleotides for the viewer by handing each residue to one palette: its text colour comes
 * from getTextColor and its background from getResidueColor.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * The "background 1" nucleotide colours: each base on its own light background.
 */
public class Background1NucleotideColorScheme extends ColorScheme {
    /**
     * A single palette per scheme instance, shared by both lookups.
     */
    private final ColorSchemeDNABackgroundScheme1 colors = new ColorSchemeDNABackgroundScheme1();

    public Background1NucleotideColorScheme() {
        super("background1", "");
    }

    @Override
    public Color lookupForegroundColor(char residue) {
        return colors.getTextColor(residue);
    }

    @Override
    public Color lookupBackgroundColor(char residue) {
        return colors.getResidueColor(residue);
    }
}
