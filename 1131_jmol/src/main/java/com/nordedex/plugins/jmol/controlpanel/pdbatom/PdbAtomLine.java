/*
 * Reads fixed-column PDB atom records into AtomRecord values: the static column descriptors hold
 * each field's position range, and the AtomRecord constructor reads every field from one line
 * through them.
 */
package com.nordedex.plugins.jmol.controlpanel.pdbatom;

public class PdbAtomLine {
    private static final IntColumn serialColumn = new IntColumn("atom serial number", 7, 11);
    private static final StringColumn nameColumn = new StringColumn("atom name", 13, 16, false);
    private static final StringColumn residueNameColumn = new StringColumn("residue name", 18, 20, false);
    private static final CharColumn chainColumn = new CharColumn("chain identifier", 22);
    private static final StringColumn residueSeqColumn = new StringColumn("residue sequence number", 23, 26, false);
    private static final CharColumn insertionColumn = new CharColumn("insertion code", 27);
    private static final StringColumn elementColumn = new StringColumn("element name", 77, 78, true);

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
            chainId = chainColumn.parse(line);
            Character insertionCode = insertionColumn.parse(line);
            // The residue id is the sequence-number text with the insertion code appended when
            // present, so residues that share a number but differ by insertion code get distinct
            // ids.
            residueId = residueSeqColumn.parse(line) + (insertionCode == null ? "" : insertionCode);
            residueName = residueNameColumn.parse(line);
            atomName = nameColumn.parse(line);
            serial = serialColumn.parse(line);
            // The element column comes last and may be absent on short lines, so element is null
            // when the line ends before that column.
            element = line.length() < elementColumn.end ? null : elementColumn.parse(line);
        }
    }
}
