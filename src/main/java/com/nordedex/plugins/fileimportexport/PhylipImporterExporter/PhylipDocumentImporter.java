/*
 * Reads a PHYLIP alignment file into a single alignment document. The header line gives the
 * sequence count and the aligned length, and importDocuments checks both. It then lets
 * readInterleaved fill the shared names and sequence-builder arrays, and falls back to
 * readSequential if that fails; each reader reopens the file and skips the header. The filled
 * builders yield two views: gap-free sequences, whose type is guessed from their letters, and the
 * gapped rows, which must all have the same length. tentativeAutoDetect looks only at the first
 * two tokens and never claims a file for certain.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

public class PhylipDocumentImporter extends DocumentFileImporter {
     public String[] getPermissibleExtensions() {
        return new String[] {".phy", ".phylip"} ;
    }

    public String getFileTypeDescription() {
        return "PHYLIP format";
    }

    /**
     * Because the whole trimmed text is split, the first two tokens are taken even if they sit on
     * separate lines. For "3 10" followed by sequence lines, both parse as positive numbers and
     * the answer is MAYBE, while "3 x" or "0 10" is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContents) {
        String[] firstLine = fileContents.trim().split("\\s+");
        if(firstLine.length < 2) {
            return AutoDetectStatus.REJECT_FILE;
        }
        try {
            int numSequences = Integer.parseInt(firstLine[0]);
            int maxLength = Integer.parseInt(firstLine[1]);
            if(numSequences <= 0 || maxLength <= 0) {
                return AutoDetectStatus.REJECT_FILE;
            }
        } catch(NumberFormatException ex) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        if(!reader.ready())
            throw new DocumentImportException("File contains no data");
        String firstLine = reader.readLine().trim();
        // Each single whitespace character is a separator, so the header must split into exactly
        // two fields, with the count first and the length second.
        String[] firstLineSplit = firstLine.split("\\s");
        if(firstLineSplit.length != 2) {
            throw new DocumentImportException("invalid file format: expected two numbers, got " + firstLine);
        }
        int seqLen;
        int numSeqs;
        try{
            seqLen  = Integer.parseInt(firstLineSplit[1]);
            numSeqs = Integer.parseInt(firstLineSplit[0]);
            if(seqLen <= 0 || numSeqs <=0) {
                throw new DocumentImportException("invalid file format: length and sequence count should be > 0, got "+seqLen+", "+numSeqs);
            }
        } catch(NumberFormatException ex) {
            throw new DocumentImportException("invalid file format: expected two numbers, got " + firstLine);
        }
        
        String[] names = new String[numSeqs];
        StringBuilder[] sequenceStrings = new StringBuilder[numSeqs];
        // Both readers write into the same arrays. readSequential creates a fresh builder for
        // every sequence and sets every name, so whatever a failed interleaved pass left behind is
        // replaced.
        if(!readInterleaved(file, numSeqs, names, sequenceStrings)){
            if(!readSequential(file, numSeqs, seqLen, names, sequenceStrings)) {
                throw new DocumentImportException("invalid file format");
            }
        }

        DefaultSequenceDocument[] sequenceDocuments = new DefaultSequenceDocument[numSeqs];
        for(int i=0; i<numSeqs; i++) {
            // Gaps are stripped only for the sequence documents and for type guessing; the gapped
            // rows are kept for the alignment built below.
            String sequenceString = sequenceStrings[i].toString().replace("-", "");
            SequenceType sequenceType = Utils.guessSequenceType(sequenceString);
            if(sequenceType == null) {
                throw new DocumentImportException("Sequence String contained invalid characters");
            }
            if(sequenceType.equals(SequenceType.NUCLEOTIDE)) {
                sequenceDocuments[i] = new DefaultNucleotideSequence(names[i], "", sequenceString, new Date());
            } else if(sequenceType.equals(SequenceType.AMINO_ACID)) {
                sequenceDocuments[i] = new DefaultAminoAcidSequence(names[i], "", sequenceString, new Date());
            }

        }

        String[] alignedStrings = new String[numSeqs];
        // Lengths are compared with gaps included, so rows "AC-GT" and "ACGGT" both pass at 5,
        // while a 4-character row throws.
        int alignedLength = sequenceStrings[0].length();
        for(int i=0; i<numSeqs; i++) {
            alignedStrings[i] = sequenceStrings[i].toString();
            if(alignedStrings[i].length() != alignedLength) {
               throw new DocumentImportException("All sequences (including gaps) in an alignment should be the same length");
            }
        }
        callback.addDocument(new DefaultAlignmentDocument(sequenceDocuments, null, alignedStrings, "", null, file.getName()));
    }

    /**
     * Each sequence starts on a new line whose first token is its name. Further tokens on that
     * line and on following lines are appended until the builder holds at least seqLen characters.
     * With seqLen 6, the lines "s1 ACG" then "TTA" give the name s1 and the sequence ACGTTA.
     * Running out of lines before all numSeqs sequences are filled returns false.
     */
    public boolean readSequential(File file, int numSeqs, int seqLen, String[] names, StringBuilder[] sequenceStrings) throws IOException {
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        reader.readLine();
        for(int i = 0; i < numSeqs; i++) {
            boolean hasName = true;
            sequenceStrings[i] = new StringBuilder();
            while (sequenceStrings[i].length() < seqLen) {
                if(!reader.ready()) {
                    return false;
                }
                String lineStr = reader.readLine();
                String[] line = lineStr.split("\\s");
                if(line.length == 0) {
                    return false;
                }
                int j = 0;
                if(hasName){
                    names[i] = line[j++];
                    hasName = false;
                }
                while(j<line.length) {
                    sequenceStrings[i].append(line[j++]);
                }
            }
        }
        return true;
    }

    /**
     * Reads blocks of numSeqs lines, one line per sequence, and each block must be followed by a
     * blank line or the end of the file. Any other line after a block means the file is not
     * interleaved, and false is returned. Only the first block carries names and creates the
     * builders; in every block the tokens after the first are appended.
     */
    public boolean readInterleaved(File file, int numSeqs, String[] names, StringBuilder[] sequenceStrings) throws IOException {
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        reader.readLine();
        boolean hasName = true;
        while(reader.ready()) {


            for(int i =0; i< numSeqs; i++) {
                if(!reader.ready()) {
                    return false;
                }
                String lineStr = reader.readLine();
                // A blank line where a block would begin is taken as the end of the data, which is
                // valid only if every remaining line is blank too.
                if(i==0 && lineStr.equals("")) {
                    while(reader.ready()) {
                        String blankLine = reader.readLine();
                        if(!blankLine.equals("")) {
                            return false;
                        }
                    }
                    return true;
                }

                String[] line = lineStr.split("\\s");
                if(hasName) {
                    sequenceStrings[i] = new StringBuilder();
                    // Names are limited to 10 characters. A longer first token such as
                    // "ABCDEFGHIJACGT" becomes the name "ABCDEFGHIJ", with "ACGT" as the start of
                    // the sequence.
                    if(line[0].length() <=10) {
                        names[i] = line[0];
                    } else {
                        names[i] = line[0].substring(0, 10);
                        sequenceStrings[i].append(line[0].substring(10));
                    }
                }
                for(int j=1; j<line.length; j++) {
                    sequenceStrings[i].append(line[j]);
                }
            }
            String nextLine = reader.readLine();
            // Every block after the first holds continuation rows, so hasName stays false for the
            // rest of the file.
            if(nextLine == null || nextLine.length() == 0) {
                hasName = false;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
