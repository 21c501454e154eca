/*
 * Static helpers that turn doubles into text and look up a Pfam file's size.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.plugins.pfam.localpfam.PfamFileProperties;

import java.util.prefs.Preferences;

public class Utilities {
    private static Preferences preferences = Preferences.userNodeForPackage(Utilities.class);

    public static String formatToPrecision(Double n, Double prec) {
        int k = -1;

        String precString = "" + prec;
        if(precString.indexOf(".") == -1) {
            k = -1;
        } else {
            // k counts the dot plus the digits after it in prec: for prec 0.01 ("0.01") k is 3.
            // Then n = 3.14159 cuts at 1 + 3 = 4, giving "3.14", truncated rather than rounded.
            k = precString.length() - precString.indexOf(".");
        }
        String nString = n + "";
        return nString.substring(0, Math.min(nString.indexOf(".") + k, nString.length()));
    }

    public static String toIntegerString(Double n, Integer prec) {
        return Integer.toString((int)(double)n);
    }

    public static double getFileSizeBytes(String fileName) {
        // A stored "_SIZE" preference in megabytes wins over PfamFileProperties; -1 from both is
        // returned unchanged, otherwise 5 becomes 5,000,000 bytes.
        double mb = preferences.getLong(fileName + "_SIZE", -1);
        if(mb == -1) {
            mb = PfamFileProperties.getSizeOf(fileName);
        }
        if(mb == -1) {
            return mb;
        } else {
            return mb * 1000000;
        }
    }
}
