/*
 * Decides per SAM record whether its reads go on to be assigned to references. Either every record
 * is accepted, or the record's reference name is tested against a set of names. A single name may
 * instead mean all references, or only the records whose reference name equals the unmapped
 * marker.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.samtools.SAMRecord;

/**
 * A ReadFilter filters reads before they are assigned to references.
 *
* @noinspection NullableProblems*/
public interface ReadFilter {
    boolean accept(SAMRecord record);

    /**
     * A filter that accepts all reads
     */
    class AnyReadFilter implements ReadFilter {
        public boolean accept(SAMRecord record) {
            return true;
        }
    }

    /**
     * A filter that accepts a reference name from a given set or list
     */
    class ReferenceNameFilter implements ReadFilter {
        private final Set<String> referenceNames;
        /**
         * Set only by the single-name constructor; with the collection constructor it keeps its
         * default of false.
         */
        boolean unmappedOnly;
        boolean allReferences;

        ReferenceNameFilter(String referenceName) {
            // The literal name ALL_REFERENCES turns off the name test, so accept returns true for
            // every record.
            this.allReferences = "ALL_REFERENCES".equals(referenceName);
            this.unmappedOnly = SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(referenceName);
            this.referenceNames = Collections.singleton(referenceName);
        }

        ReferenceNameFilter(Collection<String> referenceNames) {
            allReferences = false;
            this.referenceNames = new HashSet<String>(referenceNames);
        }

        public boolean accept(SAMRecord record) {
            String recordReference = record.getReferenceName();
            // The flags are tested before the set: allReferences wins over unmappedOnly, and only
            // with neither set is the name looked up in referenceNames.
            if (allReferences) {
                return true;
            } else if (unmappedOnly) {
                return SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(recordReference);
            } else {
                return referenceNames.contains(recordReference);
            }
        }
    }
}
