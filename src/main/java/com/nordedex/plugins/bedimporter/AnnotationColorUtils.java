/*
 * Pulls an "r,g,b" colour from the text after the "Bed annotation " marker, returning "0" if the
 * marker is missing or the text is not three integers.
 */
package com.nordedex.plugins.bedimporter;

import java.awt.Color;

public class AnnotationColorUtils {

    public static final String PREFIX = "Bed annotation ";

    public static String extractColor(String line) {

        if(!hasAnnotationPrefix(line)) {
            return "0";
        }

        // The marker's first occurrence is used even mid-line, e.g. "x Bed annotation 255,0,0"
        // gives "255,0,0".
        int offset = line.startsWith(PREFIX) ? 0 : line.indexOf(PREFIX);
        String result = line.substring(PREFIX.length() + offset);
        String[] tokens = result.split(",");

        if(tokens.length != 3) {
            return "0";
        }

        try {
            new Color(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
        } catch (NumberFormatException ex) {
            return "0";
        }
        return result;
    }

    public static boolean hasAnnotationPrefix(String line) {
        return line.contains(PREFIX);
    }
}
