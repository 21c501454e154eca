package unnamed;

abstract class PdbField<T> {

    final int startIndex;
    final int endIndex;
    final String description;

    PdbField(String description, int startIndex, int endIndex) {
        // Columns count from one, so column 1 maps to string index 0; zero gets its own message to
        // flag a zero-based index.
        if (startIndex == 0) {
            throw new IllegalArgumentException("Indices in PDB document field count from 1");
        }
        if (startIndex < 0) {
            throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
        }
        // Equal indices are allowed and give a one-column field.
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
     * A helper method which extracts the field from the line, or errors if it's not long enough and can't be
     * @param line The line
     * @return The whitespace-trimmed field text
     * @throws IllegalArgumentException If there is not enough data to extract the field
     */
    protected String extractField(String line) throws IllegalArgumentException {
        // A line that starts the field but ends inside it is accepted; only a line ending before
        // the first column is rejected.
        if (line.length() < startIndex) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describePosition() + " but line had only " + line.length() + " characters");
        }
        // For columns 7 to 11 this takes substring(6, 11), the five characters of the field, then
        // trims them.
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }

    public String describePosition() {
        return "characters " + startIndex + " to " + endIndex;
    }

    public String toString() {
        return description + " at " + describePosition();
    }
}
