/*
 * Builds SAM records for reads with no alignment: each record is flagged unmapped, and its mate is
 * marked unmapped only when a mate exists. Nothing is excluded from the list, every read gets a
 * plain view with no offset or gap mask, and no read is skipped.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.util.Map;

class UnalignedRecordBuilder extends SamRecordBuilder {
    private final SequenceListDocument documents;

    UnalignedRecordBuilder(PairedReads reads, SequenceListDocument documents, Map<Integer, PairGroupTracker> orientations, SAMFileHeader header) {
        super(reads, header, orientations, -1);
        this.documents = documents;
    }

    @Override
    protected SequenceDocument getDocument(int i) {
        // Mate indices from PairedReads index into the list's nucleotide sequences.
        return documents.getNucleotideSequences().get(i);
    }

    @Override
    protected void setUnmappedFlags(SAMRecord record, boolean noMate) {
        record.setReadUnmappedFlag(true);
        record.setMateUnmappedFlag(!noMate);

    }

    /**
     * Nothing to place, because these reads carry no reference position.
     */
    @Override
    protected void populateRecord(SAMRecord record, SequenceView sequenceView, SequenceDocument mate) {

    }

    @Override
    protected SequenceView getSequenceView(SequenceDocument document) {
        return new SequenceView(document);
    }

    @Override
    protected boolean shouldSkip(SequenceDocument document) {
        return false;
    }
}
