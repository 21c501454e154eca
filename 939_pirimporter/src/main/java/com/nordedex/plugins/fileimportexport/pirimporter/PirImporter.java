/*
 * Reads PIR/NBRF text files into sequence documents. tentativeAutoDetect accepts a snippet that
 * starts with '>' followed by a known two-letter code and ';'. importDocuments parses records,
 * each made of a header line, a description line and sequence lines ended by '*', and takes the
 * sequence type from the header code. Each record's gapped string goes into sequenceStrings, kept
 * at the same index as its document in sequences. When more than one record is read and every
 * gapped string has the same length, both lists go to Utilities.a as one added document; otherwise
 * each document is added on its own.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class PirImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[] { ".pir" };
    }

    public String getFileTypeDescription() {
        return "PIR/NBRF sequences";
    }

    public String getUniqueId() {
        return "pir";
    }

    /**
     * The codes sit at positions 1 and 2 of a header such as ">P1;NAME", and these two codes give
     * amino acid sequences.
     */
    private static final String[] aminoAcidCodes = {"P1", "F1"};
    private static final String[] nucleotideCodes = {"DL", "DC", "RL", "RC", "N3", "N1"};

    public AutoDetectStatus tentativeAutoDetect(File file, String fileSnippet) {
        // The length test comes before charAt(3), so a short snippet such as ">P1" is rejected
        // instead of throwing; ">DL;abc" passes and yields the code "DL".
        if(!fileSnippet.startsWith(">") || fileSnippet.length() < 4 || fileSnippet.charAt(3) != ';') {
            return AutoDetectStatus.REJECT_FILE;
        }
        String code = fileSnippet.substring(1, 3);
        if(!Arrays.asList(aminoAcidCodes).contains(code) && !Arrays.asList(nucleotideCodes).contains(code)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    public void importDocuments(File file, ImportCallback ic, ProgressListener pl) throws IOException, DocumentImportException {
        FileReader fin = new FileReader(file);
        try {
            // Only fin is closed in the finally block, and br reads through it.
            BufferedReader br = new e(fin);

            List<String> sequenceStrings = new ArrayList<String>();
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            // An end of file reached before any record raises "File contains no data".
            boolean readAtLeastOneSequence = false;
            while(true) {
                String id = br.readLine();
                if(id == null) {
                    if(!readAtLeastOneSequence) {
                        throw new DocumentImportException("File contains no data");
                    }
                    break;
                }
                // Blank lines between records are skipped before the header is checked.
                while(id.equals("")) {
                    id = br.readLine();
                    if(id == null) {
                        break;
                    }
                }
                if(id == null) {
                    // Only blank lines remain at the end of the file, so stop reading.
                    break;
                }
                // A header needs at least one name character after ';', so ">P1;" alone is
                // rejected.
                if(!id.startsWith(">") || id.length() < 5 || id.charAt(3) != ';') {
                    throw new DocumentImportException("Invalid file format");
                }
                SequenceType sequenceType;
                String code = id.substring(1, 3);
                if(Arrays.asList(aminoAcidCodes).contains(code)) {
                    sequenceType = SequenceType.AMINO_ACID;
                } else {
                    if(Arrays.asList(nucleotideCodes).contains(code)) {
                        sequenceType = SequenceType.NUCLEOTIDE;
                    } else {
                        throw new DocumentImportException("Invalid file format");
                    }
                }
                // The name is everything after ';', so ">N3;XYZ" gives "XYZ".
                String sequenceName = id.substring(4);
                // The line after the header is taken as the description as it stands.
                String sequenceDescription = br.readLine();
                if(sequenceDescription == null) {
                    throw new DocumentImportException("No sequenceBuilder in file");
                }                                                               
                StringBuilder sequenceBuilder = new StringBuilder();
                String line = br.readLine();
                // A first sequence line of exactly "//" is not added to the sequence.
                if(!"//".equals(line)) {
                    sequenceBuilder.append(line);
                }
                // Lines are joined with no separator until the text ends in '*' or the file ends,
                // so "AC GT" and then "TT*" become "AC GTTT*".
                while(true) {
                    if(sequenceBuilder.toString().endsWith("*")) {
                        break;
                    }
                    line = br.readLine();
                    if(line == null) {
                        break;
                    }
                    sequenceBuilder.append(line);
                }
                if(sequenceBuilder.length() == 0) {
                    throw new DocumentImportException("No sequenceBuilder in file");
                }                
                if(!sequenceBuilder.toString().endsWith("*")) {
                    throw new DocumentImportException("Sequence never terminated");                
                }
                // This drops the terminating '*', which the check above guarantees is present.
                sequenceBuilder.setLength(sequenceBuilder.length() - 1);
                try {
                     // Remove the spaces and replace any '.' with '-'
                    String sequence = sequenceBuilder.toString().replace(" ", "").replace(".", "-");
                    sequenceStrings.add(sequence);
                    // The document receives the current time and the sequence with its '-' gaps
                    // removed, while sequenceStrings keeps the gapped form.
                    SequenceDocument doc = Utilities.a(sequenceType, sequenceName, sequenceDescription, new Date(), null, sequence.replace("-", ""));
                    sequences.add(doc);
                    readAtLeastOneSequence = true;
                } catch(IllegalArgumentException ex) {
                    throw new DocumentImportException("Could not create sequence: " + ex.getMessage(), ex);
                }
            }
            // Lengths are compared on the gapped strings, so "A-C" and "AGC" count as equal.
            if(sequences.size() > 1) {
                boolean hasSameLengths = true;
                int sequenceLength = sequenceStrings.get(0).length();
                for(int i=1; i<sequences.size(); i++) {
                    if(sequenceStrings.get(i).length() != sequenceLength) {
                        hasSameLengths = false;
                        break;
                    }
                }
                if(hasSameLengths) {
                    try {
                        ic.addDocument(Utilities.a(sequences, sequenceStrings, file.getName()));
                    } catch(IllegalArgumentException ex) {
                        throw new DocumentImportException("Could not create alignment: " + ex.getMessage(), ex);
                    } catch(IllegalStateException ex) {
                        throw new DocumentImportException("Could not create alignment: " + ex.getMessage(), ex);
                    }
                } else {
                    for(SequenceDocument doc : sequences) {
                        ic.addDocument(doc);
                    }
                }
            } else if(sequences.size() == 1) {
                ic.addDocument(sequences.get(0));
            }
        } finally {
            fin.close();
        }
    }
}
