package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

/**
 * A field that contains an integer.
 */
class IntegerField extends PdbField {
    /**
     * Creates a PdbField. The first index in the line is 1.
     *
     * @param description  a description of what the field contains.
     * @param startIndex  the index of the first character of the number.
     * @param endIndex    the index of the last character of the number.
     */
    IntegerField(String description, int startIndex, int endIndex) {
        super(description, startIndex, endIndex);
    }

    Integer parseInt(String line) throws IllegalArgumentException {
        String token = extractToken(line);
        try {
            // Integer.valueOf accepts a leading sign, and the token is already trimmed, so "   42"
            // parses as 42.
            return Integer.valueOf(token);
        } catch (NumberFormatException e) {
            // Only NumberFormatException is translated; the error names the field and shows the
            // bad token.
            throw new IllegalArgumentException("Expected integer representing " + description + " between characters " + startIndex + " and " + endIndex + " but found \"" + token + "\"");
        }
    }

    /**
     * Returns the integer found at the specified position in <code>line</code>.
     */
    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseInt(line);
    }
}
