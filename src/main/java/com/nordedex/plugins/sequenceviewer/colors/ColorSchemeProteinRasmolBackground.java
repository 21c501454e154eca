package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Background RasMol scheme: the RasMol colours fill the cell while text stays black, except stop
 * characters and the default.
 */
class ColorSchemeProteinRasmolBackground extends ColorScheme {

	ColorSchemeProteinRasmolBackground() {
        super("rasMolBackground", "RasMol");
	}

	@Override
	public Color getTextColor(char base) {

        // Checked before the switch because '.' is the only gap that gets grey text rather than
        // black.
        if(base == '.') return Color.lightGray;

		switch(base) {
			case 'C':
			case 'D':
			case 'E':
			case 'H':
			case 'I':
			case 'K':
			case 'N':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'F':
			case 'V':
			case 'W':
			case 'Y':
			case 'A':
			case 'L':
			case 'G':
			case 'U':
			case '-':
			case 'M':
				return Color.black;
			case '*':
				return new Color(170,170,170);

			// Letters not listed, lower case included, sit on the grey default background, so they
			// get white text.
			default:
				return Color.white;
		}
	}

	@Override
	public Color getResidueColor(char base) {
		switch(base) {
			case 'A': return new Color(200,200,200);    // Ala: white/light grey
			case 'C': return new Color(230,230,00);     // Cys: yellow
			case 'D': return new Color(230,10,10);      // Asp: Bright Red
			case 'E': return new Color(230,10,10);      // Glu: Bright Red
			case 'F': return new Color(50,50,170);      // Phe: Mid-dark blue
			case 'G': return new Color(235,235,235);    // Gly: Off-white
			case 'H': return new Color(130,130,210);    // His: Pale blue
			case 'I': return new Color(15,130,15);      // Ile: Green
			case 'K': return new Color(20,90,255);      // Lys: Blue
			case 'L': return new Color(15,130,15);      // Leu: Green
			case 'M': return new Color(230,230,00);     // Met: yellow
			case 'N': return new Color(00,220,220);     // Asn: Turquoise
			case 'P': return new Color(220,150,130);    // Pro: Flesh (pinkish)
			case 'Q': return new Color(00,220,220);     // Gln: Turquoise
			case 'R': return new Color(20,90,255);      // Arg: Blue
			case 'S': return new Color(250,150,00);     // Ser: Orange
			case 'T': return new Color(250,150,00);     // Thr: Orange
			case 'V': return new Color(15,130,15);      // Val: Green
			case 'W': return new Color(180,90,180);     // Trp: Pink
			case 'Y': return new Color(50,50,170);      // Tyr: Mid-dark blue
			case '*': return Color.black;
			// Gaps get no fill; 'U' is listed only to spell out that it shares the default grey.
			case '-': return null;
			case '.': return null;
			case 'U': return new Color(100, 100, 100);

			default:
				return new Color(100, 100, 100);
		}
	}
	
}
