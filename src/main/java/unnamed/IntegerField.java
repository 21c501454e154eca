/*
 * Reads a trimmed PDB column span as a decimal integer, reporting unparseable text as
 * IllegalArgumentException.
 */
package unnamed;

class IntegerField extends PdbField<Integer> {
    IntegerField(String description, int startIndex, int endIndex) {
        super(description, startIndex, endIndex);
    }

    Integer parse(String line) throws IllegalArgumentException {
        String s = extractField(line);
        int ret;
        try {
            // A blank field trims to the empty string, which also fails here and is reported.
            ret = Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Expected integer representing " + description + " between characters " + startIndex + " and " + endIndex + " but found \"" + s + "\"");
        }
        return ret;
    }
}
