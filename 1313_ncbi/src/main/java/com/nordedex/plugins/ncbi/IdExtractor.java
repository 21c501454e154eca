/*
 * extractIdWithPrefixes tries each prefix in turn, takes the text between it and the next pipe,
 * and can pass the result through stripVersion to drop a trailing version.
 */
package com.nordedex.plugins.ncbi;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Extracts the id that follows a known database prefix (such as "gb|") in a pipe separated sequence header.
 */
public class IdExtractor {

    /**
     * Tried in this order and the first match wins, so a header holding both gb| and gi| yields
     * the gb| id.
     */
    public static List<String> PREFIXES = Arrays.asList(
            "ref|",
            "gb|",
            "gi|",
            "sp|",
            "emb|",
            "pir|",
            "pdb|",
            "dbj|",
            "lcl|",
            "bbs|",
            "bbm|",
            "gim|",
            "nat|",
            "gpp|",
            "tr|",
            "tpd|",
            "tpe|",
            "tpg|",
            "prf|"
    );

    @Nullable
    public static String extractId(String header, boolean stripVersion) {
        return extractIdWithPrefixes(header, PREFIXES, stripVersion);
    }

    @Nullable
    public static String extractIdWithPrefixes(String header, List<String> prefixes, boolean stripVersion) {
        if(header == null) return null;
        for (String prefix : prefixes) {
            // A missing prefix makes indexOf return -1, so start equals prefix.length() - 1, which
            // the test below treats as a miss; only the first occurrence counts, and ids shorter
            // than two characters are passed over.
            int start = header.indexOf(prefix) + prefix.length();
            int nextPipe = header.indexOf("|", start);
            if (start != (-1 + prefix.length()) && nextPipe != -1 && nextPipe - start > 1) {
                String id = header.substring(start, nextPipe);
                return stripVersion ? stripVersion(id) : id;
            }
        }
        return null;
    }

    /**
     * Null or empty gives null; an id starting with a letter and ending with a digit, and not
     * starting with urn, loses everything from its first dot, so AF156830.1 becomes AF156830.
     */
    public static String stripVersion(String id) {
        if(id == null || id.isEmpty()) return null;

        char first = id.charAt(0);
        first = Character.toUpperCase(first);
        char last = id.charAt(id.length() - 1);
        last = Character.toUpperCase(last);
        if (first >= 'A' && first <= 'Z' && Character.isDigit(last) && !id.toLowerCase().startsWith("urn")) { // like "AF156830.1"
            String[] temp = id.split("\\."); // get rid of the version
            return temp[0];
        }
        return id;
    }
}
