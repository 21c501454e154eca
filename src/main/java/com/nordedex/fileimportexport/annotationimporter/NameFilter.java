package com.nordedex.fileimportexport.annotationimporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Passes only the wanted names and remembers which of them were seen; after {@link #finish()} the
 * wanted names never seen are available from {@link #getMissingNames()}.
 */
public class NameFilter {
    private final Set<String> wanted;
    private final Set<String> found = new LinkedHashSet<String>();
    private List<String> missing = null;

    public NameFilter(Collection<String> names) {
        wanted = new LinkedHashSet<String>(names);
    }

    /** Returns true when the name is wanted, and records it as found. */
    public boolean accept(String name) {
        if (!wanted.contains(name)) {
            return false;
        }
        found.add(name);
        return true;
    }

    /** Ends the filtering: works out the wanted names that were never accepted. */
    public void finish() {
        missing = new ArrayList<String>();
        for (String name : wanted) {
            if (!found.contains(name)) {
                missing.add(name);
            }
        }
    }

    /** The wanted names not seen, in the order given; empty before {@link #finish()}. */
    public List<String> getMissingNames() {
        return missing == null ? new ArrayList<String>() : missing;
    }
}
