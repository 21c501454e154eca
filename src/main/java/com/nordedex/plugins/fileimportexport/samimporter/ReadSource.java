package com.nordedex.plugins.fileimportexport.samimporter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Says which mapped reads are wanted, by the name of the reference they map to.
 */
class ReadSource {
    /** Accepts the mapped reads of every reference. */
    static final ReadSource DEFAULT = new ReadSource(null);

    private final Set<String> referenceNames;

    /**
     * @param referenceNames the references whose reads are wanted, or null for all
     */
    ReadSource(Collection<String> referenceNames) {
        this.referenceNames = referenceNames == null ? null : new HashSet<String>(referenceNames);
    }

    boolean accepts(String referenceName) {
        return referenceNames == null || referenceNames.contains(referenceName);
    }
}
