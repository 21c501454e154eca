/*
 * Decides record by record which SAM or BAM records are imported. ReferenceFilter matches on the
 * record's reference name, and AcceptAllFilter lets every record through.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.samtools.SAMRecord;

/**
 * Allows the records of a SAM or BAM file to be filtered.
 */
public interface ImportOptions {
    boolean accepts(SAMRecord record);

    /**
     * A filter that accepts only records on the references that this filter was constructed with.
     */
    static class ReferenceFilter implements ImportOptions {
        private final Set<String> references;
        boolean allReferences;
        boolean unmappedOnly;

        static final String ALL_REFERENCES_MARKER = "ALL_REFERENCES";

        /**
         * The marker ALL_REFERENCES makes this filter accept every record, and UNKNOWN_REFERENCE
         * makes it accept only records whose reference name is that value; any other name is
         * matched exactly.
         */
        ReferenceFilter(String reference) {
            allReferences = ALL_REFERENCES_MARKER.equals(reference);
            unmappedOnly = ReadImporter.UNKNOWN_REFERENCE.equals(reference);
            this.references = Collections.singleton(reference);
        }

        /**
         * Matches any of the given names; when unmapped is true, records with the unknown
         * reference name are accepted as well.
         */
        ReferenceFilter(Collection<String> references, boolean unmapped) {
            allReferences = false;
            unmappedOnly = false;
            this.references = new HashSet<String>(references);
            if (unmapped) {
                this.references.add(ReadImporter.UNKNOWN_REFERENCE);
            }
        }

        @Override
        public boolean accepts(SAMRecord record) {
            String ref = record.getReferenceName();
            // The two flags take priority over the name set, and allReferences takes priority over
            // unmappedOnly.
            if (allReferences) {
                return true;
            } else if (unmappedOnly) {
                return ReadImporter.UNKNOWN_REFERENCE.equals(ref);
            }
            return references.contains(ref);
        }
    }

    static class AcceptAllFilter implements ImportOptions {
        @Override
        public boolean accepts(SAMRecord record) {
            return true;
        }
    }
}
