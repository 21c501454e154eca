/*
 * Builds SAM records for the reads of a sequence list or a lone sequence, all written as unmapped.
 * Passing -1 as contigIndex makes RecordBuilder count reads from 0 with no row skipped. Reads keep
 * their raw characters with no trimming, and no CIGAR or position is set.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

class SequenceListRecordBuilder extends RecordBuilder {
    private final SequenceListDocument sequenceList;

    SequenceListRecordBuilder(PairedReads pairedReads, SequenceListDocument sequences, Map<Integer, ReadGroupStats> readGroups, SAMFileHeader header) {
        super(pairedReads, header, readGroups, -1);
        this.sequenceList = sequences;
    }

    @Override
    protected SequenceDocument getSequence(int index) {
        // This is only reached when pairedReads gives a mate index, so a builder made with a null
        // list is never asked for a sequence.
        return (SequenceDocument) sequenceList.getNucleotideSequences().get(index);
    }

    @Override
    protected void setMateFlags(SAMRecord record, boolean mateIsAbsent) {
        // Every read is unmapped, and a present mate is marked unmapped too, since it lies in the
        // same list.
        record.setReadUnmappedFlag(true);
        record.setMateUnmappedFlag(!mateIsAbsent);
    }

    @Override
    protected void fillRecord(SAMRecord record, AlignedSequence sequence, SequenceDocument matePair) {
    }

    @Override
    protected AlignedSequence toAlignedSequence(SequenceDocument read) {
        return new AlignedSequence(read);
    }
}
