/*
 * Reads a MODEL line's serial from 1-based characters 11 to 14, so "MODEL     12" gives 12.
 */
package com.nordedex.plugins.jmol.controlpanel.pdblineparser;

public class ModelSerialParser {
    private static final IntegerField modelSerialField = new IntegerField("model serial number", 11, 14);

    public static int parseModelSerial(String line) {
        return modelSerialField.parseInt(line);
    }
}
