package unnamed;

class StringField extends PdbField<String> {

    private final boolean allowBlank;

    /**
     *
     * @param description A description of the field
     * @param startIndex The index of the first character of the field in the line (counting from one)
     * @param endIndex The index of the last character of the field in the line (counting from one)
     * @param allowBlank Whether this field can have a blank string (all whitespace) as its value
     */
    StringField(String description, int startIndex, int endIndex, boolean allowBlank) {
        super(description, startIndex, endIndex);
        this.allowBlank = allowBlank;
    }

    String parse(String line) throws IllegalArgumentException {
        String ret = extractField(line);
        // The value is already trimmed, so an all-whitespace field shows up here as empty.
        if (!allowBlank && "".equals(ret)) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describePosition() + " but there was only whitespace at that position");
        }
        return ret;
    }

    /**
     * Extracts the field substring from the line, trimmed of whitespace.
     */
    @Override
    protected String extractField(String line) throws IllegalArgumentException {
        // Only the first column must exist; the field may run past the end of the line.
        if (line.length() < startIndex) {
            throw new IllegalArgumentException("Expected token representing " + description + " at characters " + startIndex + " to " + endIndex + " but line had only " + line.length() + " characters");
        }
        // Columns past the line's end are cut off, so a short line yields a shorter field; for
        // columns 77 to 78 on a 77-character line only column 77 is read.
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }
}
