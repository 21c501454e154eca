/*
 * Record predicate that SamRecordProcessor checks before each record; records it rejects are
 * skipped without processing.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import net.sf.samtools.SAMRecord;

public interface RecordFilter {

    boolean accept(SAMRecord record);

    public class ReferenceFilter implements RecordFilter {
        private final String referenceName;

        ReferenceFilter(String referenceName) {
            this.referenceName = referenceName;
        }

        @Override
        public boolean accept(SAMRecord record) {
            String recordReference = record.getReferenceName();
            // "ALL_REFERENCES" accepts everything, and a null name accepts only unmapped records.
            // Any other name needs an exact match, so "*" matches the unmapped records.
            if("ALL_REFERENCES".equals(referenceName)) {
                return true;
            }
            if(referenceName == null) {
                return SamRecordProcessor.UNKNOWN_REFERENCE.equals(recordReference);
            }
            return recordReference.equals(referenceName);
        }
    }

    class AcceptAllFilter implements RecordFilter {
        @Override
        public boolean accept(SAMRecord record) {
            return true;
        }
    }
}
