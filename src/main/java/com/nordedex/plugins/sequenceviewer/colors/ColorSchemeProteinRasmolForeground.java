package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Foreground RasMol scheme: the same colours as the background variant, applied to the text, with
 * no cell fill.
 */
class ColorSchemeProteinRasmolForeground extends ColorScheme {

	 ColorSchemeProteinRasmolForeground() {
        super("rasMolForeground", "RasMol");
	}

	/**
	 * Returns true, unlike the background variant; the name suggests text colour needs the residue
	 * characters, but only this override is visible here.
	 */
	@Override
	public boolean requiresSequenceData() {
		return true;
	}

	@Override
	public Color getResidueColor(char base) {
		// Null means no background is painted for any residue.
		return null;
	}

	@Override
	public Color getTextColor(char base) {
        if(base == '.') return Color.lightGray;
		switch (base) {
			case 'A': return new Color(200,200,200);	// Ala: white/light grey
			case 'C': return new Color(230,230,00);		// Cys: yellow
			case 'D': return new Color(230,10,10);		// Asp: Bright Red
			case 'E': return new Color(230,10,10);		// Glu: Bright Red
			case 'F': return new Color(50,50,170);		// Phe: Mid-dark blue
			case 'G': return new Color(235,235,235);	// Gly: Off-white
			case 'H': return new Color(130,130,210);	// His: Pale blue
			case 'I': return new Color(15,130,15);		// Ile: Green
			case 'K': return new Color(20,90,255);		// Lys: Blue
			case 'L': return new Color(15,130,15);		// Leu: Green
			case 'M': return new Color(230,230,00);		// Met: yellow
			case 'N': return new Color(00,220,220);		// Asn: Turquoise
			case 'P': return new Color(220,150,130);	// Pro: Flesh (pinkish)
			case 'Q': return new Color(00,220,220);		// Gln: Turquoise
			case 'R': return new Color(20,90,255);		// Arg: Blue
			case 'S': return new Color(250,150,00);		// Ser: Orange
			case 'T': return new Color(250,150,00);		// Thr: Orange
			case 'V': return new Color(15,130,15);		// Val: Green
			case 'W': return new Color(180,90,180);		// Trp: Pink
			case 'Y': return new Color(50,50,170);		// Tyr: Mid-dark blue
        }
        // Gaps other than '.', stop characters and unknown letters all draw in black.
        return Color.black;
    }

}
