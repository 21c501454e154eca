/*
 * Maps each key string to a collection of strings, either parsed from a subsets file by
 * ObjectSubsetReader or left empty for a subclass to fill. A lookup of an unknown key gives an
 * empty list rather than null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.ImportFileReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides a mapping of a name to a grouping. Eg: stores which document belongs to which subset
 * <p>
 *
 */
class NameGroupMap {
    protected Map<String, Collection<String>> groups;

    NameGroupMap(File groupFile) {
        ImportFileReader reader = null;
        try {
            reader = new ImportFileReader(new FileReader(groupFile));
            ObjectSubsetReader objectSubsetReader = new ObjectSubsetReader(reader);
            groups = objectSubsetReader.buildMap();
        } catch (Exception e) {
            groups = Collections.emptyMap();
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    protected NameGroupMap() {
        groups = new LinkedHashMap<String, Collection<String>>();
    }

    Collection<String> getGroup(String name) {
        Collection<String> groups = this.groups.get(name);
        return groups == null ? Collections.<String>emptyList() : groups;
    }
}
