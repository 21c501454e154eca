/*
 * Builds a map in which each key-200 value points to the key-201 values gathered after it, each
 * split on '|'. The pair is committed when key 50 arrives. For example, 200="A", 201="x|y",
 * 201="z", 50 yields A → [x, y, z]. Parsing stops at key 189.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads records from fields 200,201 and 50.
 *
 */
public class RecordMapReader extends KeyValueParser {
    private final Map<String, List<String>> valuesByKey = new HashMap<String, List<String>>();

    private String currentKey = null;
    private List<String> currentValues = new ArrayList<String>();

    RecordMapReader(BufferedReader in) throws IOException {
        super(in);
        // One line is discarded before any entry is parsed.
        in.readLine();
    }

    @Override
    protected void handleEntry(int key, String value) throws DocumentImportException, IOException {
        if (key == 200) {
            currentKey = value;
        } else if(key == 201) {
            currentValues.addAll(Arrays.asList(value.split("\\|")));
        } else {
            if(key == 50) {
                // A fresh list is started after each commit, so stored lists are never shared. A
                // repeated key-200 value replaces its earlier list, and a 50 with no preceding 200
                // stores the values under null.
                valuesByKey.put(currentKey, currentValues);
                currentKey = null;
                currentValues = new ArrayList<String>();
            }
        }

    }

    Map<String, List<String>> readValues() throws DocumentImportException, IOException {
        readUntil(189);
        return valuesByKey;
    }
}
