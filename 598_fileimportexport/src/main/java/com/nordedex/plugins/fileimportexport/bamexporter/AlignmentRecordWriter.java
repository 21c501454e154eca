/*
 * Converts one document into SAM records and adds them to a shared SAMFileWriter. The document may
 * be an alignment, a sequence list or a single sequence. writeDocument picks a
 * ProgressTrackingWriter for that kind and hands it, with the sequences, to a RecordIterator. Each
 * record gets the writer's file header and a reference index before it is written. The
 * referenceIndex counter is shared across calls and advances once per alignment document, so
 * successive alignments map to successive reference indices in call order.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.WorkProgressListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMRecord;

class AlignmentRecordWriter {
    private final BamExportOptions options;
    private final AlignmentDataSet.AlignmentDataSetSource data;
    private final SAMFileWriter writer;
    private final SAMFileHeader header;
    /**
     * Reference index for the next alignment document's records, starting at 0: the first
     * alignment written gets 0, the second 1, and so on.
     */
    private int referenceIndex = 0;

    AlignmentRecordWriter(BamExportOptions options, AlignmentDataSet.AlignmentDataSetSource data, SAMFileWriter writer, SAMFileHeader header) {
        this.options = options;
        this.data = data;
        this.writer = writer;
        this.header = header;
    }

    void writeDocument(AnnotatedPluginDocument rawDocument, Map<Integer, ReadGroupStats> sourceStats, WorkProgressListener progress) throws IOException {
        PluginDocument pluginDocument = rawDocument.getDocumentOrThrow(IOException.class);
        boolean isAlignment = DocumentType.isAlignment(pluginDocument);
        ProgressTrackingWriter documentWriter;
        List<? extends SequenceDocument> documents;
        if(isAlignment) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pluginDocument;
            try {
                // DocumentOperationException is wrapped so callers only have to handle
                // IOException.
                documentWriter = new AlignmentDocumentWriter(options, data, alignmentDocument, sourceStats, header);
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }

            documents = alignmentDocument.getSequences();
        }
        else if(DocumentType.isSequenceList(pluginDocument)) {
            SequenceListDocument listDocument = (SequenceListDocument) pluginDocument;
            // Pairing information is passed only when the list really is PairedReads, otherwise
            // null.
            documentWriter = new SequenceListWriter(pluginDocument instanceof PairedReads ? (PairedReads) pluginDocument : null,
                    listDocument, sourceStats, header);
            documents = listDocument.getNucleotideSequences();
        }
        else {
            assert DocumentType.isSequence(pluginDocument);
            // A lone sequence has no list or pairing data, so both are null and the sequence is
            // wrapped in a one-element list.
            documentWriter = new SequenceListWriter(null, null, sourceStats, header);
            documents = Collections.singletonList((SequenceDocument)pluginDocument);
        }

        // Non-null only for alignments; the iterator receives null for lists and single sequences.
        SequenceAlignmentDocument alignmentDocument = isAlignment ? (SequenceAlignmentDocument) pluginDocument : null;
        RecordIterator readIterator = null;

        try {
            readIterator = RecordIterator.create(options, data, documentWriter, alignmentDocument, documents, progress, header);
            // Shadows the header field: records are stamped with the writer's own file header.
            SAMFileHeader header = writer.getFileHeader();

            while (readIterator.hasNext()) {
                SAMRecord samRecord = readIterator.next();
                // The iterator can yield null, and such entries are skipped without being written.
                if (samRecord != null) {
                    samRecord.setHeader(header);
                    // Reads from non-alignment documents get -1, which SAM uses for unplaced
                    // reads.
                    samRecord.setReferenceIndex(isAlignment ? referenceIndex : -1);
                    writer.addAlignment(samRecord);
                }
                // Cancellation is checked after every entry and aborts the export, while the
                // finally block still closes the iterator.
                if(progress.isCanceled()) {
                    throw new IOException("Cancelled");
                }
            }
        } catch (IllegalArgumentException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        } finally {
            if (readIterator != null) {
                readIterator.close();
            }
        }
        // Reached only if every record was written, so a failed or cancelled document does not
        // advance the index.
        if(isAlignment) {
            referenceIndex++;
        }

    }
}
