/*
 * Builds unmapped SAM records from the nucleotide sequences of a sequence list, which may be
 * paired or unpaired. Mates are looked up by PairedReads index in that list, no index is skipped,
 * and reads are never trimmed or excluded.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

/**
 * SAMRecordBuilder that works with a SequenceListDocument. Records may be paired or unpaired.
 */
class ListSamRecordBuilder extends AbstractSamRecordBuilder {
    private final SequenceListDocument sequenceList;

    ListSamRecordBuilder(PairedReads pairedReads, SequenceListDocument sequenceList, Map<Integer, PairStats> insertProfiles, SAMFileHeader header) {
        // A skipIndex of -1 starts the counter at 0 and never skips an index.
        super(pairedReads, header, insertProfiles, -1);
        this.sequenceList = sequenceList;
    }


    @Override
    protected SequenceDocument getDocument(int index) {
        return sequenceList.getNucleotideSequences().get(index);
    }

    @Override
    protected void setUnmappedFlags(SAMRecord record, boolean unpaired) {
        record.setReadUnmappedFlag(true);
        record.setMateUnmappedFlag(!unpaired);
    }

    @Override
    protected void applyTrimInfo(SAMRecord record, SequenceData sequenceData, SequenceDocument document) {
        //do nothing
    }

    @Override
    protected SequenceData getSequenceData(SequenceDocument document) {
        return new SequenceData(document);
    }

    @Override
    protected boolean isExcluded(SequenceDocument document) {
        return false;
    }
}
