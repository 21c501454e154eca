/*
 * Converts one export item at a time into SAM records and hands them to the shared SAM writer. The
 * document type picks the record builder: a reference-alignment builder for alignments, and an
 * unaligned builder for sequence lists and single sequences. SamRecordSource then walks the
 * sequences through that builder. recordIndex persists between calls and counts alignment
 * documents written so far. It serves as each record's reference index, so alignments must be
 * written in the same order their contigs were added to the header.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class DocumentExporter {

    private final BamExportOptions options;
    private final ConsensusReference.ConsensusSelection contigSelection;
    private final SAMFileWriter samWriter;
    private final SAMFileHeader header;
    private int recordIndex = 0;

    DocumentExporter(BamExportOptions options,
                     ConsensusReference.ConsensusSelection contigSelection, SAMFileWriter samWriter,
                     SAMFileHeader header) {
        this.options = options;
        this.contigSelection = contigSelection;
        this.samWriter = samWriter;
        this.header = header;
    }

    /**
     * Extract records from passed in Geneious document and write them to the sam file
     *
     * @param item  {@link DocumentExportItem} wraps a single Geneious document
     * @param pairGroupTrackerMap  groups pairs together by insert size
     * @param cancellationChecker used to cancel the export from the ui
     * @throws IOException if the document cannot be read or converted, or the export is cancelled
     */
    void writeDocument(DocumentExportItem item, Map<Integer, PairGroupTracker> pairGroupTrackerMap, CancellationChecker cancellationChecker)
            throws IOException {
        PluginDocument doc = item.getDocument().getDocumentOrThrow(IOException.class);
        SamRecordBuilder samRecordBuilder;
        final boolean isAlignment = DocumentType.isAlignment(doc);
        List<SequenceDocument> sequenceDocs;
        if (isAlignment)
        {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) doc;
            try {
                // Building this builder fetches or builds the alignment's contig, so consensus
                // failures surface here and are rewrapped as IOException with the original cause.
                samRecordBuilder = new ReferenceAlignmentRecordBuilder(options, contigSelection, alignmentDocument, pairGroupTrackerMap, header);
            } catch (DocumentOperationException e) {

                throw new IOException(e.getMessage(), e);
            }
            sequenceDocs = alignmentDocument.getSequences();
        } else {
            final boolean isSequenceList = DocumentType.isSequenceList(doc);
            if (isSequenceList) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) doc;
                // Pair information is passed only when the list is a PairedReads document;
                // otherwise the builder receives null.
                samRecordBuilder = new UnalignedRecordBuilder(doc instanceof PairedReads ? (PairedReads) doc : null, sequenceListDocument, pairGroupTrackerMap, header);
                sequenceDocs = sequenceListDocument.getNucleotideSequences();
            } else {
                assert DocumentType.isSequence(doc);

                // A lone sequence has neither pairing nor list, so it becomes a one-element list
                // with null for both.
                samRecordBuilder = new UnalignedRecordBuilder(null, null, pairGroupTrackerMap, header);
                sequenceDocs = Collections.singletonList((SequenceDocument) doc);
            }
        }
        AlignmentNameProvider alignmentProvider = isAlignment ? new AlignmentNameProvider((SequenceAlignmentDocument) doc) : null;
        SamRecordSource recordSource = null;
        try {
            recordSource = SamRecordSource.createIterator(options, contigSelection, samRecordBuilder, alignmentProvider,
                    sequenceDocs, cancellationChecker, header);

            // Each record's header is replaced with the writer's own header before the record is
            // written.
            SAMFileHeader readerHeader = samWriter.getFileHeader();
            while (recordSource.hasNext()) {
                SAMRecord record = recordSource.next();
                // Null records from the source are skipped but are still followed by the
                // cancellation check.
                if (record != null) {
                    record.setHeader(readerHeader);
                    //set the reference index manually, this ensures the index correctly identifies the index of the reference
                    //in the reference list
                    record.setReferenceIndex(isAlignment ? recordIndex : -1);
                    samWriter.addAlignment(record);
                }
                // Cancellation is checked after every record, so a long document stops within one
                // record of being cancelled.
                if (cancellationChecker.isCancelled())
                    throw new IOException("Cancelled");
            }
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException raised while producing or writing records becomes
            // IOException, keeping the original as its cause, to fit this method's signature.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            // The source is closed on every exit, including cancellation and conversion errors.
            if (recordSource != null) {
                recordSource.close();
            }
        }
        // The counter moves only after an alignment completes without error; unaligned documents
        // never move it.
        if (isAlignment) {
            ++recordIndex;
        }
    }
}
