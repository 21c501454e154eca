package unnamed;

public class ModelSerialParser {

    //field position in the record, counted from 1 as in the PDB format
    private static final IntegerField modelSerialField = new IntegerField("model serial number", 11, 14);

    /**
     * Reads columns 11 to 14; throws IllegalArgumentException when they are missing or not an
     * integer.
     */
    public static int parse(String line) {
        return modelSerialField.parse(line);
    }
}
