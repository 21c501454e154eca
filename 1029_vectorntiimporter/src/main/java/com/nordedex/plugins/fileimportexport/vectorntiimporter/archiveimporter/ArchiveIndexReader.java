/*
 * Builds a map from keys to value lists out of tagged records: a key record sets the current key,
 * value records add pipe-separated values, and an end record stores the pair and starts a new
 * list. getEntries calls readRecord, then returns a copy whose keys are passed through
 * FileUtilities.getLegalFileName.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveIndexReader extends ArchiveRecordReader {
    /**
     * Filled only when an END_TAG record arrives; a repeated key replaces its earlier list.
     */
    private final Map<String, List<String>> entriesByName = new HashMap<String, List<String>>();
    private String currentKey = null;
    /**
     * Gathers values over several VALUES_TAG records; it is replaced rather than cleared, so
     * stored lists stay intact.
     */
    private List<String> currentValues = new ArrayList<String>();

    private static final int KEY_TAG = 0xc8;
    private static final int VALUES_TAG = 0xc9;
    private static final int END_TAG = 0x32;

    ArchiveIndexReader(BufferedReader reader) throws IOException {
        super(reader);
        // skip the first line
        reader.readLine();
    }

    @Override
    protected void handleRecord(int recordType, String value) throws DocumentImportException, IOException {
        if(recordType == KEY_TAG) {
            currentKey = value;
        } else if(recordType == VALUES_TAG) {
            // Splits on a literal pipe, so "a|b|c" gives a, b, c; String.split drops trailing
            // empty strings.
            currentValues.addAll(Arrays.asList(value.split("\\|")));
        } else if(recordType == END_TAG) {
            entriesByName.put(currentKey, currentValues);
            currentKey = null;
            currentValues = new ArrayList<String>();
        }
    }

    Map<String, List<String>> getEntries() throws DocumentImportException, IOException {
        readRecord(189);
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for(Map.Entry<String, List<String>> entry : entriesByName.entrySet()) {
            // Two raw keys that give the same legal name collide, and one list overwrites the
            // other.
            map.put(FileUtilities.getLegalFileName(entry.getKey(), "_"), entry.getValue());
        }
        return map;
    }
}
