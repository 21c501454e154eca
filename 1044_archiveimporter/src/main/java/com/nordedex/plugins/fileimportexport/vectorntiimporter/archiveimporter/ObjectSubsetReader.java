/*
 * Parses a tagged-line subsets file into a map from each subset name to the object names that
 * belong to it. Tag 200 sets the current object name, tag 201 queues pipe-separated subset names,
 * and tag 50 ends the record. At the end tag the name is filed under every queued subset and the
 * state is reset for the next record. buildMap runs the parse and copies the multimap's view into
 * a plain HashMap.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser to read VNTI subsets file
 *
 */
public class ObjectSubsetReader extends TaggedLineParser {

    private final Multimap<String, String> nameToSubsets = ArrayListMultimap.create();
    private String currentName = null;
    private List<String> pendingSubsets = new ArrayList<String>();

    private static final int TAG_NAME = 200;
    private static final int TAG_SUBSET_LIST = 201;
    private static final int TAG_END = 50;

    ObjectSubsetReader(BufferedReader reader) throws IOException {
        super(reader);
        // Skips the first line before tagged parsing starts.
        reader.readLine();
    }

    @Override
    protected void handleTag(int tag, String value) {

        if (tag == TAG_NAME) {
            currentName = value;
        } else if(tag == TAG_SUBSET_LIST) {
            // Subset lists accumulate across several 201 lines until the end tag. For example,
            // "A|B" followed by "C" queues A, B and C.
            pendingSubsets.addAll(Arrays.asList(value.split("\\|")));
        } else if (tag == TAG_END) {
            for(String subset : pendingSubsets) {
                nameToSubsets.put(subset, currentName);
            }
            currentName = null;
            pendingSubsets = new ArrayList<String>();
        }
    }

    Map<String, Collection<String>> buildMap() throws DocumentImportException, IOException {
        parse(189);
        return new HashMap<String, Collection<String>>(nameToSubsets.asMap());
    }
}
