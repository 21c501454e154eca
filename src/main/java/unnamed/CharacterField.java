/*
 * Reads a single PDB column as a character, giving null when it is blank.
 */
package unnamed;

class CharacterField extends PdbField<Character> {
    CharacterField(String description, int index) {
        super(description, index, index);
    }

    Character parse(String line) throws IllegalArgumentException {
        String s = extractField(line);
        return "".equals(s) ? null : s.charAt(0);
    }
}
