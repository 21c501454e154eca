/*
 * Reads one fixed-column PDB atom line into an AtomRecord, using 1-based inclusive column fields.
 * A short line, a non-integer serial, or a blank atom name, residue name or residue number throws
 * IllegalArgumentException.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

public class AtomLineParser {
    /**
     * The column ranges are inclusive and count from 1. For example, the serial number is read
     * from columns 7 to 11.
     */
    private static final IntField atomSerialField = new IntField("atom serial number", 7, 11);
    private static final StringField atomNameField = new StringField("atom name", 13, 16, false);
    private static final StringField residueNameField = new StringField("residue name", 18, 20, false);
    private static final CharField chainIdField = new CharField("chain identifier", 22);
    private static final StringField residueSeqField = new StringField("residue sequence number", 23, 26, false);
    private static final CharField insertionCodeField = new CharField("insertion code", 27);
    private static final StringField elementField = new StringField("element name", 77, 78, true);

    public static AtomRecord parse(String line) {
        return new AtomRecord(line);
    }

    public static class AtomRecord {
        public final Character chainId;
        public final String residueId;
        public final String residueName;
        public final String atomName;
        public final int serial;
        public final String element;

        AtomRecord(String line) {
            chainId = chainIdField.parseChar(line);
            Character insertionCode = insertionCodeField.parseChar(line);
            // The residue number and insertion code are joined into one ID. For example, "42" with
            // code 'A' gives "42A", and a blank code gives "42".
            residueId = residueSeqField.parseString(line) + String.valueOf((insertionCode == null ? "" : insertionCode));
            residueName = residueNameField.parseString(line);
            atomName = atomNameField.parseString(line);
            serial = atomSerialField.parseInt(line);
            // The element is null whenever the line is shorter than 78 characters, even if it
            // reaches column 77. Otherwise it may be an empty string.
            element = line.length() < elementField.end ? null : elementField.parseString(line);
        }
    }
}
