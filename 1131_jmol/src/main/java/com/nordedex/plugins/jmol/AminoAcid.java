/*
 * Holds a fixed table of the twenty standard amino acids, each tagged with a one-letter symbol, a
 * three-letter code and six category enums. The private constructor means the public list is the
 * only source of instances, so callers look entries up by scanning it. A null category means the
 * residue is given no value on that axis.
 */
package com.nordedex.plugins.jmol;

import java.util.Arrays;
import java.util.List;

public class AminoAcid {
    /**
     * One-letter residue symbol, for example 'W' for the TRP entry.
     */
    public final char symbol;
    /**
     * Three-letter upper-case residue code such as "ALA".
     */
    public final String code;
    /**
     * ACIDIC or BASIC for charged residues; null for the others, for example 'A' and 'N'.
     */
    public final Charge charge;
    public final Size size;
    public final Cyclicity cyclicity;
    public final Hydrophobicity hydrophobicity;
    /**
     * AROMATIC or ALIPHATIC, or null where the table assigns neither, as for 'R', 'M' and 'P'.
     */
    public final Aromaticity aromaticity;
    public final Exposure exposure;

    /**
     * Only two charge values exist, so neutral residues are represented by a null field rather
     * than a third constant.
     */
    enum Charge {
        ACIDIC,
        BASIC
    }

    /**
     * Coarse three-step side-chain size; 'G', 'A' and 'S' are the SMALL entries.
     */
    enum Size {
        SMALL,
        MEDIUM,
        LARGE
    }

    enum Aromaticity {
        AROMATIC,
        ALIPHATIC
    }

    /**
     * Describes the likelihood of an amino acid being found on the outside of a protein tertiary structure. Amino acids
     * with the "BURIED" exposure here tend to be hydrophobic, while amino acids with the "SURFACE" exposure here tend
     * to be hydrophilic and more thermodynamically stable standing free in water.
     */
    enum Exposure {
        BURIED,
        SURFACE
    }
    /**
     * CYCLIC marks the entries with a ring, which are 'H', 'F', 'P', 'W' and 'Y' in the table
     * below.
     */
    enum Cyclicity {
        CYCLIC,
        ACYCLIC
    }
    /**
     * Two-way split in which every entry in the table gets one of the two values, never null.
     */
    enum Hydrophobicity {
        POLAR,
        HYDROPHOBIC
    }

    /**
     * Private so that no instances exist beyond those built in the static list; the values are
     * stored exactly as given, nulls included.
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
     * Built with Arrays.asList, so the list has a fixed size and add or remove calls throw
     * UnsupportedOperationException. Its order is the order written here, not sorted by symbol.
     * Callers that need a particular residue must search the list for it.
     */
    public static final List<AminoAcid> all = Arrays.asList(
            new AminoAcid('A', "ALA", null, Size.SMALL,  Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    Aromaticity.ALIPHATIC,      Exposure.BURIED),
            new AminoAcid('R', "ARG", Charge.BASIC,  Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('N', "ASN", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('D', "ASP", Charge.ACIDIC,  Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('C', "CYS", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.BURIED),
            new AminoAcid('E', "GLU", Charge.ACIDIC,  Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('Q', "GLN", null, Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('G', "GLY", null, Size.SMALL,  Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    Aromaticity.ALIPHATIC,      Exposure.SURFACE),
            new AminoAcid('H', "HIS", Charge.BASIC,  Size.LARGE,  Cyclicity.CYCLIC,  Hydrophobicity.POLAR,         Aromaticity.AROMATIC,       Exposure.SURFACE),
            new AminoAcid('I', "ILE", null, Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    Aromaticity.ALIPHATIC,      Exposure.BURIED),
            new AminoAcid('L', "LEU", null, Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    Aromaticity.ALIPHATIC,      Exposure.BURIED),
            new AminoAcid('K', "LYS", Charge.BASIC,  Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('M', "MET", null, Size.LARGE,  Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    null,                        Exposure.BURIED),
            new AminoAcid('F', "PHE", null, Size.LARGE,  Cyclicity.CYCLIC,  Hydrophobicity.HYDROPHOBIC,    Aromaticity.AROMATIC,       Exposure.BURIED),
            new AminoAcid('P', "PRO", null, Size.MEDIUM, Cyclicity.CYCLIC,  Hydrophobicity.HYDROPHOBIC,    null,                        Exposure.SURFACE),
            new AminoAcid('S', "SER", null, Size.SMALL,  Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('T', "THR", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.POLAR,         null,                        Exposure.SURFACE),
            new AminoAcid('W', "TRP", null, Size.LARGE,  Cyclicity.CYCLIC,  Hydrophobicity.HYDROPHOBIC,    Aromaticity.AROMATIC,       Exposure.BURIED),
            new AminoAcid('Y', "TYR", null, Size.LARGE,  Cyclicity.CYCLIC,  Hydrophobicity.HYDROPHOBIC,    Aromaticity.AROMATIC,       Exposure.SURFACE),
            new AminoAcid('V', "VAL", null, Size.MEDIUM, Cyclicity.ACYCLIC, Hydrophobicity.HYDROPHOBIC,    Aromaticity.ALIPHATIC,      Exposure.BURIED)
    );
}
