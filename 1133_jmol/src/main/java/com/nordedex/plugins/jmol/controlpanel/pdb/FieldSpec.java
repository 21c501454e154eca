package com.nordedex.plugins.jmol.controlpanel.pdb;

/**
 * Abstract class for describing and extracting data from non-standard (unusual/bad) PDB lines.
 * IMPORTANT: indices are 1-indexed (like in the PDB format).
 * Note that we also include a human-readable description in each field which we use when displaying e.g. errors to the user.
 */
abstract class FieldSpec<T> {

    final int startIndex;

    final int endIndex;

    final String description;

    /**
     * Rejects a start below 1, an end before the start, and a null or empty description. A start
     * of zero gets its own message.
     */
    FieldSpec(String description, int startIndex, int endIndex) {
        if(startIndex == 0){
            throw new IllegalArgumentException("Indices in PDB document field count from 1");
        }
        if(startIndex < 0){
            throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
        }
        if(endIndex < startIndex){
            throw new IllegalArgumentException(
                    "Last index in PDB document field must be greater than or equal to first index, but got "
                            + endIndex + " < " + startIndex
            );
        }
        if(description == null || "".equals(description)){
            throw new IllegalArgumentException("Description must be non-empty");
        }
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.description = description;
    }

    /**
     * Extract the relevant part of the PDB line as a String, trimming whitespace
     */
    protected String extract(String line) throws IllegalArgumentException{
        // Only a line ending before the first column is an error. A field cut short by the line
        // end is accepted.
        if(line.length() < startIndex){
            throw new IllegalArgumentException(
                    "Expected token representing " + description + " at " + describe()
                            + " but line had only " + line.length() + " characters");
        }
        // Converts the 1-indexed inclusive range to substring bounds, clamping the end to the
        // line, e.g. columns 7 to 11 give substring(6, 11). The result is trimmed.
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }

    /**
     * Parse this field from the PDB line
     * @throws IllegalArgumentException if parsing fails
     */
    abstract T parseValue(String line) throws IllegalArgumentException;

    /**
     * Get a human-readable description of where this field is located in the line
     * @return a description such as "characters 5 to 6"
     */
    public String describe(){
        return "characters " + startIndex + " to " + endIndex;
    }

    @Override
    public String toString() {
        return description + " at " + describe();
    }
}
