package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

/**
 * A field that contains a single character.
 */
class CharacterField extends PdbField{
    /**
     * Creates a PdbField. The first index in the line is 1.
     *
     * @param description  a description of what the field contains.
     * @param index        the index of the character representing the field.
     */
    CharacterField(String description, int index) {
        super(description, index, index);
    }

    /** Returns the character found at the specified position in <code>line</code>, or null if it is blank.
     *
     * @param line The line to parse.
     */
    Character parseChar(String line) throws IllegalArgumentException {
        String token = extractToken(line);
        // A blank column trims to "", which maps to null, so callers must handle a missing
        // character.
        return "".equals(token) ? null : token.charAt(0);
    }

    /**
     * Returns the character found at the specified position in <code>line</code>.
     */
    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseChar(line);
    }
}
