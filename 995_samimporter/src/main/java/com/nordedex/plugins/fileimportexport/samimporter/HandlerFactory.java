/*
 * Builds the record handlers and sectioning writers used to import a SAM file. Every handler gets
 * the same read-group map, sequence builder, name setting and progress. Handlers differ only in
 * the listener they feed and in the record filter that decides which lines reach it. They also
 * differ in the paired flag, which is later passed to the listener's startReferences as
 * anyIndirect.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

class HandlerFactory {
    private Map<String, ReadGroupInfo> refSequences;
    private ImmutableSequence.Builder builder;
    private boolean keepNames;
    private ImportProgress options;

    HandlerFactory(Map<String, ReadGroupInfo> refSequences, ImmutableSequence.Builder builder, boolean keepNames,
                   ImportProgress options) {
        this.refSequences = refSequences;
        this.builder = builder;
        this.keepNames = keepNames;
        this.options = options;
    }

    /**
     * Every record passes; the caller chooses b, which becomes the handler's paired flag.
     */
    SequenceRecordHandler createUnfiltered(AlignmentListener sink, boolean b) {
        return new SequenceRecordHandler(refSequences, sink, builder, keepNames,
                new SamRecordParser.RecordFilter() {
            @Override
            boolean accept(SamRecord record) {
                return true;
            }
        }, options, b
        );
    }

    /**
     * Keeps only records for reference s; with s null it keeps records without a reference name
     * and sets paired, so listeners such as ReferenceSink also get an importer under the null key.
     */
    SequenceRecordHandler createForReference(String s, AlignmentListener sink) {
        return new SequenceRecordHandler(refSequences, sink, builder, keepNames,
                new ReferenceNameFilter(s), options, s == null);
    }

    SectionedSamWriter createSectioner(String name, int[] starts, int contigLength) throws DocumentImportException {
        return SectionedSamWriter.create(new ReferenceNameFilter(name), starts, contigLength, options);
    }

    /**
     * Matches a record's reference name against one fixed name; a null name matches only records
     * whose reference field was "*", which SamRecord stores as null.
     */
    static class ReferenceNameFilter extends SamRecordParser.RecordFilter {
        private final String referenceName;

        ReferenceNameFilter(String referenceName) {
            this.referenceName = referenceName;
        }

        @Override
        boolean accept(SamRecord record) {
            String rname = record.rname;
            if ("ALL_REFERENCES".equals(referenceName)) {
                return true;
            }
            // Checked after the ALL_REFERENCES test, so that name still accepts records with no
            // reference.
            if (rname == null) {
                return referenceName == null;
            }
            return rname.equals(referenceName);
        }
    }
}
