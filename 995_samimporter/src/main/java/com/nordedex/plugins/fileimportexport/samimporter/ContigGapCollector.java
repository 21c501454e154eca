/*
 * Makes one pass over SAM records to work out where gaps must be inserted into each reference,
 * without building any sequences. For each record that has a CIGAR, the CIGAR's gaps are converted
 * to reference coordinates and added to a builder for that reference name. Each gap also carries
 * how many earlier records hit the same reference. getBuilders hands the filled map on.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a map of contig builders to track the gaps that need to be inserted.  It does not actually create the
 * sequences.
 */
public class ContigGapCollector extends SamRecordParser {
    private final Map<String, ContigWithReferenceSequenceBuilder> buildersByName = new HashMap<String, ContigWithReferenceSequenceBuilder>();
    /**
     * Counts the records seen so far for each reference name. The count is updated after a
     * record's gaps are added, so those gaps carry the number of reads that came before it.
     */
    private Map<String, Integer> countsByName = new HashMap<String, Integer>();

    ContigGapCollector(RecordFilter filter, ImportProgress progress) {
        super(filter, progress);
    }

    @Override
    void process(SamRecord record) throws DocumentImportException {
        if (record.cigar == null) {
            return;
        }

        Cigar cigar = new Cigar(record.cigar);
        ContigGaps gaps = cigar.toContigGaps();
        ContigWithReferenceSequenceBuilder builder = buildersByName.get(record.rname);
        if (builder == null) {
            builder = new ContigWithReferenceSequenceBuilder();
            buildersByName.put(record.rname, builder);
        }

        for (int i = 0; i < gaps.getNumberOfGaps(); i++) {
            // Zero-based reference coordinate. For example, POS 100, a leading soft clip of 5 and
            // gap position 10 give 99 - 5 + 10 = 104.
            int start = record.pos - 1 - cigar.getLeadingSoftClip() + gaps.getGapPosition(i);
            int gapLength = gaps.getGapSize(i);
            Integer readCount = countsByName.get(record.rname);
            if (readCount == null) {
                readCount = 0;
            }

            builder.addReferenceSequenceGap(start, gapLength, readCount);
        }

        Integer readCount = countsByName.get(record.rname);
        countsByName.put(record.rname, readCount == null ? 1 : readCount + 1);
    }

    Map<String, ContigWithReferenceSequenceBuilder> getBuilders() {
        return buildersByName;
    }
}
