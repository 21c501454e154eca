/*
 * Recognises FASTQ files, plain or compressed, and imports them as nucleotide sequence documents
 * with quality graphs. Detection samples the start of the file and accepts it when a line starting
 * with @ is followed by a line of valid nucleotide residues. It decompresses gzip itself when the
 * name ends in .gz and the header matches. Before import, getOptions reads the first record with a
 * non-empty sequence in the first file to guess the quality encoding. Import reads the file twice:
 * a first pass registers names and counts records, then a second pass builds documents and uses
 * that count for progress.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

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
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    @Override
    public String getFileTypeDescription() {
        return "FASTQ Sequences";
    }

    private static String readFileStart(File file) throws IOException {
        // Samples at most 512 decompressed characters, and a single read call may return fewer.
        char[] inputBuffer = new char[512];
        @SuppressWarnings("ConstantConditions") int length = 0;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file), 4096)));
            length = bufferedReader.read(inputBuffer, 0, inputBuffer.length);
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
        // A read that returns -1 on an empty stream gives an empty string, which detection rejects
        // because it does not start with @.
        return length <= 0 ? "" : new String(inputBuffer, 0, length);
    }

    private static boolean isGzipFile(File file) {
        return file.getName().toLowerCase().endsWith(".gz") && CompressionUtilities.hasGzipFileHeader(file);
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File importFile, String fileContentsStart) {
        String fileStart;
        // Non-gzip files use the supplied contents start. A gzip file is sampled after
        // decompression, and one that cannot be read is MAYBE rather than rejected.
        if (isGzipFile(importFile)) {
            try {
                fileStart = readFileStart(importFile);
            } catch (IOException e) {
                return AutoDetectStatus.MAYBE;
            }
        } else {
            fileStart = fileContentsStart;
        }

        if (!fileStart.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        } else {
            BufferedReader reader = new BufferedReader(new StringReader(fileStart));
            try {
                String line = reader.readLine();
                if (line == null) {
                    return AutoDetectStatus.REJECT_FILE;
                } else {
                    // The second line is the sequence. If the sample ends after the name line, the
                    // file cannot be judged and is MAYBE.
                    line = reader.readLine();
                    if (line == null) {
                        return AutoDetectStatus.MAYBE;
                    } else {
                        boolean containsInvalidChars = SequenceUtilities.containsInvalidResidues(line, SequenceType.NUCLEOTIDE, false, false) != null;
                        return containsInvalidChars ? AutoDetectStatus.REJECT_FILE : AutoDetectStatus.ACCEPT_FILE;
                    }
                }
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(null, file, documentCallback, progressListener);
    }

    @Override
    public boolean supportsCompression(CompressionUtilities.CompressionMethod compressionMethod) {
        // Any compression method is accepted, because openInputStream returns an uncompressed
        // stream whenever it recognises the file as compressed.
        return true;
    }

    @Override
    public void importDocuments(Options fileOptions, File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastqImportOptions options = (FastqImportOptions)fileOptions;
        QualityOptions qualityOptions = options != null ? options.qualityOptions : null;
        // Progress is split into two subtasks weighted 1 and 4, one per pass, and each pass starts
        // its own subtask with beginSubtask.
        CompositeProgressListener progressMonitor = new CompositeProgressListener(progressListener, 1, 4);
        int count = 0;
        boolean[] passes = {true, false};
        // A true pass only collects sequence names; a false pass imports the documents using the count from before
        for(boolean isFirstPass : passes) {
            RecordImporter importer = isFirstPass ? new RecordImporter.FirstPassImporter(documentCallback) : new RecordImporter.SecondPassImporter(qualityOptions, documentCallback, count);
            progressMonitor.beginSubtask();
            InputStream inputStream = null;

            try {
                // The stream is reopened on each pass because the previous pass read it to the
                // end. It is closed in finally even when a record fails.
                inputStream = openInputStream(file, progressMonitor);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                importer.importRecords(reader, progressMonitor);
            } finally {
                GeneralUtilities.attemptClose(inputStream);
            }

            // After the first pass this is the record count, which the second pass uses as its
            // total.
            count = importer.getCount();
        }

    }

    private static InputStream openInputStream(File file, ProgressListener progressListener) throws IOException {
        CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);
        // A null wrapper means the file is not compressed, so it is read directly through a stream
        // that reports progress.
        return compressedFile == null ? new ProgressInputStream(progressListener, file) : compressedFile.getUncompressedInputStream(progressListener);
    }

    @Override
    public Options getOptions(List<File> fileList, ProgressListener progressListener) throws DocumentImportException {
        return new FastqImportOptions(this.detectQualityOptions(fileList), new SetPairedReadOptionsDuringImport(fileList));
    }

    private QualityOptions detectQualityOptions(List<File> fileList) throws DocumentImportException {
        try {
            // With no files there is nothing to inspect, so all encodings are offered with Sanger
            // preselected and no guess is shown.
            if (fileList.isEmpty()) {
                return QualityOptions.create(null, null, null);
            }

            File firstFile = fileList.get(0);
            FastqRecord record = readFirstRecord(firstFile);
            if (record == null) {
                // No record with a sequence was found, so no quality options are built and the
                // second pass falls back to the default decoder.
                return null;
            }

            // The file name is passed only for a single file. Null makes QualityOptions word its
            // prompt for several files.
            return QualityOptions.create(fileList.size() == 1 ? firstFile.getName() : null, record.name, record.quality);
        } catch (IOException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    private static FastqRecord readFirstRecord(File firstFile) throws DocumentImportException, IOException {
        InputStream inputStream = openInputStream(firstFile, ProgressListener.EMPTY);
        try {
            BufferedReader bodyReader = new BufferedReader(new InputStreamReader(inputStream));

            while (true) {
                FastqRecord record = FastqRecord.readRecord(bodyReader);
                if (record == null) {
                    return null;
                }

                // Records with empty sequences are skipped because they give nothing to guess an
                // encoding from. Reaching the end returns null.
                if (record.sequence.length() != 0) {
                    return record;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(inputStream);
        }
    }
}
