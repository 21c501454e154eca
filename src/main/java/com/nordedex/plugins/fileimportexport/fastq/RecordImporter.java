/*
 * Reads FASTQ records from a reader, decodes each quality string into a quality graph, and passes
 * it with a zero-based index to a pass-specific handler. The first-pass subclass only registers
 * names with the import callback, and the second builds one nucleotide sequence document per
 * record. Both report progress at thinning intervals and turn a cancel request into
 * DocumentImportException.Canceled. count is the number of records handled, and FastqImporter
 * reads it after each pass.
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

abstract class RecordImporter {
    private int count = 0;
    protected final DocumentFileImporter.ImportCallback callback;
    private QualityDecoder qualityDecoder;

    public int getCount() {
        return count;
    }

    private static boolean shouldReport(int i) {
        // Reports every record below 100, every 10th below 1000, every 100th below 10000 and every
        // 1000th after that. For example, 250 and 5000 report, but 255 and 12500 do not.
        return
               i < 100 ||
               i < 1000 && i % 10 == 0 ||
               i < 10000 && i % 100 == 0 ||
               i % 1000 == 0;
    }

    private static void reportProgress(ProgressListener progress, String message) throws DocumentImportException.Canceled {
        // setMessage returning true means the user cancelled.
        if(progress.setMessage(message)) {
            throw new DocumentImportException.Canceled();
        }
    }

    protected RecordImporter(DocumentFileImporter.ImportCallback callback, QualityDecoder qualityDecoder) {
        this.callback = callback;
        this.qualityDecoder = qualityDecoder;
    }

    void importRecords(BufferedReader reader, ProgressListener progressListener) throws IOException, DocumentImportException {
        while(true) {
            FastqRecord record = FastqRecord.readRecord(reader);
            if (record == null) {
                return;
            }
            final byte[] qualities;
            // decodeNonEmpty is used only for a non-empty sequence with a DefaultDecoder or a
            // subclass of it, and every other record goes through decode.
            if(record.sequence.length() != 0 && qualityDecoder instanceof QualityDecoder.DefaultDecoder) {
                qualities = qualityDecoder.decodeNonEmpty(record.name, record.quality);
            } else {
                qualities = qualityDecoder.decode(record.name, record.quality);
            }

            // count++ passes the value before incrementing, so the first record gets index 0 and
            // count ends equal to the number of records.
            handleRecord(progressListener, record.name, record.sequence, new CompactQualityOnlyGraph(qualities), count++);
        }
    }

    abstract void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph encodedQuality, int indexInFile) throws DocumentImportException;

    static class SecondPassImporter extends RecordImporter {
        private final int totalCount;

        SecondPassImporter(QualityOptions qualityOptions, DocumentFileImporter.ImportCallback documentCallback, int totalCount) {
            // Null quality options, which come from a file with no non-empty sequence, fall back
            // to the default decoder instead of a chosen encoding.
            super(documentCallback, qualityOptions == null ? new QualityDecoder.DefaultDecoder() : new QualityDecoder(qualityOptions.getConverter()));
            this.totalCount = totalCount;
        }

        void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph encodedQuality, int indexInFile) throws DocumentImportException {
            if(RecordImporter.shouldReport(indexInFile)) {
                // The message shows the zero-based index against the total counted by the first
                // pass.
                RecordImporter.reportProgress(progressListener, "Imported " + StringUtilities.commaFormat(indexInFile) + " out of " + StringUtilities.commaFormat(this.totalCount) + " sequences");
            }

            try {
                DefaultNucleotideGraphSequence doc = new DefaultNucleotideGraphSequence(name, null, sequence, null, encodedQuality);
                this.callback.addDocument(doc);
            } catch (IllegalArgumentException ex) {
                // A rejection by the document constructor becomes an import error, which
                // propagates out and ends the import.
                throw new DocumentImportException(ex.getMessage(), ex);
            }
        }
    }

    static class FirstPassImporter extends RecordImporter {
        FirstPassImporter(DocumentFileImporter.ImportCallback documentCallback) {
            super(documentCallback, new QualityDecoder.FirstPassDecoder());
        }

        void handleRecord(ProgressListener progressListener, String name, CharSequence sequence, NucleotideGraph encodedQuality, int indexInFile) throws DocumentImportException.Canceled {
            if(RecordImporter.shouldReport(indexInFile)) {
                RecordImporter.reportProgress(progressListener, "Found " + StringUtilities.commaFormat(indexInFile) + " sequences");
            }

            // No document is built on this pass, and the decoded quality is ignored.
            this.callback.addNucleotideSequenceNameOnFirstPass(name);
        }
    }
}
