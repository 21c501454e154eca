/*
 * Drives one pass over FASTQ records. importRecords reads each FastqRecord, decodes its qualities
 * with this handler's QualityDecoder, wraps them in a CompactQualityOnlyGraph and passes them to
 * handleRecord with a zero-based index. The first-pass subclass only registers sequence names with
 * the callback. The second-pass subclass builds DefaultNucleotideGraphSequence documents and
 * reports progress against the count gathered earlier. getProcessedCount, read after
 * importRecords, gives the number of records handled.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.importers.QualityDecoder;

import java.io.BufferedReader;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Handles a record from a fastq file during parsing
 */
abstract class FastqRecordHandler {
    protected final DocumentFileImporter.ImportCallback callback;

    abstract void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph graph, int recordIndex)
            throws DocumentImportException;

    /**
     * Increases once per record in importRecords. FastqImporter creates a new handler for each
     * pass, so the count starts at zero every pass.
     */
    private int processedCount = 0;
    private QualityDecoder qualityConverter;

    public int getProcessedCount() {
        return processedCount;
    }

    private static void reportProgress(ProgressListener progress, int recordIndex, String message)
            throws DocumentImportException.Canceled {
        // Indexes 0 to 999 each update the message; after that only 1000, 2000 and so on do. Index
        // 1500 is silent.
        if(recordIndex < 1000 || (recordIndex % 1000) == 0) { //update the progress every 1,000 records
            // setMessage returning false means the user cancelled, and the Canceled exception ends
            // the import.
            if(!progress.setMessage(message)) {
                throw new DocumentImportException.Canceled();
            }
        }
    }

    protected FastqRecordHandler(DocumentFileImporter.ImportCallback callback, QualityDecoder qualityConverter) {
        this.callback = callback;
        this.qualityConverter = qualityConverter;
    }

    void importRecords(BufferedReader reader, ProgressListener progress) throws IOException, DocumentImportException {
        while (true) {
            FastqRecord record = FastqRecord.readRecord(reader);
            if (record == null) {
                return;
            }
            byte[] quality;
            // With QualityDecoder's DefaultDecoder and a non-empty sequence, the quality text goes
            // through parseQualities. Every other case, including empty sequences and the
            // first-pass decoder, uses convertQualities.
            if(record.sequence.length() != 0 && qualityConverter instanceof QualityDecoder.DefaultDecoder) {
                quality = qualityConverter.parseQualities(record.name, record.quality);
            } else {
                quality = qualityConverter.convertQualities(record.name, record.quality);
            }
            handleRecord(progress, record.name, record.sequence,
                    new CompactQualityOnlyGraph(quality), processedCount++);
        }
    }

    static class FirstPassHandler extends FastqRecordHandler {
        FirstPassHandler(DocumentFileImporter.ImportCallback callback) {
            // The first pass uses a FirstPassDecoder, since only names are kept.
            super(callback, new QualityDecoder.FirstPassDecoder());
        }

        @Override
        void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph graph, int recordIndex)
                throws DocumentImportException.Canceled {
            reportProgress(progressListener, recordIndex, "Found " + StringUtilities.commaFormat(recordIndex) + " sequences");
            // Only the name is passed on; the sequence and graph are not used in this pass.
            callback.addNucleotideSequenceNameOnFirstPass(name);
        }
    }

    static class SecondPassHandler extends FastqRecordHandler {

        private final int totalCount;

        SecondPassHandler(QualityOptions qualityOptions, DocumentFileImporter.ImportCallback callback, int totalSequenceCount) {
            // Null options, from the no-options import, select the default decoder. Otherwise the
            // decoder wraps the converter chosen in the options.
            super(callback, qualityOptions == null ? new QualityDecoder.DefaultDecoder() : new QualityDecoder(qualityOptions.getConverter()));
            this.totalCount = totalSequenceCount;
        }

        @Override
        void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph graph, int recordIndex)
                throws DocumentImportException {
            reportProgress(progressListener, recordIndex, "Imported " + StringUtilities.commaFormat(recordIndex) +
                    " out of " + StringUtilities.commaFormat(totalCount) + " sequences");
            try {
                callback.addDocument(new DefaultNucleotideGraphSequence(name, null, sequence, null, graph));
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from building the sequence becomes a
                // DocumentImportException, so the import reports the failure as an import error.
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
    }
}
