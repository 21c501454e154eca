/*
 * Reads tagged records of a subset index and builds a multimap from subset names to object names.
 * The base reader calls handleTag for each tag: tag 200 sets the current object name, tag 201 adds
 * pipe-separated subset names to a pending list, and tag 50 ends a record by pairing each pending
 * subset name with the current name and resetting both. readSubsetIndex drives the reading and
 * then copies the result.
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

public class SubsetIndexParser extends BaseRecordReader {

    // multimap of subset names by object names
    private final Multimap<String, String> objectNamesBySubset = ArrayListMultimap.create();


    // current state
    private String currentObjectName = null;

    /**
     * Replaced with a fresh list at each record end, so names never carry over into the next
     * record.
     */
    private List<String> pendingSubsetNames = new ArrayList<String>();


    private static final int OBJECT_NAME_TAG = 200;
    private static final int SUBSETS_TAG = 201;
    private static final int RECORD_END_TAG = 50;

    SubsetIndexParser(BufferedReader reader) throws IOException {
        super(reader);
        // The first line is skipped before any records are read.
        reader.readLine();
    }

    @Override
    protected void handleTag(int tag, final String value) {
        if(tag == OBJECT_NAME_TAG) {
            currentObjectName = value;
        }
        else if (tag == SUBSETS_TAG) {
            // Split on a literal pipe, e.g. "A|B" gives A and B; trailing empty pieces are dropped
            // by split.
            pendingSubsetNames.addAll(Arrays.asList(value.split("\\|")));
        }
        else if(tag == RECORD_END_TAG) {
            // A record without tag 200 pairs its subsets with a null object name.
            for(String subsetName : pendingSubsetNames) {
                objectNamesBySubset.put(subsetName, currentObjectName);
            }
            currentObjectName = null;
            pendingSubsetNames = new ArrayList<String>();
        }
    }

    Map<String, Collection<String>> readSubsetIndex() throws DocumentImportException, IOException {
        readRecords(0xbd);
        // Copies the live asMap view into a HashMap, giving the caller a separate map.
        return new HashMap<String, Collection<String>>(objectNamesBySubset.asMap());
    }
}
