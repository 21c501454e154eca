/*
 * Writes the SAM records of one document at a time into a shared SAMFileWriter. writeDocument
 * chooses a record builder by document kind: alignment, sequence list or single sequence.
 * BamRecordIterator then produces the records, and each one is added with the writer's header and
 * a reference index. referenceIndex counts the alignments written so far, so successive alignment
 * documents take indices 0, 1, 2 in call order.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.d;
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

class DocumentSamWriter {
    private final BamExportOptions options;
    private final ConsensusReference.ReferenceSelection referenceSelection;
    private final SAMFileWriter writer;
    private final SAMFileHeader header;
    /**
     * Incremented once per alignment document that finishes writing. Sequence and list documents
     * leave it unchanged.
     */
    private int referenceIndex = 0;

    DocumentSamWriter(BamExportOptions options, ConsensusReference.ReferenceSelection referenceSelection, SAMFileWriter writer, SAMFileHeader header) {
        this.options = options;
        this.referenceSelection = referenceSelection;
        this.writer = writer;
        this.header = header;
    }

    void writeDocument(AnnotatedPluginDocument annotatedDocument, Map<Integer, PairStats> pairInformation, d cancelChecker) throws IOException {
        PluginDocument pluginDocument = annotatedDocument.getDocumentOrThrow(IOException.class);
        SequenceAlignmentDocument alignmentDocument = null;
        AbstractSamRecordBuilder recordFiller;
        List sequences;
        boolean isAlignment = DocumentType.isAlignment(pluginDocument);
        if(isAlignment) {
            alignmentDocument = (SequenceAlignmentDocument)pluginDocument;
            try {
                // The builder's DocumentOperationException is rethrown as an IOException, which is
                // the only checked exception writeDocument declares.
                recordFiller = new AlignmentRecordFiller(options, referenceSelection, alignmentDocument, pairInformation, header);
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }
            sequences = alignmentDocument.getSequences();
        } else if(DocumentType.isSequenceList(pluginDocument)) {
            SequenceListDocument listSequence = (SequenceListDocument)pluginDocument;
            PairedReads pairedReads;
            // Pairing information is passed only when the list document itself implements
            // PairedReads.
            if(pluginDocument instanceof PairedReads) {
                pairedReads = (PairedReads)pluginDocument;
            } else {
                pairedReads = null;
            }

            recordFiller = new ListSamRecordBuilder(pairedReads, listSequence, pairInformation, header);
            sequences = listSequence.getNucleotideSequences();
        } else {
            // The assert runs only when assertions are enabled; otherwise any other document type
            // reaches the cast below.
            assert(DocumentType.isSequence(pluginDocument));
            recordFiller = new ListSamRecordBuilder(null, null, pairInformation, header);
            sequences = Collections.singletonList((SequenceDocument)pluginDocument);
        }

        BamRecordIterator iterator = null;
        try
        {
            iterator = BamRecordIterator.createIterator(options, referenceSelection, recordFiller, alignmentDocument, sequences, cancelChecker, header);
            // Each record is given the writer's own header, not the header passed to the builder.
            SAMFileHeader fileHeader = writer.getFileHeader();

            while(iterator.hasNext())
            {
                int index;
                SAMRecord record = iterator.next();
                // A null record writes nothing but still passes through the cancellation check.
                if (record != null)
                {
                    record.setHeader(fileHeader);
                    if (isAlignment)
                    {
                        index = referenceIndex;
                    } else
                    {
                        // SAM reference index -1 means the record has no reference, as for reads
                        // from lists and single sequences.
                        index = -1;
                    }

                    record.setReferenceIndex(index);
                    writer.addAlignment(record);
                }

                // Cancellation is checked after every record, so a cancelled export stops partway
                // through a document.
                if (cancelChecker.a())
                {
                    throw new IOException("Cancelled");
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from record building or writing is rethrown as an
            // IOException, with the original kept as its cause.
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        } finally {
            // The iterator is closed on every exit path, including cancellation and errors.
            if(iterator != null) {
                iterator.close();
            }
        }

        // Reached only when no exception was thrown, so a failed document does not advance the
        // index.
        if(isAlignment) ++referenceIndex;
    }

}
