/*
 * Reads FASTQ text, plain or gzip-compressed, into nucleotide sequences with per-base quality
 * graphs. tentativeAutoDetect sniffs the start of a file. importDocuments opens the file once per
 * flag in a.b, and parseRecords walks each record as an "@" name line, one or more sequence lines,
 * a "+" line and quality data. On the first pass it only reports names; otherwise it adds
 * documents. The record total from one pass is carried into the next so progress can show "of N".
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.e;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.T;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FastqImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    @Override
    public String getFileTypeDescription() {
        return "FASTQ";
    }

    /**
     * Decompresses the file and returns up to its first 512 characters, or an empty string if
     * nothing was read; a single read call may return fewer characters than are available.
     */
    private static String readFirstChunk(File file) throws IOException {
        @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
        InputStream gzipInputStream = new GZIPInputStream(new FileInputStream(file), 1024 * 4);
        BufferedReader r = new BufferedReader(new InputStreamReader(gzipInputStream));
        char[] cbuf = new char[512];
        int charsRead = r.read(cbuf, 0, cbuf.length);
        gzipInputStream.close();
        if (charsRead <= 0) {
            return "";
        }
        return new String(cbuf, 0, charsRead);
    }

    /**
     * Both the ".gz" suffix (in any case) and T.a must hold, so a ".gz" name alone does not switch
     * to decompression.
     */
    private static boolean isGzipped(File file) {
        return (file.getName().toLowerCase().endsWith(".gz") && T.a(file));
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String blockFromFile) {
        // For gzip input the block passed in holds compressed bytes, so it is replaced by
        // decompressed text; a read failure gives MAYBE rather than a rejection.
        if (isGzipped(file)) {
            try {
                blockFromFile = readFirstChunk(file);
            } catch (IOException e) {
                return AutoDetectStatus.MAYBE;
            }
        }

        if (!blockFromFile.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        }

        BufferedReader r = new BufferedReader(new StringReader(blockFromFile));
        try {
            String line = r.readLine();
            if (line == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            // Only the second line, the first sequence line, is tested for invalid nucleotide
            // residues; if the block ends after the name line there is too little to judge, hence
            // MAYBE.
            line = r.readLine();
            if (line == null) {
                return AutoDetectStatus.MAYBE;
            }
            boolean containsIllegalCharacters = SequenceUtilities.containsInvalidResidues(line, SequenceType.NUCLEOTIDE, false, false) != null;
            return containsIllegalCharacters ? AutoDetectStatus.REJECT_FILE : AutoDetectStatus.ACCEPT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 1, 4);
        int count = 0;
        // Each flag in a.b runs a full pass over the file with its own progress subtask; count
        // receives one pass's record total and is handed to the next pass for its progress
        // messages.
        for (boolean onFirstPass : a.b) {
            compositeProgress.beginSubtask();
            //noinspection IOResourceOpenedButNotSafelyClosed
            InputStream finalInputStream = null;

            try {
                finalInputStream = new ProgressInputStream(compositeProgress, file);

                // The progress stream wraps the raw file, so for gzipped input progress follows
                // the compressed bytes read.
                if(isGzipped(file)) {
                    finalInputStream = new GZIPInputStream(finalInputStream, 1024 * 4);
                }

                count = parseRecords(new e(new InputStreamReader(finalInputStream)), callback, compositeProgress, onFirstPass, count);
            } finally {
                GeneralUtilities.attemptClose(finalInputStream);
            }
        }
    }

    private static int parseRecords(BufferedReader r, ImportCallback callback, ProgressListener progress, boolean onFirstPass, int count) throws IOException, DocumentImportException {
        com.nordedex.importers.e qualityExtractor = new com.nordedex.importers.e();
        String addingNot  = onFirstPass ? "Found" : "Imported";
        int recordCount = 0;

        while(true) {
            String name = readRecordName(r);
            if (name == null) break;
            // A header such as "r1 length=50" is cut to "r1"; a match at index 0 is left alone
            // because cutting it would leave an empty name.
            int sep = name.indexOf(" length=");
            if (sep>0) {
                name = name.substring(0, sep);
            }

            CharSequence sequence = SequenceBuilder.createCompactCharSequence(readSequenceLines(r));
            // readSequenceLines leaves the reader on the "+" line, which must be present; if input
            // ends instead, this throws "Unexpected end of file".
            checkPrefix(r.readLine(), "+");
            CompactQualityOnlyGraph graph = new CompactQualityOnlyGraph(qualityExtractor.a(name, r, sequence.length()));
            recordCount++;
            if(recordCount < 1000 || recordCount % 1000 == 0) {         // Report every record up to one thousand, then every thousandth.
                // With count 0 (no earlier pass) this reads "Found 1,000 sequences"; with count
                // 12345 it reads "Imported 1,000 of 12,345 sequences".
                String message = addingNot + String.format(" %,d", recordCount);
                if(count > 0) {
                    message += String.format(" of %,d", count);
                }
                message += " sequences";
                // A true return from setMessage means the user cancelled, which aborts the import.
                if(progress.setMessage(message)) {
                    throw new DocumentImportException.Canceled();
                }
            }
            // The first pass only registers names; documents are built only when onFirstPass is
            // false.
            if(onFirstPass) {
                callback.addNucleotideSequenceNameOnFirstPass(name); 
            } else {
                callback.addDocument(new DefaultNucleotideGraphSequence(name, null, sequence, null, graph));
            }


        }
        return recordCount;
    }

    /**
     * Blank lines between records are skipped because checkPrefix maps them to null; end of input
     * returns null, and any other line not starting with "@" throws.
     */
    private static String readRecordName(BufferedReader r) throws IOException, DocumentImportException {
        while(true) {
            String name = r.readLine();
            if (name == null) {
                return null;
            }
            name = checkPrefix(name, "@");
            if(name != null) {
                return FastaImporter.a(name);
            }
        }
    }

    /**
     * Returns s without its first character, so expectedPrefix must be one character long; null
     * input throws, while an empty line returns null for the caller to treat as blank.
     */
    private static String checkPrefix(String s, String expectedPrefix) throws IOException, DocumentImportException {
        if(s == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if("".equals(s)) {
            return null;
        }
        if(!s.startsWith(expectedPrefix)) {
            throw new DocumentImportException("Line should have started with " + expectedPrefix + ": " + s);
        }
        return s.substring(1);
    }

    private static CharSequence readSequenceLines(BufferedReader r) throws IOException {
        StringBuilder sequence = new StringBuilder();
        try{
            while(true) {
                // Marking before each line lets reset return to the line that stopped the loop, so
                // the caller reads the "+" line itself; a line longer than the 999999-character
                // read-ahead limit can invalidate the mark.
                r.mark(999999);
                String name = r.readLine();
                if(name == null || name.startsWith("+")) {
                    break;
                }
                sequence.append(name);
            }
            r.reset();
            return sequence;
        }catch(OutOfMemoryError e){
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }
}
