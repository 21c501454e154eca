/*
 * Reads a PIR/NBRF text file into sequence documents. tentativeAutoDetect accepts a file whose
 * header code is a known two-letter type. importDocuments parses each entry in turn: a header line
 * giving the type code and name, one description line, then sequence lines ending in "*". If there
 * are several entries, they are offered together to Utilities.a as an alignment only when their
 * raw lengths, counting gaps, all match; otherwise each document is added separately.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class PirImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".pir"};
    }

    public String getFileTypeDescription() {
        return "PIR/NBRF";
    }

    /**
     * Two-letter codes, found at characters 1 and 2 of a header line, that map to
     * SequenceType.AMINO_ACID.
     */
    private static final String AMINO_ACID_CODE_LIST[] = new String[]{"P1", "F1"};
    /**
     * Codes that map to SequenceType.NUCLEOTIDE.
     */
    private static final String NUCLEOTIDE_CODE_LIST[] = new String[]{"DL", "DC", "RL", "RC", "N3", "N1"};

    /**
     * Accepts only when the text starts with ">", has ';' at index 3, and has a listed code
     * between them, so ">DL;abc" is accepted and ">XX;abc" is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoKilobytes) {
        if(firstTwoKilobytes.startsWith(">") && firstTwoKilobytes.charAt(3) == ';') {
            String type = firstTwoKilobytes.substring(1,3);
            if(!Arrays.asList(AMINO_ACID_CODE_LIST).contains(type) && !Arrays.asList(NUCLEOTIDE_CODE_LIST).contains(type)) {
                return AutoDetectStatus.REJECT_FILE;
            }

            return AutoDetectStatus.ACCEPT_FILE;
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(file));

        // An empty file is reported as having no data instead of producing zero documents.
        if(!lineNumberReader.ready()) {
            lineNumberReader.close();
            throw new DocumentImportException("File contains no data");
        }

        List<String> sequences = new ArrayList<String>();
        List<DefaultSequenceDocument> documents = new ArrayList<DefaultSequenceDocument>();
        
        while(lineNumberReader.ready()) {
            String line = lineNumberReader.readLine();
            // Skips blank lines between entries.
            while(line.equals("") && lineNumberReader.ready()) {
                line = lineNumberReader.readLine();
            }
            // A length of at least 5 guarantees a non-empty name after the ';', so ">P1;" is
            // rejected while ">P1;CRAB" passes.
            if(!line.startsWith(">") || line.length() < 5 || line.charAt(3) != ';') {
                lineNumberReader.close();
                throw new DocumentImportException("Invalid file format");
            }
            String typeText = line.substring(1,3);
            SequenceType type;

            if(Arrays.asList(AMINO_ACID_CODE_LIST).contains(typeText)) {
                type = SequenceType.AMINO_ACID;
            } else if(Arrays.asList(NUCLEOTIDE_CODE_LIST).contains(typeText)) {
                type = SequenceType.NUCLEOTIDE;
            } else {
                throw new DocumentImportException("Invalid file format");
            }
            
            // For ">P1;CRAB" the name is "CRAB" and the type code is "P1".
            String name = line.substring(4);
            if(!lineNumberReader.ready()) {
                lineNumberReader.close();
                throw new DocumentImportException("No sequenceBuilder in file");
            }
            // The line straight after the header is taken whole as the description.
            String description = lineNumberReader.readLine();
            StringBuilder sequenceBuilder = new StringBuilder();
            // Sequence lines are joined with no separator until the text ends with "*". For
            // example, "ACG" followed by "TT*" gives "ACGTT*", and reading stops there so the next
            // header is left unread.
            while(lineNumberReader.ready() && !sequenceBuilder.toString().endsWith("*")) {
                sequenceBuilder.append(lineNumberReader.readLine());
            }

            if(sequenceBuilder.length() == 0) {
                lineNumberReader.close();
                throw new DocumentImportException("No sequenceBuilder in file");
            }

            if(!sequenceBuilder.toString().endsWith("*")) {
                lineNumberReader.close();
                throw new DocumentImportException("Sequence never terminated");
            }
            // Drops the terminating "*", so "ACGTT*" becomes "ACGTT".
            sequenceBuilder.setLength(sequenceBuilder.length() - 1);

            try {

                String sequence = sequenceBuilder.toString();
                // The raw text, with gaps, is kept for the length comparison below, while the
                // document receives it with "-" and spaces removed.
                sequences.add(sequence);
                documents.add(Utilities.a(type, name, description, new Date(), null, sequence.replace("-", "").replace(" ", "")));

            } catch(IllegalArgumentException e) {

                throw new DocumentImportException("Could not create sequenceBuilder: "+e.getMessage(), e);
            }
        }
        if(documents.size() > 1) {
            //it is an alignment if the sequences are all the same length. (with gaps).
            int length = sequences.get(0).length();
            for(int i = 1; i < documents.size(); i++) {
                if(sequences.get(i).length() != length) {
                    //so it is not the same length: import separately
                    for(DefaultSequenceDocument document : documents) {
                        importCallback.addDocument(document);
                    }
                    lineNumberReader.close();
                    return;
                }
            }
            
            try {
                // Reached only when every raw length matched, and the file name is passed along
                // with the documents and sequences.
                importCallback.addDocument(Utilities.a(documents, sequences, file.getName()));
            } catch(IllegalArgumentException e) {
                throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
            }

        } else {
            // With a single entry the document is added directly, never as an alignment.
            importCallback.addDocument(documents.get(0));
        }
        lineNumberReader.close();
    }

    /**
     * Reports this importer as Pro-only.
     */
    public boolean isProOnly() {
        return true;
    }
}
