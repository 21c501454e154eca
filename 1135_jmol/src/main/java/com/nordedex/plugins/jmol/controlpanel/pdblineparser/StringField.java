package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

/**
 * A field that contains a single string.
 */
class StringField extends PdbField {
    private final boolean blankAllowed;

    /**
     * Creates a PdbField. The first index in the line is 1.
     *
     * @param description  a description of what the field contains.
     * @param startIndex  the index of the first character of the string.
     * @param endIndex    the index of the last character of the string.
     * @param blankAllowed whether a blank token (only whitespace) is allowed
     */
    StringField(String description, int startIndex, int endIndex, boolean blankAllowed) {
        super(description, startIndex, endIndex);
        this.blankAllowed = blankAllowed;
    }

    String parseString(String line) throws IllegalArgumentException {
        String token = extractToken(line);
        // A whitespace-only token is rejected unless the field was created with blankAllowed.
        if(!blankAllowed && "".equals(token)) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describeRange() + " but there was only whitespace at that position");
        }
        return token;
    }

    @Override
    protected String extractToken(String line) throws IllegalArgumentException {
        // Same rule as the inherited extractToken: a line shorter than startIndex is an error.
        if(line.length() < startIndex) {
            throw new IllegalArgumentException("Expected token representing " + description + " at characters " + startIndex + " to " + endIndex + " but line had only " + line.length() + " characters");
        }
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }

    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseString(line);
    }
}
