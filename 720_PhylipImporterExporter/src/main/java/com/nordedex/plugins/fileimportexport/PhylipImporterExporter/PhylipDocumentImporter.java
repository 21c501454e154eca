/*
 * Reads PHYLIP alignment files into a single alignment document. The header line gives the
 * sequence count and the aligned length. importDocuments checks that header, then tries
 * readInterleaved and, if that rejects the layout, readSequential; each reopens the file and fills
 * the same names and sequences arrays. Gapped rows go into the alignment unchanged, while each row
 * stripped of "-" becomes a sequence document whose type is guessed from its residues.
 * tentativeAutoDetect applies the same two-positive-integers test to the start of a file so the
 * host can offer this importer.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.fileimportexport.e;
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
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

/**
 *  Import of Phylip files
 */
class PhylipDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".phy", ".phylip"};
    }

    public String getFileTypeDescription() {
        return "PHYLIP format";
    }

    public String getUniqueId() {
        return "phylip";
    }

    /**
     * Only marks a file as a candidate: the first two whitespace-separated tokens must both parse
     * as integers above zero, so "3 120" gives MAYBE while "3 abc", "0 120" or a single token give
     * REJECT_FILE.
     */
    public AutoDetectStatus tentativeAutoDetect(File potentialFile, String firstFewLines) {
        final String[] tokens = firstFewLines.trim().split("\\s+");
        if(tokens.length < 2)
            return AutoDetectStatus.REJECT_FILE;
        try {
		    int seqCount = Integer.parseInt(tokens[0]);
		    int seqLength = Integer.parseInt(tokens[1]);
            if(seqCount > 0 && seqLength > 0)
                return AutoDetectStatus.MAYBE;
		} catch (NumberFormatException e1) {
			return AutoDetectStatus.REJECT_FILE;
		}
	    return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // just for closing the reader
        FileReader unbufferedFileReader = new FileReader(file);

        try {
            // This reader only reads the header; both parsers below open their own readers on the
            // file and skip the header again.
            BufferedReader reader = new e(unbufferedFileReader);
            String firstLine = reader.readLine();
            if(firstLine == null)
                throw new DocumentImportException("File contains no data");
            firstLine = firstLine.trim();

            String[] tokens = firstLine.split("\\s+");
            // Exactly two tokens are required here, which is stricter than auto-detection, since
            // that ignores anything after the second token.
            if(tokens.length != 2)
                throw new DocumentImportException("invalid file format: expected two numbers, got " + firstLine);
            int seqLength, seqCount;
            try {
                seqLength = Integer.parseInt(tokens[1]);
                seqCount = Integer.parseInt(tokens[0]);

                // Both values must be positive; this also guarantees that sequences[0] exists when
                // the alignment length is taken below.
                if(seqLength <= 0 || seqCount <= 0)
                    throw new DocumentImportException("invalid file format: length and sequence count should be > 0, got " +
                                                           seqLength + ", " + seqCount);
            } catch (NumberFormatException e1) {
                throw new DocumentImportException("invalid file format: expected two numbers, got " + firstLine);
            }

            String[] names = new String[seqCount];
            StringBuilder[] sequences = new StringBuilder[seqCount];

            // Interleaved is tried first; readSequential recreates the builder and name of every
            // record it reaches, so partial results from a failed interleaved pass are
            // overwritten.
            if(!readInterleaved(file, seqCount, seqLength, names, sequences) &&
               !readSequential(file, seqCount, seqLength, names, sequences)) {
                throw new DocumentImportException("invalid file format");
            }

            DefaultSequenceDocument[] sequencesAsVector = new DefaultSequenceDocument[seqCount];

            for (int i = 0; i < sequencesAsVector.length; i++) {
                // Gaps are removed only for the standalone sequence documents, so the type guess
                // and the stored residues both see the ungapped string, e.g. "AC-GT" becomes
                // "ACGT".
                String seq = sequences[i].toString().replace("-", "");
                final SequenceType sequenceType = Utils.guessSequenceType(seq);
                if(sequenceType == null) {
                    throw new DocumentImportException("Could not determine sequence type");
                }
                try {
                    sequencesAsVector[i] = SequenceUtilities.createSequenceDocument(sequenceType, names[i], "", seq, new Date());
                } catch(Exception e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }

            String[] gappedSequences = new String[seqCount];
            // The alignment length comes from the first row as read, not from the header value,
            // and every row must match it with gaps counted.
            int alignmentLength = sequences[0].length();
            for (int i = 0; i < gappedSequences.length; i++)
            {
                gappedSequences[i] = sequences[i].toString();
                if(gappedSequences[i].length() != alignmentLength) {
                    throw new DocumentImportException("All sequences (including gaps) in an alignment should be the same length");
                }
            }

            documentCallback.addDocument(new DefaultAlignmentDocument(sequencesAsVector, gappedSequences, "", null,
                    file.getName(), ProgressListener.EMPTY));
        } finally {
            unbufferedFileReader.close();
        }
    }

    /**
     * Sequential layout: each record starts with a line whose first token is the name, followed by
     * data tokens, and continues over further lines until at least seqLength characters are
     * gathered. It returns false if the file ends early. With seqLength 8, "s1 ACGT" then "ACGT"
     * completes record s1, and the next line starts record two.
     */
    boolean readSequential(File file, int seqCount, int seqLength, String[] names, StringBuilder[] sequences) throws IOException {
        BufferedReader reader = new e(new FileReader(file));
        reader.readLine();       // skip "n seq_len" line

        for(int i = 0; i < seqCount; i++) {
            boolean firstLine = true;
            sequences[i] = new StringBuilder();

            while(sequences[i].length() < seqLength) {
                String line = reader.readLine();
                if(line == null)
                    return false;

                // Splitting on single whitespace characters gives empty tokens for runs of spaces;
                // appending them adds nothing to the row.
                String[] tokens = line.split("\\s");
                if(tokens.length == 0)
                    return false;

                int j = 0;
                if(firstLine)
                    names[i] = tokens[j++];

                for(; j<tokens.length; j++)
                    sequences[i].append(tokens[j]);

                firstLine = false;
            }
        }
        return true;
    }

    /**
     * Interleaved layout: each block holds one line per sequence, with names in the first block,
     * and blocks are separated by a blank line. It returns false when the text does not fit, e.g.
     * the file ends partway through a block or a block is followed by something other than a blank
     * line.
     */
    boolean readInterleaved(File file, int seqCount, int seqLength, String[] names, StringBuilder[] sequences) throws IOException, DocumentImportException {
        BufferedReader reader = new e(new FileReader(file));
        reader.readLine();                  // skip "n seq_len" line

        boolean firstCycle = true;
        boolean done = false;
        while(!done) {
            for(int i = 0; i < seqCount; i++) {
                String line = reader.readLine();
                if(line == null) {
                   // End of file is accepted only where a block would begin, so a block with fewer
                   // than seqCount lines fails.
                   if(i != 0)           // interleaved file should end with i == 0
                       return false;
                    done = true;
                    break;
                }

                // A blank line where a block should start passes only if nothing but blank lines
                // follows up to end of file; a blank line inside a block fails.
                if(line.equals("")) {   // should contain sequences
                    if(i == 0) {
                        do {            // if there is something *after* empty lines, then the file is bad
                            line = reader.readLine();
                            if(line == null)
                                return true;
                        } while(line.equals(""));

                        return false;
                    } else {
                        return false;
                    }
                    }
                String[] tokens = line.split("\\s");

                int  j = 0;
                // Only the first block creates the builders and may carry names; later blocks
                // append by row index, so rows must keep the same order in every block.
                if(firstCycle) {
                    if(tokens.length == 0)
                        throw new DocumentImportException("No sequence tokens");

                    sequences[i] = new StringBuilder();
                    if(tokens[0].length() <= 10) {  // a short first token is taken as the name
                        names[i] = tokens[j++];
                    }
                }

                 for(; j<tokens.length; j++)   // remaining tokens are sequence data
                    sequences[i].append(tokens[j]);

            }
            // After a full block the next line must be blank or end of file; any other text means
            // the rows are not in interleaved form.
            String line = reader.readLine();
            if(line != null && line.length() != 0)
                return false;

            firstCycle = false;
        }

        // names longer than 10 characters were read as part of the sequence; split them off
        for(int i = 0; i<sequences.length; i++) {
            // With seqLength 5 and the line "LongSequenceName ACGTA", the 16-character token is
            // appended, the row holds 21 characters, extra is 16, and the name becomes
            // "LongSequenceName", leaving "ACGTA".
            int extra = sequences[i].length() - seqLength;
            if(extra > 0) {
                 names[i] = sequences[i].substring(0, extra);
                 sequences[i] = sequences[i].delete(0, extra);
            }
        }

        return true;
    }
}
