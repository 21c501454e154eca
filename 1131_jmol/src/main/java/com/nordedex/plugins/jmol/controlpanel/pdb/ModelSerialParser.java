/*
 * Reads the model serial number from columns 11 to 14 of a line, and throws
 * IllegalArgumentException if that text is not an integer.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

public class ModelSerialParser {
    private static final IntField modelSerialField = new IntField("model serial number", 11, 14);

    public static int parse(String line) {
        return modelSerialField.parseInt(line);
    }
}
