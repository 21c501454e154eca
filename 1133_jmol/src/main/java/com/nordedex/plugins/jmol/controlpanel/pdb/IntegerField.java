package com.nordedex.plugins.jmol.controlpanel.pdb;

class IntegerField extends FieldSpec<Integer> {

    IntegerField(String description, int startIndex, int endIndex) {
        super(description, startIndex, endIndex);
    }

    /**
     * Get the integer value of this field from the relevant PDB line
     * @param line The line to parse
     * @return The integer parsed from the line
     * @throws IllegalArgumentException If no integer was found in that part of the line
     */
    @Override
    Integer parseValue(String line) throws IllegalArgumentException {
        // Blank text, non-digits and values outside the int range all raise NumberFormatException,
        // which is rethrown as IllegalArgumentException naming the field.
        String s = extract(line);
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    "Expected integer representing " + description + " between characters " + startIndex + " and " + endIndex + " but found \"" + s + "\"");
        }
    }
}
