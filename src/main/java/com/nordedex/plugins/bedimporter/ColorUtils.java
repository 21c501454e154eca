/*
 * Converts colours between BED's comma-separated "r,g,b" form and a "#rrggbb" qualifier value.
 * parseColorQualifier builds a Color qualifier from an r,g,b string. commonColor returns the r,g,b
 * form only when every given annotation has the same non-empty Color qualifier, and an empty
 * string otherwise.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.awt.Color;
import java.util.List;

public class ColorUtils {
    /**
     * Returns null unless there are exactly three integer parts. For example, "255,0,16" gives
     * "#ff0010", but "255, 0, 16" returns null because the parts are not trimmed.
     */
    static SequenceAnnotationQualifier parseColorQualifier(String colorAttribute) {
        String[] split = colorAttribute.split(",");

        if(split.length != 3) {
            return null;
        }
        try {
            // format as a hex colour string
            String value = String.format("#%02x%02x%02x", Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            return new SequenceAnnotationQualifier("Color", value);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    public static String commonColor(List<SequenceAnnotation> annotations) {
        return hexToRgb(findCommonColor(annotations));
    }

    /**
     * Any missing, empty or differing colour makes the result empty, and an empty list also gives
     * an empty string.
     */
    private static String findCommonColor(List<SequenceAnnotation> annotations) {
        String color = "";
        for (SequenceAnnotation annotation : annotations) {
            String checkColor = annotation.getQualifierValue("Color");
            if(checkColor == null || "".equals(checkColor)) {
                return "";
            } else if("".equals(color)) {
                color = checkColor;
            } else if(!color.equals(checkColor)) {
                return "";
            }
        }
        return color;
    }

    /**
     * Anything not starting with '#' maps to an empty string; "#ff0010" gives "255,0,16". The
     * Color(int) constructor reads the low 24 bits as red, green and blue.
     */
    private static String hexToRgb(String hex) {
        if(hex.startsWith("#")) {
            int value;
            try {
                value = Integer.parseInt(hex.substring(1), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return "";
            }
            Color color = new Color(value);
            return "" + color.getRed() + "," + color.getGreen() + "," + color.getBlue();
        }
        return "";
    }
}
