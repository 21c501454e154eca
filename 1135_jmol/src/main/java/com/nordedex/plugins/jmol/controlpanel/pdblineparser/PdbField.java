package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

/**
 * Represents a field in a PDB document.
 * <b>Note:</b> The first character of each line is numbered 1.
 */
abstract class PdbField<T> {
    final int startIndex;
    final int endIndex;
    final String description;

    /**
     * @param description a description of what the field contains.
     * @param startIndex  the index of the character in the line where the field starts.
     * @param endIndex    the index of the character in the line where the field ends.
     */
    PdbField(String description, int startIndex, int endIndex) {
        // The zero check runs before the negative check so a 0-based index gets the more specific
        // message.
        if (startIndex == 0) {
            throw new IllegalArgumentException("Indices in PDB document field count from 1");
        }
        if (startIndex < 0) {
            throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
        }
        if (endIndex < startIndex) {
            throw new IllegalArgumentException("Last index in PDB document field must be greater than or equal to first index, but got " + endIndex + " < " + startIndex);
        }
        if (description == null || "".equals(description)) {
            throw new IllegalArgumentException("Description must be non-empty");
        }

        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.description = description;
    }

    /**
     * Returns a token corresponding to this field in a line.
     *
     * @param line the line from which to extract a character.
     * @exception IllegalArgumentException if <code>line</code> is short.
     */
    protected String extractToken(String line) throws IllegalArgumentException {
        // Only a line that ends before the field starts is rejected.
        if (line.length() < startIndex) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describeRange() + " but line had only " + line.length() + " characters");
        }
        // The end is clamped to the line length, so a line that stops inside the field yields a
        // partial token. For a 7..11 field on a 9-character line this is substring(6, 9).
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }

    /**
     * Returns the value found at the specified position in <code>line</code>.
     */
    abstract T parseValue(String line) throws IllegalArgumentException;

    public String describeRange() {
        return "characters " + startIndex + " to " + endIndex;
    }

    @Override
    public String toString() {
        return description + " at " + describeRange();
    }
}
