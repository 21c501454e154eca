/*
 * Reads FASTQ files, plain or gzip-compressed, into nucleotide sequences paired with per-base
 * quality graphs. Auto-detection looks at the first characters for an "@" header followed by a
 * line of valid nucleotide residues. Import reopens the file once for each flag in a.b, and each
 * pass walks records through readRecordName, readSequenceLines, the "+" check and a quality
 * reader. The count returned by one pass becomes the expected total in the next pass's progress
 * messages. Passes flagged as first only register names with the callback, while the others build
 * and add documents.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.e;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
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

/**
 * Imports bases and quality from a fastq file into nucleotide graph sequences.
 */

class FastqImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    public String getFileTypeDescription() {
        return "FASTQ";
    }

    /**
     * Decompresses and returns at most the first 512 characters, replacing the raw prefix the
     * caller passed, which for a gzip file would be compressed bytes; an empty file yields "".
     */
    private static String readStart(File file) throws IOException {
        InputStream in = new GZIPInputStream(new FileInputStream(file), 4096);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        char[] buffer = new char[512];
        int numRead = reader.read(buffer, 0, buffer.length);
        in.close();
        return numRead > 0 ? new String(buffer, 0, numRead) : "";
    }

    /**
     * Requires both a ".gz" suffix, in any letter case, and T.a accepting the file.
     */
    private static boolean isGzipped(File file) {
        return file.getName().toLowerCase().endsWith(".gz") && T.a(file);
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        if (isGzipped(file)) {
            try {
                fileContentsStart = readStart(file);
            } catch (IOException e) {
                // If the compressed prefix cannot be read, the file is neither accepted nor
                // rejected.
                return AutoDetectStatus.MAYBE;
            }
        }

        if (!fileContentsStart.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        }

        BufferedReader r = new BufferedReader(new StringReader(fileContentsStart));
        try {
            if (r.readLine() == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            String firstSequenceLine = r.readLine();
            if (firstSequenceLine == null) {
                // Only the header fit in the sampled text, so the sequence line cannot be judged.
                return AutoDetectStatus.MAYBE;
            }
            boolean isNotDna = (null != SequenceUtilities.containsInvalidResidues(firstSequenceLine, SequenceType.NUCLEOTIDE, false, false));
            return isNotDna ? AutoDetectStatus.REJECT_FILE : AutoDetectStatus.ACCEPT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File fastqFile, ImportCallback callback,
                                ProgressListener progress) throws IOException, DocumentImportException {
        //Do two passes - first to count sequences and second to do the real import
        int numSequences = 0;
        // Two subtasks weighted 1 and 4, so the first subtask covers a fifth of overall progress
        // and the second four fifths.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 1, 4);
        for (boolean firstPass : a.b) {
            compositeProgressListener.beginSubtask();
            InputStream stream = null;
            try {
                // The file is reopened for each pass; gzip wrapping sits on top of
                // ProgressInputStream, so progress follows compressed bytes read.
                stream = new ProgressInputStream(compositeProgressListener, fastqFile);
                if (isGzipped(fastqFile)) {
                    stream = new GZIPInputStream(stream, 4096);
                }
                // The returned count replaces numSequences, which gives the next pass its expected
                // total.
                numSequences = importSequences(fastqFile.getName(), new e(new InputStreamReader(stream)), callback, compositeProgressListener, firstPass, numSequences);
            } finally {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }

    private static int importSequences(String filename, BufferedReader br, ImportCallback callback, ProgressListener progress, boolean firstPass, int expectedSequenceCount) throws IOException, DocumentImportException {
        int sequenceCount = 0;
        com.nordedex.importers.e qualityFactory = firstPass ? new com.nordedex.importers.e.a() : new com.nordedex.importers.e.b();
        String notificationPrefix = firstPass ? "Found" : "Imported";
        while (true) {
            String name = readRecordName(br);
            if (name == null) {
                break;
            }
            //name now has the @ marker stripped out
            int lengthIndex = name.indexOf(" length=");
            // Strips a trailing length tag, e.g. "read7 length=150" becomes "read7"; a tag at
            // position 0 is kept.
            if (lengthIndex > 0) {
                name = name.substring(0, lengthIndex);
            }

            CharSequence sequence = FastqImporter.readSequenceLines(br);
            // readSequenceLines left the reader on the "+" line, or at end of file, which throws
            // here; only the prefix is checked, and any text after "+" is discarded.
            checkPrefix(br.readLine(), "+");

            int sequenceLength = sequence.length();
            byte[] quality;
            // Zero-length records, and any factory that is not e.b, let the factory read the
            // quality lines from the reader directly.
            if (sequenceLength == 0 || !(qualityFactory instanceof com.nordedex.importers.e.b)) {
                //the quality factory reads the quality lines itself
                quality = qualityFactory.a(name, br, sequenceLength);
            } else {
                //read the quality string first so the quality encoding can be detected from it
                CharSequence qualityString = com.nordedex.importers.e.a(name, br, sequenceLength);
                // The factory is replaced by the one e.a picks from this record's quality text, so
                // the branch taken for later records depends on the type returned.
                qualityFactory = com.nordedex.importers.e.a(filename, name, qualityString);
                quality = qualityFactory.a(name, qualityString);
            }
            DefaultNucleotideGraphSequence pluginDocument;
            CompactQualityOnlyGraph graph = new CompactQualityOnlyGraph(quality);

            sequenceCount++;
            // Reports each of the first 999 records, then every 1000th: record 1,500 is silent,
            // while record 2,000 reports "Imported 2,000 of 5,000 sequences" when 5,000 were
            // counted earlier.
            if (sequenceCount < 1000 || sequenceCount % 1000 == 0) {
                String progressMessage = notificationPrefix + String.format(" %,d", sequenceCount);
                if (expectedSequenceCount > 0) {
                    progressMessage += String.format(" of %,d", expectedSequenceCount);
                }
                // A true result from setMessage is treated as a request to cancel.
                if (progress.setMessage(progressMessage + " sequences")) {
                    throw new DocumentImportException.Canceled();
                }
            }
            // First-pass records register only their names; the quality graph is still built but
            // goes unused.
            if (firstPass) {
                callback.addNucleotideSequenceNameOnFirstPass(name);
            } else {
                pluginDocument = new DefaultNucleotideGraphSequence(name, null,
                        sequence, null, graph);
                callback.addDocument(pluginDocument);
            }
        }
        // Number of records read, whether they were added or only named.
        return sequenceCount;
    }

    /**
     * Returns the record name, not including @
     */
    private static String readRecordName(BufferedReader br) throws IOException, DocumentImportException {
        String nameLine;
        // Blank lines before a header are skipped, since checkPrefix returns null for "", and end
        // of file returns null so the caller stops; a non-blank line not starting with "@" throws.
        do {
            nameLine = br.readLine();
            if (nameLine == null) {
                return null;
            }
        } while ((nameLine = checkPrefix(nameLine, "@")) == null);
        // FastaImporter.a receives the header text with "@" already removed.
        return FastaImporter.a(nameLine);
    }

    /**
     * if the line does not start with prefix, throw an DocumentImportException
     * The prefix is stripped off if it is present
     */
    private static String checkPrefix(String line, String prefix) throws IOException, DocumentImportException {
        // readRecordName checks for null before calling, so in practice this fires when the "+"
        // line is missing.
        if (line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if ("".equals(line)) {
            return null; //Trailing new lines are ok
        }
        if (!line.startsWith(prefix))
            throw new DocumentImportException("Line should have started with " + prefix
                    + ": " + line);
        return line.substring(prefix.length());
    }

    /**
     * Reads a number of lines and concatenates them
     * into a StringBuilder object.  A "+" or null line marks the end
     * of the input data.
     * This call returns positioned on the beginning of the line
     * marked by the "+"
     */
    private static CharSequence readSequenceLines(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while (true) {
                // Marks before each read so reset can return to the start of the line that ended
                // the loop; the readahead limit is 999999 characters.
                br.mark(999999);
                line = br.readLine();
                // A null line also ends the loop; after reset the next readLine again returns
                // null, so checkPrefix reports an unexpected end of file.
                if (line == null || line.startsWith("+")) {
                    break;
                }
                sb.append(line);
            }
            //go back so the + is the current line
            br.reset();
            return sb;
        } catch (OutOfMemoryError error) {
            // Turns running out of memory on a huge record into an IOException that keeps the
            // error as its cause, so callers' I/O handling sees it.
            IOException e = new IOException(error.getMessage());
            e.initCause(error);
            throw e;
        }
    }
}
