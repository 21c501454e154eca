/*
 * Builds two barcode lookups, by name and by upper-cased sequence, when the object is created. It
 * reads every text resource named in MID_FILES, stored next to this class. Each line gives a name,
 * whitespace, then a sequence. Any text after the sequence is dropped.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MidSetLibrary {
    /**
     * A later line with the same name or sequence replaces the earlier barcode in that map.
     */
    private Map<String, Barcode> byName = new HashMap<String, Barcode>();
    private Map<String, Barcode> bySequence = new HashMap<String, Barcode>();
    public static List<String> MID_FILES = Arrays.asList("454 Standard and Titanium MIDs", "454 Rapid MIDs");

    public MidSetLibrary() {
        for (String file : MID_FILES) {
            loadFile(file);
        }
    }

    private void loadFile(String midFileName) {
        String resourceName = midFileName + ".txt";
        InputStream inputStream = getClass().getResourceAsStream(resourceName);
        try {
            String text = StringUtilities.getTextFromInputStream(inputStream, true);
            List<String> lines = StringUtilities.splitIntoLines(text);
            for (String line : lines) {
                // The check runs before trimming, so an indented "#" line is not skipped.
                if (line.startsWith("#")) {
                    continue;
                }
                line = line.trim();
                int numWhitespace = BarcodeSetValue.indexOfWhitespace(line);
                // A positive position means a name of at least one character was found before the
                // separator. Other lines are ignored.
                if (numWhitespace > 0) {
                    String name = line.substring(0, numWhitespace);
                    // For "M1 acgt note", name is "M1" and sequence becomes "ACGT" once the
                    // trailing text is cut off below.
                    String sequence = line.substring(numWhitespace + 1).toUpperCase();
                    numWhitespace = BarcodeSetValue.indexOfWhitespace(sequence);
                    if (numWhitespace > 0) {
                        sequence = sequence.substring(0, numWhitespace);
                    }
                    Barcode barcode = new Barcode(name, sequence, "");
                    byName.put(name, barcode);
                    bySequence.put(sequence, barcode);
                }
            }
        } catch (IOException e) {
            ErrorUtilities.a("Failed to load " + resourceName, e);
        }
    }

    public Barcode findByName(String name) {
        return byName.get(name);
    }

    public Barcode findBySequence(String sequence) {
        // Sequences are stored upper-cased, so upper-casing the query makes lookups
        // case-insensitive.
        return bySequence.get(sequence.toUpperCase());
    }
}
