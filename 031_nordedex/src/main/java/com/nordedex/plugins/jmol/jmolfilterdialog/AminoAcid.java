/*
 * Lists twenty amino acids by three-letter code, each with one value, or null, for six independent
 * features held as enum-typed public fields. AminoAcidGroupPanel finds those features by
 * reflection, reading every public enum-typed field and its constants. A new enum field here
 * therefore becomes a new filter category, and each constant, lowercased, becomes a word the
 * filter expressions accept. A null feature value keeps that amino acid out of every group of that
 * feature.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import java.util.Arrays;
import java.util.List;

/**
 * A list of all the amino acids we know about and their features listed in dropdown menus.
 */
public class AminoAcid {

	/**
	 * Constant names matter: lowercased, they are the tokens written into and parsed from filter
	 * expressions, so renaming one changes which expressions are accepted.
	 */
	public static enum Cyclicity {
		CYCLIC, ACYCLIC
	}

	public static enum Hydrophobicity {
		POLAR, HYDROPHOBIC
	}

	public static enum Size {
		SMALL, MEDIUM, LARGE
	}

    public static enum Charge {
        ACIDIC, BASIC
    }

    public static enum Aromaticity {
        AROMATIC, ALIPHATIC
    }

    public static enum Exposure {
        BURIED, SURFACE
    }

    /**
     * Private, so the only instances are the entries of the list below.
     */
    private AminoAcid(String code, Charge charge, Size size, Cyclicity cyclicity, Hydrophobicity hydrophobicity,
                Aromaticity aromaticity, Exposure exposure) {

		this.code = code;
		this.charge = charge;
		this.size = size;
		this.cyclicity = cyclicity;
		this.hydrophobicity = hydrophobicity;
		this.aromaticity = aromaticity;
		this.exposure = exposure;
	}
	/**
	 * The fields are public because the group panel reads them through Field.get; a field that is
	 * not of an enum type, like this code, is skipped there.
	 */
	public final String code;
	public final Charge charge;
	public final Size size;
	public final Cyclicity cyclicity;
	public final Hydrophobicity hydrophobicity;
	public final Aromaticity aromaticity;
	public final Exposure exposure;

	/**
	 * The position of each entry plus one is the bit the panels test in the viewer's
	 * groups-present set, so ALA at index 0 is checked at bit 1 and VAL at index 19 at bit 20;
	 * reordering or inserting entries changes which viewer groups they match.
	 */
	public static final List aminoAcids = Arrays.asList(
			new AminoAcid("ALA", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
			new AminoAcid("ARG", Charge.BASIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("ASN", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("ASP", Charge.ACIDIC, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("CYS", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.BURIED),
			new AminoAcid("GLU", Charge.ACIDIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("GLN", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("GLY", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.SURFACE),
			new AminoAcid("HIS", Charge.BASIC, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.POLAR, Aromaticity.AROMATIC, Exposure.SURFACE),
			new AminoAcid("ILE", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
			new AminoAcid("LEU", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
			new AminoAcid("LYS", Charge.BASIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("MET", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, null, Exposure.BURIED),
			new AminoAcid("PHE", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.BURIED),
			new AminoAcid("PRO", null, Size.MEDIUM, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, null, Exposure.SURFACE),
			new AminoAcid("SER", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("THR", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
			new AminoAcid("TRP", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.BURIED),
			new AminoAcid("TYR", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.SURFACE),
			new AminoAcid("VAL", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED));
}
