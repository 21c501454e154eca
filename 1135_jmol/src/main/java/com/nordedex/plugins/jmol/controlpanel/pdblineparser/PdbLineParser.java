/*
 * Reads fixed-column fields from ATOM and HETATM lines into a ParsedLine. Each field is a static
 * object that knows its 1-based column range and how to trim and convert its text. The ParsedLine
 * constructor reads every field at once, so a short or malformed line throws
 * IllegalArgumentException instead of giving a partial result.
 */
package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

/**
 * Parses lines from PDB files.
 */
public class PdbLineParser {
/*
ATOM      1  N   ALA A   1      11.664   6.530   6.025  0.00  0.00           N  
ATOM     11  O2  ALA A   1      13.148   4.765   5.921  0.00  0.00           O  
ATOM     16  CA  ALA A   2      15.623   0.300   4.654  0.00  0.00           C  
HETATM 3210  O   HOH X 353      38.146  65.473   4.223  0.00  0.00           O  
*/

    private static final IntegerField ATOM_SERIAL_NUMBER = new IntegerField("atom serial number", 7, 11);
    /**
     * Fields built with false reject a column that holds only whitespace, for example a missing
     * atom or residue name.
     */
    private static final StringField ATOM_NAME = new StringField("atom name", 13, 16, false);
    private static final StringField RESIDUE_NAME = new StringField("residue name", 18, 20, false);
    private static final CharacterField CHAIN_ID = new CharacterField("chain identifier", 22);
    private static final StringField RESIDUE_SEQUENCE_NUMBER = new StringField("residue sequence number", 23, 26, false);
    private static final CharacterField INSERTION_CODE = new CharacterField("insertion code", 27);
    private static final StringField ELEMENT_NAME = new StringField("element name", 77, 78, true);

    /**
     * Parse data from an ATOM or HETATM line.
     * @param line The line to parse.
     */
    public static ParsedLine parseLine(String line) {
        return new ParsedLine(line);
    }

    public static class ParsedLine {
        public final Character chain;
        public final String residueId;
        public final String residueName;
        public final String atomName;
        public final int atomSerial;
        public final String element;

        ParsedLine(String line) {
            chain = CHAIN_ID.parseChar(line);
            Character insertionCode = INSERTION_CODE.parseChar(line);
            // Joins the sequence number and the insertion code. For example, "  52" in columns 23
            // to 26 with code A gives "52A", and with no code it gives "52".
            residueId = RESIDUE_SEQUENCE_NUMBER.parseString(line) + (insertionCode == null ? "" : insertionCode);
            residueName = RESIDUE_NAME.parseString(line);
            atomName = ATOM_NAME.parseString(line);
            // A non-integer serial in columns 7 to 11 throws IllegalArgumentException.
            atomSerial = ATOM_SERIAL_NUMBER.parseInt(line);
            // Element is optional: a line shorter than 78 characters gets null instead of an
            // exception. A blank element column gives an empty string, since that field allows
            // blanks.
            element = line.length() < ELEMENT_NAME.endIndex ? null : ELEMENT_NAME.parseString(line);
        }
    }
}
