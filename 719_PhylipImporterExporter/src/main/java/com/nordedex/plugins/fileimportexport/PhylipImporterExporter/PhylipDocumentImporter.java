package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

class PhylipDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".phy", ".phylip"};
    }

    public String getFileTypeDescription() {
        return "PHYLIP alignment";
    }

    public String getUniqueId() {
        return "phylip";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstBytesAsString) {
        // Accepts any input whose first two whitespace-separated tokens are positive integers,
        // e.g. " 6 136"; this only gives MAYBE, because many formats could begin that way.
        String[] words = firstBytesAsString.trim().split("\\s+");
        if(words.length < 2) {
            return AutoDetectStatus.REJECT_FILE;
        }
        try {
            int numSeqs = Integer.parseInt(words[0]);
            int seqLen = Integer.parseInt(words[1]);
            if(numSeqs <= 0 || seqLen <= 0) {
                return AutoDetectStatus.REJECT_FILE;
            }

        } catch(NumberFormatException e) {
            return AutoDetectStatus.REJECT_FILE;
        }


        return AutoDetectStatus.MAYBE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            g in = new g(reader);

            String line = in.readLine();
            if(line == null) {
                throw new DocumentImportException("File contains no data");
            }
            // The header is read separately from the two parsers below; each parser reopens the
            // file and skips this line itself.
            line = line.trim();
            String[] values = line.split("\\s+");
            int length = 0;
            int numSeqs = 0;
            if(values.length != 2) {
                throw new DocumentImportException("invalid file format: expected two numbers, got " + line);
            }

            try {
                // Note the order: in PHYLIP the count comes first and the length second.
                length = Integer.parseInt(values[1]);
                numSeqs = Integer.parseInt(values[0]);
                if(length <= 0 || numSeqs <= 0) {
                    throw new DocumentImportException("invalid file format: length and sequence count should be > 0, got " + length + ", " + numSeqs);
                }
            } catch(NumberFormatException e) {
                throw new DocumentImportException("invalid file format: expected two numbers, got " + line);
            }

            String[] names = new String[numSeqs];
            StringBuilder[] sequences = new StringBuilder[numSeqs];
            // Interleaved is tried first; sequential is the fallback, refilling the same arrays
            // from a fresh read.
            boolean parseSuccessful = readInterleaved(file, numSeqs, length, names, sequences);
            if(!parseSuccessful) {
                parseSuccessful = readSequential(file, numSeqs, length, names, sequences);

            }
            if(!parseSuccessful) {
                throw new DocumentImportException("invalid file format");
            }

            DefaultSequenceDocument[] docs = new DefaultSequenceDocument[numSeqs];

            boolean containsNucl = false;
            boolean containsProt = false;
            int numNucleotideSeqs = 0;
            int numAaSeqs = 0;
            for(int i=0; i<docs.length; i++) {
                String unalignedSequence = sequences[i].toString();
                // Gaps are removed before type detection and document creation; the gapped text is
                // kept separately for the alignment below.
                unalignedSequence = unalignedSequence.replace("-", "");
                // Check for invalid chars
                String invalidNucleotides = SequenceUtilities.containsInvalidResidues(unalignedSequence, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
                // containsInvalidResidues returns non-null when something invalid is found, so
                // containsNucl means "has characters invalid as nucleotides".
                if(invalidNucleotides != null) {
                    containsNucl = true;
                }
                String invalidAminoAcids = SequenceUtilities.containsInvalidResidues(unalignedSequence, SequenceDocument.Alphabet.PROTEIN, false, false);
                if(invalidAminoAcids != null) {
                    containsProt = true;
                }
                
                // Guess nucleotide or protein
                SequenceType type = Utils.guessSequenceType(unalignedSequence);
                if(type == SequenceType.NUCLEOTIDE) {
                    numNucleotideSeqs++;
                }
                else if(type == SequenceType.AMINO_ACID) {
                    numAaSeqs++;
                }
                else {
                    throw new DocumentImportException("Could not determine sequence type. Sequence contains characters that are neither nucleotides nor amino acids");
                }

            }
            // Characters invalid under both alphabets are rejected; any character invalid as a
            // nucleotide forces protein, and otherwise a majority vote decides, with ties going to
            // nucleotide.
            if(containsProt && containsNucl) {
                throw new DocumentImportException("Could not determine sequence type. Sequence contains characters that are neither nucleotides nor amino acids");
            }
            SequenceType type = SequenceType.NUCLEOTIDE;
            if(containsNucl || numAaSeqs > numNucleotideSeqs) {
                type = SequenceType.AMINO_ACID;
            }

            for(int i=0; i<docs.length; i++) {
                String unalignedSequence = sequences[i].toString();
                unalignedSequence = unalignedSequence.replace("-", "");
                try {
                    docs[i] = (DefaultSequenceDocument)SequenceUtilities.createSequenceDocument(type, names[i], "", unalignedSequence, new Date());
                } catch (Exception e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }

            String[] trimmedSequences = new String[numSeqs];
            // Every gapped sequence must match the first one's length; the header length is not
            // compared here.
            int len = sequences[0].length();
            for(int i=0; i<numSeqs; i++) {
                try {
                   trimmedSequences[i] = StringUtilities.extract(sequences[i]);
                } catch (IllegalArgumentException e) {
                    trimmedSequences[i] = sequences[i].toString();
                } catch (OutOfMemoryError e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
                if(trimmedSequences[i].length() != len) {
                    throw new DocumentImportException("All sequences (including gaps) in an alignment should be the same length");
                }
            }
            importCallback.addDocument(new DefaultAlignmentDocument(docs, trimmedSequences, "", null, file.getName(), ProgressListener.EMPTY));
        }
        finally {
            reader.close();
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    //interleaved format example:
    /*
    6           136
    Dapidium    CATCGTTAGGTCGACGACGGGGCCT ...
    Unio        ATAGGTAGGTCATTACAGGCTAGAT ...
    Porifera    AATCGTTAGACAGCCCAGCACGTGT ...
    Limulus     AATCGTTAAACAGTTCGAGACTGTC ...
    Chiton      GACTAATGGACCGTTAGGTCATTAC ...
    Balanomorp  CCCCTTAGACAGAATCGTTAGGTAA ...

    GGAGG GGCCT TCTTA CTCCA CAGGT TTCCT
    GGG TGGCT CAGGC TCATT GGGTT TGCCA TAGGC
    CTGCC TCGCC GTCGC CGCAT ATAG GAGC CTCCC
    CTGCC GTGGC ACATC ACAG TTTG GGTT CTTCT
    ACAG TCCGA TAGAG TCGGC CCAG TACGT
    AAAGAA TCCGG CGCTT GCTCA ATCCA CTAGG
     */

    /**
     * returns false if doesn't follow sequential format.
     *
     * @param file file to read
     * @param numSeqs number of sequences
     * @param length length of alignment
     * @param names array to fill with sequence names
     * @param sequences array to fill with sequences
     * @return true iff format followed
     * @throws IOException iff there is a problem reading file
     */
    boolean readSequential(File file, int numSeqs, int length, String[] names, StringBuilder[] sequences) throws IOException {
        FileReader reader = new FileReader(file);
        g in = new g(reader);
        try {
            in.readLine(); //read first line - contains length and numSeqs
            for(int i=0; i<numSeqs; i++) {
                boolean first=true;
                sequences[i] = new StringBuilder(length);
                while(sequences[i].length() < length) {
                    String line = in.readLine();
                    if(line == null) {
                        return false;
                    }
                    // Splitting on a single whitespace character gives empty tokens for runs of
                    // spaces; they append nothing.
                    String[] words = line.split("\\s");
                    if(words.length == 0) {
                        return false;
                    }
                    int firstIndex = 0;
                    if(first) {
                        // Only the first line of each sequence carries its name, as its first
                        // token; later lines are all residues.
                        names[i] = words[0];
                        firstIndex=1;
                    }
                    for(int j=firstIndex; j<words.length; j++) {
                        sequences[i].append(words[j]);
                    }
                    first = false;
                }
            }
            return true;
        } finally {
            in.close();
        }
    }

    /** returns false unless completely follows interleaved format,
     *
     * Throws a DocumentImportException if the first block contains a line without sequence tokens
     * 
     * @param file contains alignment data
     * @param numSeqs number of sequences in alignment
     * @param alignmentLength number of residues/bases in the alignment
     * @param names array to fill with sequence names
     * @param sequences array to fill with sequences/alignments
     * @return true iff follows interleaved format
     */
    boolean readInterleaved(File file, int numSeqs, int alignmentLength, String[] names, StringBuilder[] sequences) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        g in = new g(reader);
        try {
            in.readLine();
            boolean firstLoop = true;
            boolean donech = false;
            while(!donech) {
                int i;
                for (i=0; i<numSeqs; i++) {
                    String line = in.readLine();
                    if (line != null) { //still more to read
                        // An empty line in a block is invalid, except when it starts a block and
                        // only blank lines follow to end of file.
                        if(line.equals("")) {
                            if(i == 0) { //blank line where a block should start
                                while(true) { //only trailing blank lines are allowed here
                                    line = in.readLine();
                                    if(line == null) {
                                        return true;
                                    }
                                    if(!line.equals("")) {
                                        break;
                                    }
                                }
                            }
                            return false;
                        }
                        String[] seqs = line.split("\\s");
                        // Builders exist only after the first block, so a short first block leaves
                        // later entries null.
                        if (firstLoop) { //memory allocation..must occur at first step of this block
                            if (seqs.length == 0) {
                                throw new DocumentImportException("No sequence tokens");
                            }
                            // In the first block the name is appended together with the residues;
                            // it is split off by length at the end.
                            sequences[i] = new StringBuilder(alignmentLength);
                        }
                        for (int j = 0; j < seqs.length; j++) {
                            sequences[i].append(seqs[j]);
                        }
                    } else { //null line
                        if(i == 0) {//finished
                            donech = true;
                            break;
                        }
                        return false; //ran out of lines in the middle of a block
                    }
                }
                //check for blank line between blocks
                String line = in.readLine();
                // Blocks must be separated by one empty line or reach end of file; a line that is
                // neither makes the parse fail over to sequential.
                if(line != null && line.length() != 0) {
                    return false;
                }

                firstLoop = false;

            }
            //the names are at the start of the first block's lines
            for(int i=0; i<numSeqs; i++) {
                // Whatever exceeds the header length is taken as the name: "Unio" plus 136 bases
                // gives 140 characters, so 4 are removed. Nothing is removed when the line is not
                // too long, which leaves names[i] null.
                int numCharsToRemove = sequences[i].length() - alignmentLength;
                if(numCharsToRemove > 0) {
                    names[i] = sequences[i].substring(0, numCharsToRemove);
                    sequences[i] = sequences[i].delete(0, numCharsToRemove);
                }
            }
            return true;
        } finally {
            in.close();
        }
    }
}
