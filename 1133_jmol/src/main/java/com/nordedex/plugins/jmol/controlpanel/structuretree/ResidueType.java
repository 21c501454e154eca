/*
 * Maps residue codes read from structure records to a display description: a one-letter code, a
 * colour, a boolean flag and an integer offset. The table holds three-letter amino-acid codes and
 * single-letter nucleotide codes. lookup falls back to the shared UNKNOWN entry for any code not
 * in the table.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

class ResidueType {
        final String name;
        final char letter;
        final Color color;
        final boolean flagged;
        /**
         * Zero for most entries, because the four-argument constructor passes 0; only LEU (1), ILE
         * (2) and TRP (-1) set another value.
         */
        final int offset;

        private ResidueType(String name, char letter, Color color, boolean flagged, int offset) {
            this.name = name;
            this.letter = letter;
            this.color = color;
            this.flagged = flagged;
            this.offset = offset;
        }

        private ResidueType(String name, char letter, Color color, boolean flagged) {
            this(name, letter, color, flagged, 0);
        }

    /**
     * Keys must match exactly, including case: "ALA" finds the alanine entry, while "ala" or "
     * ALA" returns UNKNOWN. A null code also returns UNKNOWN, since HashMap accepts a null key and
     * has no entry for it.
     */
    public static ResidueType lookup(String threeLetterCode) {
        ResidueType residueType = RESIDUES.get(threeLetterCode);
        if(residueType == null) {
            return UNKNOWN;
        }
        return residueType;
    }

    /**
     * Filled once in an instance initializer of an anonymous HashMap subclass. Single-letter keys
     * such as "A" and "C" are separate from the three-letter keys, so "A" and "ALA" give different
     * entries even though both have the letter 'A'.
     */
    private static final Map<String, ResidueType> RESIDUES = new HashMap<String, ResidueType>() {
        {
            put("ASP", new ResidueType("ASP", 'D', new Color(230, 10, 10), false));
            put("GLU", new ResidueType("GLU", 'E', new Color(230, 10, 10), false));
            put("LYS", new ResidueType("LYS", 'K', new Color(20, 90, 255), true));
            put("ARG", new ResidueType("ARG", 'R', new Color(20, 90, 255), true));
            put("PHE", new ResidueType("PHE", 'F', new Color(50, 50, 170), true));
            put("TYR", new ResidueType("TYR", 'Y', new Color(50, 50, 170), true));
            put("GLY", new ResidueType("GLY", 'G', new Color(235, 235, 235), false));
            put("ALA", new ResidueType("ALA", 'A', new Color(200, 200, 200), false));
            put("HIS", new ResidueType("HIS", 'H', new Color(130, 130, 210), false));
            put("PRO", new ResidueType("PRO", 'P', new Color(220, 150, 130), false));
            put("CYS", new ResidueType("CYS", 'C', new Color(230, 230, 0), false));
            put("MET", new ResidueType("MET", 'M', new Color(230, 230, 0), false));
            put("SER", new ResidueType("SER", 'S', new Color(250, 150, 0), false));
            put("THR", new ResidueType("THR", 'T', new Color(250, 150, 0), false));
            put("ASN", new ResidueType("ASN", 'N', new Color(0, 220, 220), false));
            put("GLN", new ResidueType("GLN", 'Q', new Color(0, 220, 220), false));

            put("LEU", new ResidueType("LEU", 'L', new Color(15, 130, 15), true, 1));
            put("VAL", new ResidueType("VAL", 'V', new Color(15, 130, 15), true));
            put("ILE", new ResidueType("ILE", 'I', new Color(15, 130, 15), true, 2));

            put("TRP", new ResidueType("TRP", 'W', new Color(180, 90, 180), false, -1));

            put("A", new ResidueType("A", 'A', new Color(255, 0, 0), false));
            put("C", new ResidueType("C", 'C', new Color(0, 0, 255), true));
            put("G", new ResidueType("G", 'G', new Color(255, 255, 0), false));
            put("T", new ResidueType("T", 'T', new Color(0, 255, 0), false));
        }
    };

    /**
     * Returned for every code missing from the table; its name is null and its letter is '?'.
     */
    static ResidueType UNKNOWN = new ResidueType(null, '?', new Color(255, 255, 255), false);
}
