/*
 * Imports FASTQ reads, plain or gzip-compressed, as nucleotide sequences with quality graphs.
 * Auto-detection accepts content that starts with '@' and whose second line has only nucleotide
 * codes, decompressing the first 512 characters first when the file is gzipped. Import reopens the
 * file for each flag value of its loop and hands a BufferedReader to parseRecords, which walks
 * records through readRecordName, readSequenceLines and checkPrefix. A pass with the flag set only
 * registers names, while other passes add documents, and the count returned by one pass becomes
 * the total in the next pass's messages.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.importers.e;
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

    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz", ".fq", ".fq.gz"};
    }

    public String getFileTypeDescription() {
        return "FASTQ";
    }

    public boolean isProOnly() {
        return true;
    }

    /** Reads the first 512 characters of a gzipped file
     * @throws IOException if there is a problem reading the first chunk of the file
     */
    private static String readFirstChunk(File file) throws IOException {
        // A single read may return fewer than 512 characters even when the file is longer, and an
        // empty stream yields the empty string.
        InputStream in = new GZIPInputStream(new FileInputStream(file), 4096);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        final int chunkSize = 512;
        char[] buffer = new char[chunkSize];
        final int count = reader.read(buffer, 0, buffer.length);
        // Closing the gzip stream also closes the FileInputStream beneath it.
        in.close();
        if (count <= 0) {
            return "";
        }
        return new String(buffer, 0, count);
    }

    private static boolean isGzipped(File file) {
        // Both the .gz suffix and the further file check must hold, so a .gz name alone does not
        // trigger decompression.
        return file.getName().toLowerCase().endsWith(".gz") && T.a(file);
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        if(isGzipped(file)) {
            try {
                // The caller's start text is replaced by decompressed text, and a decompression
                // failure gives MAYBE rather than a rejection.
                fileContentsStart = readFirstChunk(file);
            } catch (IOException e) {
                return AutoDetectStatus.MAYBE;
            }
        }
        if (fileContentsStart.startsWith("@")) {
            BufferedReader reader = new BufferedReader(new StringReader(fileContentsStart));
            try {
                if (reader.readLine() == null) return AutoDetectStatus.REJECT_FILE;//Check for an id
                //The second line must contain only valid nucleotide codes
                String sequence = reader.readLine();
                // The chunk can end right after the name line, so a missing second line is MAYBE.
                if (sequence == null) {
                    return AutoDetectStatus.MAYBE;
                }
                // A null result means no invalid residue was found, so '@r1' followed by 'ACGT' is
                // accepted.
                if (null == SequenceUtilities.containsInvalidResidues(sequence, SequenceType.NUCLEOTIDE, false, false)) {
                    return AutoDetectStatus.ACCEPT_FILE;
                }
                else {
                    return AutoDetectStatus.REJECT_FILE;
                }
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File likelyQualitiesFile, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Subtask weights of 1 and 4 give the first subtask 20% of the progress bar and the second
        // 80%.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1.0, 4.0);
        int recordCount = 0;
        for (boolean inFirstPass : a.b) {
            progress.beginSubtask();
            InputStream in = null;
            try {
                in = new ProgressInputStream(progress, likelyQualitiesFile);
                if (isGzipped(likelyQualitiesFile)) {
                    in = new GZIPInputStream(in, 4096);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // The count from the previous pass serves as the total for the next one
                recordCount = parseRecords(reader, importCallback, progress, inFirstPass, recordCount);
            } finally {
                // The finally block releases the file even when parsing throws, including on
                // cancellation.
                GeneralUtilities.attemptClose(in);
            }
        }
    }

    private static int parseRecords(BufferedReader reader, ImportCallback importCallback, ProgressListener progress, boolean inFirstPass, int totalRecordCount) throws IOException, DocumentImportException {
        e useQualRecordParser = new e();
        String readingWord = inFirstPass ? "Found" : "Imported";
        int recordCount =0;
        while (true) {
            String description = readRecordName(reader);
            if (description == null) {
                return recordCount;
            }
            // Trailing ' length=' text is cut from the name, so 'r1 length=150' becomes 'r1'. A
            // match at index 0 is kept.
            final int indexOfLength = description.indexOf(" length=");
            if(indexOfLength > 0) {
                description = description.substring(0, indexOfLength);
            }
            // readSequenceLines stops before the '+' line, which the next line then requires, and
            // the sequence length is passed on to the quality step.
            CharSequence sequence = SequenceBuilder.createCompactCharSequence(readSequenceLines(reader));
            checkPrefix(reader.readLine(), "+");
            CompactQualityOnlyGraph graph = new CompactQualityOnlyGraph(useQualRecordParser.a(description, reader, sequence.length()));
            recordCount++;

            // Messages go out for each of the first 999 records and then every 1000th, e.g.
            // 'Imported 2,000 of 5,000 sequences'.
            if (recordCount < 1000 || recordCount % 1000 == 0) {
                String message = readingWord + String.format(" %,d", recordCount);
                // The first loop iteration in importDocuments passes 0, so its messages omit the
                // 'of' part.
                if (totalRecordCount > 0) {
                    message += String.format(" of %,d", totalRecordCount);
                }
                message += " sequences";
                // A true return from setMessage signals cancellation, which ends the import with
                // Canceled.
                if (progress.setMessage(message)) {
                    throw new DocumentImportException.Canceled();
                }
            }
            if (inFirstPass) {
                importCallback.addNucleotideSequenceNameOnFirstPass(description);
            } else {
                importCallback.addDocument(new DefaultNucleotideGraphSequence(description, null, sequence, null, graph));
            }
        }

    }

    private static String readRecordName(BufferedReader reader) throws IOException, DocumentImportException {
        while (true) {
            String name = reader.readLine();
            if (name == null) {
                return null;
            }
            // Blank lines come back as null and are skipped, so blank lines between records are
            // allowed. Any other line lacking '@' aborts the import.
            name = checkPrefix(name, "@");
            if (name != null) {
                return name;
            }
        }
    }

    /**
     * Returns the line without its first character. A null line, meaning end of file, throws, and
     * an empty line returns null so the caller decides what to do.
     */
    private static String checkPrefix(String line, String mustStartWith) throws IOException, DocumentImportException {
        if (line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if ("".equals(line)) {
            return null;
        }
        if (!line.startsWith(mustStartWith)) {
            throw new DocumentImportException("Line should have started with " + mustStartWith + ": " + line);
        }

        return line.substring(1);
    }

    private static CharSequence readSequenceLines(BufferedReader reader) throws IOException {
        StringBuilder seq = new StringBuilder();
        while (true) {
            // Marking before each line lets reset rewind to the start of the '+' line so the
            // caller still reads it. That line must fit within the mark limit.
            reader.mark(999999);
            String sequenceLine = reader.readLine();
            if (sequenceLine == null || sequenceLine.startsWith("+")) {
                break;
            }
            // Multi-line sequences are joined, so 'ACG' then 'TTA' gives 'ACGTTA'.
            seq.append(sequenceLine);
        }
        reader.reset();
        return seq;
    }

}
