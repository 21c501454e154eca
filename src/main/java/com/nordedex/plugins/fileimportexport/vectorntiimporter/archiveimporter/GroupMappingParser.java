/*
 * Builds a multimap from each entry in a record's group list to that record's enzyme name, across
 * all records read until tag 0xBD. The name and groups are buffered per record and committed on
 * TAG_RECORD_END, then reset for the next record. readGroupMap drives the reading and returns a
 * HashMap copy of the multimap's map view.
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
* Parses enzyme group records to work out which enzyme is part of which
* user group
*/
public class GroupMappingParser extends VectorNtiRecordParser {

    private final Multimap<String, String> groupMultimap = ArrayListMultimap.create();

    private String currentEnzymeName = null;
    /**
     * Collects groups from every group-list tag in the current record until the record ends.
     */
    private List<String> pendingGroups = new ArrayList<String>();

    private static final int TAG_ENZYME_NAME = 0x00C8;
    private static final int TAG_GROUP_LIST = 0x00C9;
    private static final int TAG_RECORD_END = 0x32;

    GroupMappingParser(BufferedReader reader) throws IOException {
        super(reader);
        // Consumes one line before any tag reading begins.
        reader.readLine(); //discard the first line
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        if (tag == TAG_ENZYME_NAME) {
            currentEnzymeName = value;
        } else if (tag == TAG_GROUP_LIST) {
            // "A|B" adds A and B, each later mapped to the current enzyme name.
            String[] split = value.split("\\|");//split out the multiple groups
            pendingGroups.addAll(Arrays.asList(split));
        } else if (tag == TAG_RECORD_END) {
            for (String pendingGroup : pendingGroups) {
                // With no name tag in the record, null is stored as the value; ArrayListMultimap
                // accepts null values.
                groupMultimap.put(pendingGroup, currentEnzymeName);
            }
            currentEnzymeName = null;
            pendingGroups = new ArrayList<String>();
        }
    }

    Map<String,Collection<String>> readGroupMap() throws DocumentImportException, IOException {
        readUntilTag(0xBD);

        // The outer map is a fresh HashMap, so callers can change its keys without touching the
        // multimap.
        return new HashMap<String, Collection<String>>(groupMultimap.asMap());
    }
}
