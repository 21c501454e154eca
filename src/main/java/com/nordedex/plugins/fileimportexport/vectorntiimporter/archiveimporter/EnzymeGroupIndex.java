/*
 * Loads a map of names from a file with GroupMappingParser and answers lookups on it. The keys are
 * the group-list entries that parser stored, and the values are collections of enzyme names. Any
 * exception while opening or parsing leaves an empty map, so later lookups return empty lists
 * instead of failing.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * An index in the form of a multi-map of enzyme name to the names of groups that it is part of
 */
class EnzymeGroupIndex {

    private Map<String, Collection<String>> groupMap;

    EnzymeGroupIndex(File sourceFile) {
        com.nordedex.fileimportexport.e  reader = null;
        try {
            reader = new com.nordedex.fileimportexport.e(new FileReader(sourceFile));
            GroupMappingParser parser = new GroupMappingParser(reader);
            groupMap = parser.readGroupMap();
        } catch (Exception e) {
            groupMap = Collections.emptyMap();
        } finally {
            // Runs on every path, whether parsing succeeded or threw.
            GeneralUtilities.attemptClose(reader);
        }
    }

    Collection<String> getGroupMembers(String enzymeName) {
        Collection<String> names = groupMap.get(enzymeName);
        // A missing key gives a new empty list, so callers never receive null.
        if (names == null) {
            names = new ArrayList<String>();
        }
        return names;
    }

}
