package com.nordedex.plugins.jmol.controlpanel.pdb;

class CharField extends FieldSpec {

    /**
     * @param description
     *        A short description for how this field will be represented to humans in an IllegalArgumentException
     * @param column
     *         The position of the single character which we are looking for (1-indexed, see
     *         {@link FieldSpec}
     */
    CharField(String description, int column) {
        super(description, column, column);
    }

    /**
     * Returns null when the column holds only whitespace. A line that ends before the column
     * throws IllegalArgumentException instead.
     */
    Character parseChar(String line) throws IllegalArgumentException{
        String s = extract(line);
        if("".equals(s)){
            return null;
        }
        return s.charAt(0);
    }

    /**
     * Boxes the character so this field can be used wherever a FieldSpec value is expected.
     */
    @Override
    Object parseValue(String line) throws IllegalArgumentException{
        return parseChar(line);
    }

}
