/*
 * Imports FASTQ files, plain or compressed, as nucleotide sequences with quality graphs.
 * Auto-detection looks at the first text, decompressing gzip files first, and accepts it only when
 * it starts with '@' and the sequence line holds valid nucleotides. getOptions reads the first
 * record that has a non-empty sequence, so QualityOptions can suggest a quality encoding.
 * importDocuments then reads the file once per pass. A FirstPassHandler registers names and counts
 * records. A SecondPassHandler decodes qualities with the chosen converter and adds documents,
 * using the first-pass count as its progress total.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.common.privateapi.TwoPassImport;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GzipFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FastqImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    public String getFileTypeDescription() {
        return "FASTQ sequences";
    }

    /**
     * Reads at most 512 decompressed characters with a single read call, which may return fewer.
     * End of input (read returns -1) gives an empty string. The reader is closed in finally, and
     * any IOException still reaches the caller.
     */
    private static String readLeadingText(File file) throws IOException {
        int charsRead;
        char[] buffer = new char[512];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file), 4096)));
            charsRead = reader.read(buffer, 0, buffer.length);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        if (charsRead <= 0) {
            return "";
        }
        return new String(buffer, 0, charsRead);
    }

    private static boolean isGzipFile(File file) {
        // Both tests must pass: a case-insensitive ".gz" name and gzip content according to
        // GzipFiles.
        return file.getName().toLowerCase().endsWith(".gz") && GzipFiles.hasGzipContent(file);
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File fileToImport, String contentAtStart) {
        // For gzip files the supplied start bytes are compressed, so they are replaced with
        // decompressed text. If that read fails, the result is MAYBE rather than a rejection.
        if (isGzipFile(fileToImport)) {
            try {
                contentAtStart = readLeadingText(fileToImport);
            } catch (IOException e) {
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }
        }
        if (!contentAtStart.startsWith("@")) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }

        // The first line read is the '@' header, and the next is the sequence line. For
        // "@r1\nACGT\n+\nIIII", "ACGT" is checked and the file is accepted.
        BufferedReader reader = new BufferedReader(new StringReader(contentAtStart));
        try {
            String line2 = reader.readLine();
            if (null == line2) {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }

            String line3 = reader.readLine();
            if (null == line3) {
                // Only a header line is visible, so the sequence cannot be checked yet.
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }

            // A non-null result from containsInvalidResidues means a non-nucleotide residue was
            // found, so the file is rejected.
            return null != SequenceUtilities.containsInvalidResidues(line3, SequenceType.NUCLEOTIDE, false, false) ?
                    DocumentFileImporter.AutoDetectStatus.REJECT_FILE : DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;

        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(Options options, File fastqFile, DocumentFileImporter.ImportCallback callback,
                                ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // options may be null, which the no-options overload passes. SecondPassHandler then falls
        // back to QualityDecoder's DefaultDecoder.
        QualityOptions qualityOptions = (QualityOptions) options;
        // Progress is weighted 1:4 across the passes, so the document-building pass takes four
        // fifths of the bar.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 1, 4);
        FastqRecordHandler handler = null;
        int sequenceCount = 0;
        for (boolean firstPass : TwoPassImport.IS_FIRST_PASS) {
            if (firstPass) {
                handler = new FastqRecordHandler.FirstPassHandler(callback);
            } else {
                // sequenceCount holds the count left by the previous pass and becomes the total in
                // this handler's progress messages.
                handler = new FastqRecordHandler.SecondPassHandler(qualityOptions, callback, sequenceCount);
            }
            compositeProgress.beginSubtask();
            InputStream inputStream = null;
            try {
                // The file is reopened for every pass and closed in finally, even when a handler
                // throws or the user cancels.
                inputStream = openInputStream(fastqFile, compositeProgress);
                handler.importRecords(new LineReader(new InputStreamReader(inputStream)), compositeProgress);
            } finally {
                GeneralUtilities.attemptClose(inputStream);
            }
            // The handler was created fresh for this pass, so its count covers only this pass's
            // records.
            sequenceCount = handler.getProcessedCount();
        }
    }

    /**
     * getCompressedFile returns null for uncompressed files, which are read directly. Otherwise
     * the wrapper supplies a decompressing stream, and both report progress to the listener.
     */
    private static InputStream openInputStream(File fastqFile, ProgressListener progressListener) throws IOException {
        CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(fastqFile);
        if (compressedFile == null) {
            return new ProgressInputStream(progressListener, fastqFile);
        }
        return compressedFile.getUncompressedInputStream(progressListener);
    }

    public void importDocuments(File file, DocumentFileImporter.ImportCallback tryAddDocument, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // A null options value makes the second pass use the default quality decoder.
        importDocuments(null, file, tryAddDocument, progressListener);
    }

    public boolean supportsCompression(CompressionUtilities.CompressionMethod compressionMethod) {
        // Every compression method is accepted because openInputStream does its own decompression.
        return true;
    }

    public Options getOptions(List<File> fastqFiles, ProgressListener progressListener) throws DocumentImportException {
        try {
            // With no files there is no record to inspect, so all encodings are offered with
            // Sanger preselected.
            if (fastqFiles.isEmpty()) {
                return QualityOptions.createOptions(null, null, null);
            }
            File fastqFile = fastqFiles.get(0);
            FastqRecord record = readFirstRecord(fastqFile);
            if (record == null) {
                // No record with a sequence means no header or qualities to base the encoding on,
                // so no options are returned.
                return null;
            }
            return QualityOptions.createOptions(
                    fastqFiles.size() == 1 ? fastqFile.getName() : null, record.name, record.quality);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Records with empty sequences are skipped because their quality text says nothing about the
     * encoding. End of input returns null, and the stream is closed in finally.
     */
    private static FastqRecord readFirstRecord(File fastqFile) throws DocumentImportException, IOException {
        InputStream inputStream = openInputStream(fastqFile, ProgressListener.EMPTY);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                FastqRecord record = FastqRecord.readRecord(reader);
                if (record == null) {
                    return null;
                }
                if (record.sequence.length() != 0) {
                    return record;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(inputStream);
        }
    }
}
