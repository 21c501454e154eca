/*
 * Parses the integer model serial number from columns 11 to 14 of a line.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

public class ModelSerialUtils {

    private static final IntegerField modelSerialField = new IntegerField("model serial number", 11, 14);

    public static int parse(String line){
        return modelSerialField.parseValue(line);
    }
}
