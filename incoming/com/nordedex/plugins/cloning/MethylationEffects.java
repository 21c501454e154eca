package com.nordedex.plugins.cloning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the "Methylation" qualifier of a restriction site: entries "code: effect" separated by ';' or ','
 * (for example "Dam: Blocked; Dcm: Cut"), giving the effect of each methyltransferase on cutting.
 */
public final class MethylationEffects {

    private MethylationEffects() {
    }

    /**
     * @return the effect recorded for the methyltransferase code, or "" if the qualifier has none (not tested)
     */
    public static String getEffect(String code, String methylation) {
        for (String[] entry : parse(methylation)) {
            if (entry[0].equalsIgnoreCase(code)) {
                return entry[1];
            }
        }
        return "";
    }

    /**
     * @return the entries whose code is not one of knownCodes, as "code: effect" joined by ", "; "" if none
     */
    public static String getOtherEffects(String methylation, List<String> knownCodes) {
        List<String> others = new ArrayList<String>();
        for (String[] entry : parse(methylation)) {
            if (!containsIgnoreCase(knownCodes, entry[0])) {
                others.add(entry[1].isEmpty() ? entry[0] : entry[0] + ": " + entry[1]);
            }
        }
        return String.join(", ", others);
    }

    private static boolean containsIgnoreCase(Collection<String> codes, String code) {
        for (String c : codes) {
            if (c.equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    private static List<String[]> parse(String methylation) {
        List<String[]> entries = new ArrayList<String[]>();
        if (methylation == null) {
            return entries;
        }
        for (String part : methylation.split("[;,]")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            int colon = part.indexOf(':');
            if (colon < 0) {
                entries.add(new String[]{part, ""});
            } else {
                entries.add(new String[]{part.substring(0, colon).trim(), part.substring(colon + 1).trim()});
            }
        }
        return entries;
    }
}
