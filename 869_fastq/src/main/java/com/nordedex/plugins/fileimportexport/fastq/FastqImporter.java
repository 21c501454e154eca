/*
 * Imports FASTQ files, plain or compressed, into documents, and can run a QC report on them
 * afterwards. getOptions first scans the chosen files to build quality-format options, plus
 * QC-report and paired-read options. importDocuments then reads the file once for each entry in
 * p.d, reopening it each time and handing a fresh reader to a sequence reader that reports to the
 * callback. When the options request it, doPostImportOperation then runs the FastQC operation on
 * each imported document separately and gathers the failures into a single exception.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.FastQCReportOptionsDuringImport;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.common.h;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Importer for FASTQ files, which hold sequences together with their quality scores.
 */
class FastqImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    public String getFileTypeDescription() {
        return "FASTQ Sequences";
    }

    /**
     * Decompresses at most the first 512 characters as gzip; the caller must already know the file
     * is gzipped, or the GZIPInputStream constructor throws IOException. An empty stream makes
     * read return -1, which yields "".
     */
    private static String readStart(File f) throws IOException {
        char[] buf = new char[512];
        int read;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f), 4096)));
            read = reader.read(buf, 0, buf.length);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return read <= 0 ? "" : new String(buf, 0, read);
    }

    /**
     * Requires both a ".gz" name, in any case, and a gzip header, so a misnamed plain file is
     * sniffed from its raw contents instead.
     */
    private static boolean isGzipped(File f) {
        return f.getName().toLowerCase().endsWith(".gz") && CompressionUtilities.hasGzipFileHeader(f);
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        String readStart = fileContentsStart;
        // The supplied start of a gzipped file is compressed bytes, so it is replaced by the
        // decompressed first 512 characters before any checks.
        if (isGzipped(file)) {
            try {
                readStart = readStart(file);
            }catch(IOException e) {
                return AutoDetectStatus.MAYBE;  //if we can't read the first 512 characters, assume maybe
            }
        }

        // FASTQ records begin with an '@' header line, so anything else is rejected outright.
        if(!readStart.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        }

        BufferedReader reader = new BufferedReader(new StringReader(readStart));

        try {
            String text = reader.readLine();
            if(text == null) {
                return AutoDetectStatus.REJECT_FILE;
            }

            // The second line of the sample is taken as the first record's sequence; if the sample
            // holds only the header line there is nothing to test, so the answer stays undecided.
            String line = reader.readLine();
            if(line == null) {
                return AutoDetectStatus.MAYBE;
            }
            // Any residue that is not valid nucleotide, per the two false flags passed, rejects
            // the file; otherwise it is accepted.
            return SequenceUtilities.containsInvalidResidues(line, SequenceType.NUCLEOTIDE, false, false) != null ?
                    AutoDetectStatus.REJECT_FILE :
                    AutoDetectStatus.ACCEPT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(final Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastqImportOptions fastqOptions = (FastqImportOptions) options;

        // Options may be null when called through the options-less overload below, so every field
        // access is guarded.
        QualityOptions qualityOptions = fastqOptions!=null ? fastqOptions.b : null;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1, 4);
        g readResult;
        int i = 0;
        if(Geneious.isHeadless() && fastqOptions!=null && !fastqOptions.a.d()){
            h.b("Importing files as paired reads... if you do not want this behaviour please add: \"--import-options pairingOptions.isPaired=unpaired\"");
        }

        // The file is read in full once per value in p.d, and each pass opens its own stream, so a
        // compressed file is decompressed again each time.
        for (boolean pair : p.d) {
            // The counter i starts at 0 and, after each pass, takes the value returned by that
            // pass's reader, so a later non-pair reader is built from the earlier pass's result.
            a seqReader = pair ? new a.a_2(callback) : new a.b(qualityOptions, callback, i);
            compositeProgressListener.beginSubtask();
            InputStream in = null;
            try {
                in = openInput(file, compositeProgressListener);
                readResult = new g(new InputStreamReader(in));
                seqReader.a(readResult, compositeProgressListener);
            } finally {
                GeneralUtilities.attemptClose(in);
            }
            i = seqReader.a();
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    @Override
    public boolean canHavePostImportOperation() {
        return true;
    }

    @Override
    public boolean hasPostImportOperation(Options options) {
        FastqImportOptions fastqOptions = (FastqImportOptions) options;
        // True only when options exist and their c.a() check passes; null options never trigger
        // the QC step.
        return fastqOptions != null && fastqOptions.c.a();
    }

    @Override
    public void doPostImportOperation(List<AnnotatedPluginDocument> documents, CompositeProgressListener progressListener) throws DocumentImportException {
        assert documents != null && !documents.isEmpty();
        // The operation is looked up by id at run time and is absent when that plugin is disabled,
        // hence the explicit error.
        DocumentOperation operation = PluginUtilities.getDocumentOperation("FastQCOperation");
        if(operation == null) {
            throw new DocumentImportException("<b>Could not generate QC report because the FastQC plugin is unavailable.</b><br><br>Check that <b>FastQC QC Report</b> is enabled under <b>\"Preferences -> Plugins and Features -> Customize Feature Set...\"</b> or Contact Support if you need more assistance.");
        }
        List<String> errorMessages = new ArrayList<String>();
        // Every document is marked before any report starts, so the flag is set on all of them
        // while the earlier ones are processed.
        setQcRunning(documents, true);
        // Each document runs as its own operation, so one failure does not stop the rest;
        // cancellations are dropped and not reported as errors.
        for(AnnotatedPluginDocument document : documents) {
            try {
                progressListener.beginSubtask("Processing document: " + document.getName());
                List<AnnotatedPluginDocument> docAsList = List.of(document);
                operation.performOperation(docAsList, progressListener, operation.getOptions(docAsList));
            } catch (DocumentOperationException e) {
                if(!e.isCanceled()) {
                    errorMessages.add(e.getMessage());
                }
            }
        }
        if(!errorMessages.isEmpty()) {
            // Collected messages are joined with HTML breaks into one exception, raised only after
            // every document has been tried.
            throw new DocumentImportException(String.join("<br/><br/>", errorMessages));
        }
    }

    private static void setQcRunning(List<AnnotatedPluginDocument> documents, boolean running) {

        for (AnnotatedPluginDocument document : documents) {
            document.setTemporaryFieldValue("FASTQC_OPERATION_RUNNING", running);
        }
    }

    /**
     * Compressed files get a decompressing stream and others a plain file stream; both report read
     * progress to the given listener.
     */
    private static InputStream openInput(File file, ProgressListener progressListener) throws IOException{
        CompressionUtilities.CompressedFileWrapper compressedFileWrapper = CompressionUtilities.getCompressedFile(file);
        return compressedFileWrapper == null ? new ProgressInputStream(progressListener, file) : compressedFileWrapper.getUncompressedInputStream(progressListener);
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(null, file, callback, progressListener);
    }

    @Override
    public boolean supportsCompression(CompressionUtilities.CompressionMethod method) {
        return true;
    }

    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        
        return new FastqImportOptions(getQualityOptions(filesToImport), new FastQCReportOptionsDuringImport(), new SetPairedReadOptionsDuringImport(filesToImport));
    }

    private QualityOptions getQualityOptions( List<File> filesToImport) throws DocumentImportException {
        try {
            // An empty file list gives options with no suggested name and no detected format.
            if (filesToImport.isEmpty()) {
                return QualityOptions.a(null, null, null);
            }
            // Guess the format from the first file that contains a non-empty sequence
            File firstFile = filesToImport.get(0);
            b metadata = null;
            // Files are tried in order until one yields a record with a non-empty sequence; files
            // of only empty records are skipped.
            for (File aFilesToImport : filesToImport) {
                metadata = detectQualityFormat(aFilesToImport);
                if (metadata != null) {
                    break;
                }
            }
            if (metadata == null) {
                return QualityOptions.a(null, null, null);
            }
            // A file name is suggested only when importing exactly one file, since with several no
            // single name fits all.
            String suggestedFileNameForAll = filesToImport.size() == 1 ?
                firstFile.getName() : null;
            return QualityOptions.a(suggestedFileNameForAll, metadata.a, metadata.c);
        } catch (IOException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads records with b.a until one has a non-empty b field, returning null when b.a finds no
     * more; the stream is closed on every exit path.
     */
    private static b detectQualityFormat(File file) throws DocumentImportException, IOException {
        InputStream in = openInput(file, ProgressListener.EMPTY);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while(true) {
                b metadata = b.a(reader);
                if(metadata == null) {
                    return null;
                }
                if(metadata.b.length() != 0) {
                    return metadata;
                }
                // Move onto the next sequence
            }
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }
}
