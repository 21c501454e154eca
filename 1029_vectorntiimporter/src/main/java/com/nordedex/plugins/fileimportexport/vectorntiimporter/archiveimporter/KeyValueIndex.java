/*
 * Loads a key to value-list table from a text file with ArchiveIndexReader and answers which key
 * holds a given value; if opening or parsing fails for any reason, the table is empty and every
 * lookup returns null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.TextReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class KeyValueIndex {
    private Map<String, List<String>> valuesByKey;

    KeyValueIndex(File indexFile) {
        TextReader reader = null;
        try {
            reader = new TextReader(new FileReader(indexFile));

            ArchiveIndexReader parser = new ArchiveIndexReader(reader);
            valuesByKey = parser.getEntries();
        } catch (Exception e) {
            // An empty table replaces any read or parse failure, so callers never see an exception
            // from a missing or bad file.
            valuesByKey = Collections.emptyMap();
        } finally {
            // Runs on both the success and the failure path.
            GeneralUtilities.attemptClose(reader);
        }
    }

    String findKeyForValue(String value) {
        // A linear scan that returns the first key whose list contains the value; if a value is
        // listed under several keys, which key wins depends on the iteration order of the map the
        // parser returned.
        for (Map.Entry<String, List<String>> entry : valuesByKey.entrySet()) {
            if (entry.getValue().contains(value)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
