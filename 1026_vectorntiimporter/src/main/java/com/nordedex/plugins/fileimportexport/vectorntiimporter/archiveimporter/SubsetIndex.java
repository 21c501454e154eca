/*
 * Holds a map from names to collections of subset names, looked up by getSubsetNames. The file
 * constructor reads it as text through SubsetIndexParser, and any exception while reading leaves
 * an empty, unmodifiable map. The no-argument constructor starts with an empty mutable map that
 * subclasses fill. Lookups of absent keys give an empty list instead of null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class SubsetIndex {
    protected Map<String, Collection<String>> subsetsByName;

    SubsetIndex(File subDatabaseDirectory) {
        LineReader reader = null;
        try {
            reader = new LineReader(new FileReader(subDatabaseDirectory));
            subsetsByName = new SubsetIndexParser(reader).readSubsetIndex();
        } catch (Exception e) {
            subsetsByName = Collections.emptyMap();
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    protected SubsetIndex() {
        subsetsByName = new LinkedHashMap<>();
    }

    /**
     * Returns the stored collection itself, not a copy.
     */
    Collection<String> getSubsetNames(String sequenceName) {
        Collection<String> subsets = subsetsByName.get(sequenceName);
        if(subsets == null) {
            return Collections.emptyList();
        } else {
            return subsets;
        }
    }
}
