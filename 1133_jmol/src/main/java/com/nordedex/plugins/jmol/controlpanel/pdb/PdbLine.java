/*
 * Parses an atom line of a PDB file by fixed 1-indexed columns into an AtomRecord holding the
 * chain, residue, atom name, serial and an optional element. Each value is read through a shared
 * static field spec. Required fields throw IllegalArgumentException when they are blank or the
 * line is too short.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

/**
 * Class for parsing non-standard (unusual/bad) PDB lines
 */
public class PdbLine {

    private static final IntegerField serialField = new IntegerField("atom serial number", 7, 11);
    private static final StringField atomNameField = new StringField("atom name", 13, 16, false);
    private static final StringField residueNameField = new StringField("residue name", 18, 20, false);
    private static final CharField chainField = new CharField("chain identifier", 22);
    private static final StringField residueSeqField = new StringField("residue sequence number", 23, 26, false);
    private static final CharField insertionCodeField = new CharField("insertion code", 27);
    private static final StringField elementField = new StringField("element name", 77, 78, true);

    public static AtomRecord parse(String line){
        return new AtomRecord(line);
    }

    public static class AtomRecord {

        public final Character chainId;
        public final String residueSeq;
        public final String residueName;
        public final String atomName;
        public final int serial;
        /**
         * Element name is optional
         */
        public final String element;

        AtomRecord(String line){
            super();
            // A blank column 22 gives a null chain id rather than an error.
            chainId = chainField.parseChar(line);
            Character insertCode = insertionCodeField.parseChar(line);
            // The insertion code is appended to the sequence number: "52" with code 'A' gives
            // "52A", and with no code the result stays "52". A line shorter than 27 characters
            // throws here.
            residueSeq = residueSeqField.parseNonBlank(line) + (insertCode == null ? "" : insertCode);
            residueName = residueNameField.parseNonBlank(line);
            atomName = atomNameField.parseNonBlank(line);
            serial = serialField.parseValue(line);
            // The element is read only when the line reaches column 78, so a shorter line yields
            // null instead of an exception; because blanks are allowed there, a blank element
            // comes back as "".
            element = line.length() < elementField.endIndex ? null : elementField.parseNonBlank(line);
        }
    }

}
