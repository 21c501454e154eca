package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMRecord;

/**
 * Writes documents to a BAM file.  Each alignment is written against its own reference index; sequence lists
 * and single sequences are written as unmapped reads.  Public entry point
 * is {@link DocumentBamWriter#writeDocument}
 *
 */
class DocumentBamWriter {
    private final BamExportOptions options;
    private final SAMFileWriter writer;
    private final SAMFileHeader header;

    /**
     * Index of the reference this writer assigns to the next alignment's records; it advances only
     * after a whole alignment is written, so the Nth alignment passed in maps to reference N of
     * the header.
     */
    private int referenceIndex = 0;

    DocumentBamWriter(BamExportOptions options, SAMFileWriter writer, SAMFileHeader header) {
        this.options = options;
        this.writer = writer;
        this.header = header;
    }

    /**
     * Writes a sequence alignment, sequence list or single sequence to a BAM file.
     * <p/>
     * Written records store read quality and paired read information.
     * Headers are not written with this call.
     *
     * @param annotatedDoc A sequence alignment, sequence list or sequence, optionally with paired read information.
     * @param readGroups   Read group statistics keyed by expected mate distance (-1 for unpaired reads).
     * @param progress     Tracks the progress of writing reads.
     * @throws java.io.IOException This could be caused by a failed write
     */
    void writeDocument(AnnotatedPluginDocument annotatedDoc, Map<Integer, ReadGroupStats> readGroups, ProgressTracker progress)
            throws IOException {
        PluginDocument doc = annotatedDoc.getDocumentOrThrow(IOException.class);
        boolean isAlignment = DocumentType.isAlignment(doc);

        RecordBuilder builder;
        List sequences;
        if (isAlignment) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
            builder = new AlignmentRecordBuilder(options, alignment, readGroups, header);
            sequences = alignment.getSequences();
        } else if (DocumentType.isSequenceList(doc)) {
            PairedReads pairedReads = doc instanceof PairedReads ? (PairedReads) doc : null;
            SequenceListDocument list = (SequenceListDocument) doc;
            builder = new SequenceListRecordBuilder(pairedReads, list, readGroups, header);
            sequences = list.getNucleotideSequences();
        } else {
            assert DocumentType.isSequence(doc);
            builder = new SequenceListRecordBuilder(null, null, readGroups, header);
            sequences = Collections.singletonList((SequenceDocument) doc);
        }
        SequenceAlignmentDocument alignmentDoc = isAlignment ? (SequenceAlignmentDocument) doc : null;

        SamRecordIterator records = null;
        try {
            records = SamRecordIterator.create(options, builder, alignmentDoc, sequences, progress, header);
            while (records.hasNext()) {
                SAMRecord record = records.next();
                // The record header is taken from the writer rather than the constructor's header,
                // so reference indices resolve against the file actually being written.
                SAMFileHeader header = writer.getFileHeader();
                // A null record is a zero-length read the builder skipped; it still counts toward
                // progress.
                if (record != null) {
                    record.setHeader(header);
                    // Sequence lists and single sequences are unmapped, so their reference index
                    // is -1.
                    record.setReferenceIndex(isAlignment ? referenceIndex : -1);
                    writer.addAlignment(record);
                }
                progress.increment();
            }
        } catch (IllegalArgumentException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            // The iterator is closed even when a write fails.
            if (records != null) {
                records.close();
            }
        }

        // Incremented only on normal completion, so a failed alignment does not shift the index of
        // later ones.
        if (isAlignment) {
            referenceIndex++;
        }
    }


}
