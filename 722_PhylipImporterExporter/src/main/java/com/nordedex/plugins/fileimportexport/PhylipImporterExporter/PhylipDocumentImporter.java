/*
 * Imports a PHYLIP alignment file as one alignment document. importDocuments reads the header line
 * for the sequence count and the length, then tries readInterleaved and, if that returns false,
 * readSequential. Each of these opens the file again, skips the header and fills the shared names
 * and builders arrays. The gapped strings become the alignment rows, while gap-stripped copies
 * become the sequence documents, each with a type guessed from its own residues.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

class PhylipDocumentImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[] {".phy", ".phylip"};
    }

    public String getFileTypeDescription() {
        return "PHYLIP format";
    }

    public String getUniqueId() {
        return "phylip";
    }

    /**
     * Only the first line is inspected, and it must start with two positive integers. For example,
     * "5 120" yields MAYBE while "5" or "x 120" is rejected. Extra terms after the second are
     * tolerated here, though importDocuments demands exactly two.
     */
    public AutoDetectStatus tentativeAutoDetect(final File file, final String firstLineOfFile) {
        String[] terms = firstLineOfFile.trim().split("\\s+");
        if (terms.length < 2)
            return AutoDetectStatus.REJECT_FILE;
        try {
            int numSequences = Integer.parseInt(terms[0]);
            int sequenceLength = Integer.parseInt(terms[1]);
            if (numSequences <= 0 || sequenceLength <= 0)
                return AutoDetectStatus.REJECT_FILE;
        } catch (NumberFormatException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }

    public void importDocuments(final File file, final ImportCallback callback, final ProgressListener progressListener)
            throws IOException, DocumentImportException {
        FileReader fr = new FileReader(file);
        try {
            // This reader is used only for the header line; the layout readers below open their
            // own readers on the file.
            String line = new BufferedReader(fr).readLine();

            if (line == null)
                throw new DocumentImportException("File contains no data");
            line = line.trim();

            int length;
            int numSeqs;
            String[] terms = line.split("\\s+");
            if (terms.length != 2)
                throw new DocumentImportException("invalid file format: expected two numbers, got " + line);
            try {
                // The header order is count and then length, so "3 40" gives numSeqs 3 and length
                // 40.
                length = Integer.parseInt(terms[1]);
                numSeqs = Integer.parseInt(terms[0]);
                if (length <= 0 || numSeqs <= 0)
                    throw new DocumentImportException("invalid file format: length and sequence count should be > 0, got " + length + ", " + numSeqs);
            } catch (NumberFormatException e) {
                throw new DocumentImportException("invalid file format: expected two numbers, got " + line);
            }
            String[] names = new String[numSeqs];
            StringBuilder[] builders = new StringBuilder[numSeqs];

            // try the interleaved layout first, then fall back to the sequential one
            if (!readInterleaved(file, numSeqs, length, names, builders) && !readSequential(file, numSeqs, length, names, builders))
                throw new DocumentImportException("invalid file format");
            DefaultSequenceDocument[] sequences = new DefaultSequenceDocument[numSeqs];
            for (int i = 0; i < numSeqs; i++) {
                // Gaps are removed before guessing the type, so each sequence document holds only
                // residues, while the gapped text stays in builders for the alignment rows.
                final String seqData = builders[i].toString().replace("-", "");
                SequenceType type = Utils.guessSequenceType(seqData);
                if (type == null)
                    throw new DocumentImportException("Could not determine sequence type");
                try {
                    sequences[i] = SequenceUtilities.createSequenceDocument(type, names[i], "", seqData, new Date());
                } catch (Exception ex) {
                    throw new DocumentImportException(ex.getMessage(), ex);
                }
            }
            final String[] paddedSequences = new String[numSeqs];
            // Every row must match the first row's gapped length; the header length is not
            // compared at this point.
            final int alignmentLength = builders[0].length();
            for (int i = 0; i < numSeqs; i++) {
                paddedSequences[i] = builders[i].toString();
                if (paddedSequences[i].length() != alignmentLength)
                    throw new DocumentImportException("All sequences (including gaps) in an alignment should be the same length");
            }

            callback.addDocument(new DefaultAlignmentDocument(sequences, paddedSequences, "", null, file.getName(), ProgressListener.EMPTY));
        }
        finally {
            fr.close();
        }
    }

    /**
     * Reads one record per sequence. The first whitespace-split token of the record's first line
     * is taken as the name, and every later token on that line and on following lines is appended.
     * Because split uses single whitespace characters, runs of spaces produce empty tokens that
     * add nothing. Running out of lines returns false.
     */
    boolean readSequential(File file, int numSeqs, int length, String[] names, StringBuilder[] builders) throws IOException {
        final LineNumberReader reader = new LineNumberReader(new FileReader(file));
        String line;
        reader.readLine(); // first line is assumed to have already been processed elsewhere
        for (int i = 0; i < numSeqs; i++) {
            boolean firstLine = true;
            builders[i] = new StringBuilder();
            // The check happens per line, so a row can overshoot: with length 10, a 12-character
            // data line leaves 12 characters in the builder.
            while (builders[i].length() < length) {
                line = reader.readLine();
                if (line == null)
                    return false;
                String[] tokens = line.split("\\s");

                if (tokens.length == 0)
                    return false;
                int offset = 0;
                if (firstLine) {
                    names[i] = tokens[0];
                    offset++;
                }
                for (int token = offset; token < tokens.length; token++) {
                    builders[i].append(tokens[token]);
                }
                firstLine = false;
            }
        }
        return true;
    }

    /**
     * Reads blocks of numSeqs lines, each block followed by one blank line or by end of file. Only
     * the first block creates the builders and takes names; later blocks append to the same rows
     * by position. A partial block or any other layout returns false, which makes importDocuments
     * fall back to the sequential reader.
     */
    boolean readInterleaved(File file, int numSeqs, int length, String[] names, StringBuilder[] builders) throws IOException, DocumentImportException {
        final LineNumberReader reader = new LineNumberReader(new FileReader(file));
        String line;

        reader.readLine(); // first line is assumed to have already been processed elsewhere
        boolean firstBlock = true;
        boolean reachedEnd = false;
        while (!reachedEnd) {
            int i = 0;
            while (i < numSeqs) {
                line = reader.readLine();
                if (line == null) {
                    if (i == 0) {
                        reachedEnd = true;
                        break;
                    } else {
                        return false;  // ended in the middle of a block
                    }
                }
                else if (line.equals("")) {
                    // A blank line is only allowed where a block would begin, and only if nothing
                    // but blank lines follows up to end of file. Any further text means the layout
                    // is not interleaved.
                    if (i != 0)
                        return false;
                    do {
                        line = reader.readLine();
                        if (line == null)
                            return true;
                    } while (line.equals(""));
                    return false;
                }
                String[] tokens = line.split("\\s");
                int offset = 0;
                if (firstBlock) {
                    if (tokens.length == 0)
                        throw new DocumentImportException("No sequence tokens");
                    builders[i] = new StringBuilder();
                    // A first token longer than 10 characters is kept as sequence text; the pass
                    // after the loop separates it again by length.
                    if (tokens[0].length() <= 10) {
                        names[i] = tokens[0];
                        offset++;
                    }
                }
                for (int token = offset; token < tokens.length; token++) {
                    builders[i].append(tokens[token]);
                }
                i++;
            }
            // Exactly one line is consumed between blocks, and it must be empty or the end of the
            // file.
            line = reader.readLine();
            if (line != null && line.length() != 0)
                return false;
            firstBlock = false;
        }
        for (int i = 0; i < builders.length; i++) {
            // Any text beyond the header length is taken to be a name glued to the data. For
            // example, with length 5 the builder "Homo_sapiensACGTA" has 17 characters, giving an
            // excess of 12, the name "Homo_sapiens" and the row "ACGTA".
            int charsAfterLengthLimit = builders[i].length() - length;
            if (charsAfterLengthLimit > 0) {
                names[i] = builders[i].substring(0, charsAfterLengthLimit);
                builders[i] = builders[i].delete(0, charsAfterLengthLimit);
            }
        }
        return true;
    }

    public boolean isProOnly() {
        return true;
    }
}
