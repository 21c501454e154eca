/*
 * Defines an immutable record pairing a residue's one-letter symbol and three-letter code with six
 * categorical properties, and a fixed table of twenty such records built once when the class
 * loads. The constructor is private, so the aminoAcids table is the only source of instances. A
 * null property means the entry is placed in neither category of that property; for example the
 * 'A' entry has no charge.
 */
package com.nordedex.plugins.jmol;

import java.util.Arrays;
import java.util.List;

public class AminoAcid {
    /**
     * Only charged entries carry a value: 'D' and 'E' are ACIDIC and 'R', 'H' and 'K' are BASIC,
     * while every other entry leaves charge null.
     */
    enum Charge {
        ACIDIC,
        BASIC
    }
    /**
     * A three-step scale; in the table 'A', 'G' and 'S' are SMALL.
     */
    enum Size {
        SMALL,
        MEDIUM,
        LARGE       
    }
    /**
     * Several entries, such as 'M' and 'P', set neither value and hold null here, so code
     * comparing aromaticity must allow for null.
     */
    enum Aromaticity {
        AROMATIC,
        ALIPHATIC
    }
    enum Exposure {
        BURIED,
        SURFACE
    }
    enum Cyclicity {
        CYCLIC,
        ACYCLIC        
    }
    enum Hydrophobicity {
        POLAR,
        HYDROPHOBIC
    }

    /**
     * Every table entry uses an uppercase letter here and a three-letter uppercase code in the
     * next field.
     */
    public final char symbol;
    public final String code;

    public final Charge charge;
    public final Size size;
    public final Cyclicity cyclicity;
    public final Hydrophobicity hydrophobicity;
    public final Aromaticity aromaticity;
    public final Exposure exposure;

    /**
     * Table rows must pass their properties in exactly this order (charge, size, cyclicity,
     * hydrophobicity, aromaticity, exposure), because every argument after the code is an enum or
     * null and a mismatch of types would fail to compile.
     */
    private AminoAcid(char symbol, String code, Charge charge, Size size, Cyclicity cyclicity, Hydrophobicity hydrophobicity, Aromaticity aromaticity, Exposure exposure) {
        this.symbol = symbol;
        this.code = code;
        this.charge = charge;
        this.size = size;
        this.cyclicity = cyclicity;
        this.hydrophobicity = hydrophobicity;
        this.aromaticity = aromaticity;
        this.exposure = exposure;
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException; entries keep the table's order, which is not alphabetical by
     * symbol.
     */
    public static final List<AminoAcid> aminoAcids;

    static {
        // Twenty rows, one per standard residue, each built with the constructor's argument order;
        // a null in any property slot means that property has no category for the entry.
        aminoAcids = Arrays.asList(
                new AminoAcid('A', "ALA", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
                new AminoAcid('R', "ARG", Charge.BASIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('N', "ASN", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('D', "ASP", Charge.ACIDIC, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('C', "CYS", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.BURIED),
                new AminoAcid('E', "GLU", Charge.ACIDIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('Q', "GLN", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('G', "GLY", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.SURFACE),
                new AminoAcid('H', "HIS", Charge.BASIC, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.POLAR, Aromaticity.AROMATIC, Exposure.SURFACE),
                new AminoAcid('I', "ILE", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
                new AminoAcid('L', "LEU", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED),
                new AminoAcid('K', "LYS", Charge.BASIC, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('M', "MET", null, Size.LARGE, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, null, Exposure.BURIED),
                new AminoAcid('F', "PHE", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.BURIED),
                new AminoAcid('P', "PRO", null, Size.MEDIUM, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, null, Exposure.SURFACE),
                new AminoAcid('S', "SER", null, Size.SMALL, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('T', "THR", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR, null, Exposure.SURFACE),
                new AminoAcid('W', "TRP", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.BURIED),
                new AminoAcid('Y', "TYR", null, Size.LARGE, Cyclicity.CYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.AROMATIC, Exposure.SURFACE),
                new AminoAcid('V', "VAL", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC, Aromaticity.ALIPHATIC, Exposure.BURIED)
        );
    }
}
