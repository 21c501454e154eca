/*
 * Splits one PDB atom line into named values: each static field object knows its column span, and
 * constructing an AtomRecord reads the fields in turn. A missing or malformed required field
 * raises IllegalArgumentException, so a bad line produces no record.
 */
package unnamed;

public class PdbAtomParser {
    //field positions in the record, counted from 1 as in the PDB format
    private static final IntegerField atomSerial = new IntegerField("atom serial number", 7, 11);
    private static final StringField atomName = new StringField("atom name", 13, 16, false);
    private static final StringField residueName = new StringField("residue name", 18, 20, false);
    private static final CharacterField chainId = new CharacterField("chain identifier", 22);
    private static final StringField residueSeq = new StringField("residue sequence number", 23, 26, false);
    private static final CharacterField insertionCode = new CharacterField("insertion code", 27);
    private static final StringField elementName = new StringField("element name", 77, 78, true);

    public static AtomRecord parse(String line) {
        return new AtomRecord(line);
    }

    public static class AtomRecord {
        public final Character chainId;
        public final String residueKey;
        public final String residueName;
        public final String atomName;
        public final int serial;
        public final String element;

        AtomRecord(String line) {
            // The chain identifier is null when column 22 is blank.
            chainId = PdbAtomParser.chainId.parse(line);
            Character insertionCode = PdbAtomParser.insertionCode.parse(line);
            // The residue key joins sequence number and insertion code, so "42" with 'A' gives
            // "42A", while a blank code gives "42".
            residueKey = PdbAtomParser.residueSeq.parse(line) + (insertionCode == null ? "" : insertionCode);
            residueName = PdbAtomParser.residueName.parse(line);
            atomName = PdbAtomParser.atomName.parse(line);
            serial = PdbAtomParser.atomSerial.parse(line);
            // A line shorter than column 78 gets a null element rather than an error.
            element = line.length() < PdbAtomParser.elementName.endIndex ? null : PdbAtomParser.elementName.parse(line);
        }
    }
}
