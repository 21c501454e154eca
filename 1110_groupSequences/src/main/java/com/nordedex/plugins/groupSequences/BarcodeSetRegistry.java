/*
 * Loads barcode name and sequence pairs from text resources stored beside this class, and indexes
 * them by name and by sequence. The constructor reads each resource in resourceNames in list
 * order. Sequence lookups ignore case because both stored and queried sequences are upper-cased.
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

public class BarcodeSetRegistry {
    private Map<String, Barcode> byName = new HashMap<String, Barcode>();
    private Map<String, Barcode> bySequence = new HashMap<String, Barcode>();

    public BarcodeSetRegistry() {
        for(String name : resourceNames) {
            loadResource(name);
        }
    }

    private void loadResource(String resourceName) {
        String fileName = resourceName + ".txt";
        InputStream resourceStream = getClass().getResourceAsStream(fileName);
        try {
            String textFromInputStream = StringUtilities.getTextFromInputStream(resourceStream, true);
            List<String> lines = StringUtilities.splitIntoLines(textFromInputStream);
            for(String line : lines) {
                // The '#' check runs before trimming, so only lines whose first character is '#'
                // are skipped.
                if(!line.startsWith("#")) {
                    line = line.trim();
                    int cloaking = BarcodeSetValue.findSeparatorIndex(line);
                    // A result above zero is required, so lines with no separator, or with one at
                    // the start (an empty name), are dropped.
                    if(cloaking > 0) {
                        String name = line.substring(0, cloaking);
                        String sequence = line.substring(cloaking + 1).toUpperCase();
                        // Anything after a second separator, such as a trailing note, is cut from
                        // the sequence.
                        cloaking = BarcodeSetValue.findSeparatorIndex(sequence);
                        if(cloaking > 0) {
                            sequence = sequence.substring(0, cloaking);
                        }
                        Barcode barcode = new Barcode(name, sequence, "");
                        // A later line with the same name or sequence replaces the earlier entry,
                        // including across resources.
                        byName.put(name, barcode);
                        bySequence.put(sequence, barcode);
                    }
                }
            }
        } catch(IOException e) {
            ErrorUtilities.a("Failed to load " + fileName, e);
        }
    }

    public Barcode findByName(String name) {
        return byName.get(name);
    }

    public Barcode findBySequence(String sequence) {
        return bySequence.get(sequence.toUpperCase());
    }

    public static List<String> resourceNames = Arrays.asList("454 Standard and Titanium MIDs", "454 Rapid MIDs");
}
