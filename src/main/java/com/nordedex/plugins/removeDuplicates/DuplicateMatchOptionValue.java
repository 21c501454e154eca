/*
 * Base for the Find choices, where each subclass maps itself to a DuplicateMatcher through
 * createMatcher. The three static instances are the only values offered. getAllValues lists them
 * in display order, so index 0, identicalResidues, becomes the default in FindDuplicatesOptions.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

abstract class DuplicateMatchOptionValue extends Options.OptionValue {
    public DuplicateMatchOptionValue(String name, String label) {
        super(name, label);
    }

    abstract DuplicateMatcher createMatcher();

    static List<DuplicateMatchOptionValue> getAllValues() {
        return Arrays.asList(identicalResidues, sameDatabaseId, sameName);
    }

    final static DuplicateMatchOptionValue identicalResidues = new DuplicateMatchOptionValue$1("identicalResidues", "Sequences with identical residues");

    /**
     * FindDuplicatesOptions compares against this instance by identity, so it must stay a single
     * shared object.
     */
    final static DuplicateMatchOptionValue sameDatabaseId = new DuplicateMatchOptionValue$2("sameDatabaseId", "Documents with the same database ID (eg. Accession)");

    final static DuplicateMatchOptionValue sameName = new DuplicateMatchOptionValue$3("sameName", "Documents with the same name");
}
