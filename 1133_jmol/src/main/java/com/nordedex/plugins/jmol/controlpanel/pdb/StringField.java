package com.nordedex.plugins.jmol.controlpanel.pdb;

/**
 * Extends the raw FieldSpec type, so parseValue returns Object.
 */
class StringField extends FieldSpec {

    private final boolean blankAllowed;

    StringField(String description, int startIndex, int endIndex, boolean blankAllowed){
        super(description, startIndex, endIndex);
        this.blankAllowed = blankAllowed;
    }

    /**
     * Parse the trimmed value of this field from the PDB line, rejecting whitespace unless blanks are allowed
     * @param line the line to parse
     * @return The parsed value
     */
    String parseNonBlank(String line) throws IllegalArgumentException{
        // After trimming, a field of only spaces is empty. It is rejected unless blankAllowed was
        // set.
        String s = extract(line);
        if(!blankAllowed && "".equals(s)){
            throw new IllegalArgumentException(
                    "Expected token representing " + description + " at " + describe() + " but there was only whitespace at that position");
        }
        return s;
    }

    @Override
    protected String extract(String line) throws IllegalArgumentException {
        if(line.length() < startIndex){
            throw new IllegalArgumentException(
                    "Expected token representing " + description + " at " + describe()
                            + " but line had only " + line.length() + " characters");
        }
        return line.substring(startIndex - 1, Math.min(endIndex, line.length())).trim();
    }

    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseNonBlank(line);
    }
}
