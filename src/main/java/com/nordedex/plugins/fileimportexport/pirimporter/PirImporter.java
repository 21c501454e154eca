/*
 * Reads PIR/NBRF text files into sequence documents. tentativeAutoDetect checks only the first
 * header's two-letter code against the two code tables. importDocuments parses each record in
 * turn: a header, a description line, then sequence lines ending with "*". The header code picks
 * amino acid or nucleotide type. Once every record is read, two or more sequences of equal raw
 * length are added as one alignment; otherwise each sequence is added on its own.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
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

/**
 * Importer for PIR/NBRF files.
 */
class PirImporter extends DocumentFileImporter {


    public String[] getPermissibleExtensions() {
        return new String[]{".pir"};
    }

    public String getFileTypeDescription() {
        return "PIR/NBRF";
    }

    public String getUniqueId() {
        return "pir";
    }

    /**
     * Codes allowed between ">" and ";" in a header: the two here give amino acid sequences, and
     * the six below give nucleotide sequences.
     */
    private static final String[] AMINO_ACID_CODES = {"P1", "F1"};
    private static final String[] NUCLEOTIDE_CODES = {"DL", "DC", "RL", "RC", "N3", "N1"};

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * Accepts only text that opens with a header whose fourth character is ";" and whose code is
     * in either table. For example, ">P1;CRAB" yields "P1" and is accepted, while ">XX;A" is
     * rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        if(contents.startsWith(">") && contents.length() >= 4 && contents.charAt(3) == ';') {
            String code = contents.substring(1, 3);
            if(!Arrays.asList(AMINO_ACID_CODES).contains(code) && !Arrays.asList(NUCLEOTIDE_CODES).contains(code)) {
                return AutoDetectStatus.REJECT_FILE;
            }
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }


    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {

        // The finally block closes this reader on every exit, including the exceptions thrown
        // partway through parsing.
        FileReader fileReader = new FileReader(file);
        try {
            LineNumberReader reader = new LineNumberReader(fileReader);
            // A fresh reader reporting not ready is treated as an empty file.
            if (!reader.ready()) {
                reader.close();
                throw new DocumentImportException("File contains no data");
            }

            List<String> sequenceStrings = new ArrayList<String>();
            List<DefaultSequenceDocument> sequences = new ArrayList<DefaultSequenceDocument>();

            while (reader.ready()) {
                String line = reader.readLine();
                //skip all empty lines...
                while (line.equals("") && reader.ready()) {
                    line = reader.readLine();
                }

                // Parsing ends as soon as nothing follows the line just read, so that line is not
                // handled as a header.
                if (!reader.ready()) {
                    break;
                }

                //>CODE;ENTRY_NAME
                //DESCRIPTION
                //SEQUENCE*

                if (line.startsWith(">") && line.length() >= 5 && line.charAt(3) == ';') {

                    SequenceType sequenceType;
                    // The code sits at characters 1-2 and the entry name is everything after the
                    // ";". For example, ">F1;ABC" gives "F1" and "ABC". An unknown code aborts the
                    // whole import.
                    String code = line.substring(1, 3);
                    if(Arrays.asList(AMINO_ACID_CODES).contains(code)) {
                        sequenceType = SequenceType.AMINO_ACID;
                    } else if(Arrays.asList(NUCLEOTIDE_CODES).contains(code)) {
                        sequenceType = SequenceType.NUCLEOTIDE;
                    } else {
                        throw new DocumentImportException("Invalid file format");
                    }
                    String entryName = line.substring(4);

                    if (!reader.ready()) {
                        reader.close();
                        throw new DocumentImportException("No sequenceBuilder in file");
                    }

                    // The line after the header is taken as the description.
                    String description = reader.readLine();

                    StringBuilder sequenceBuilder = new StringBuilder();

                    line = reader.readLine();

                    // A first sequence line of exactly "//" is left out of the sequence text.
                    if (!"//".equals(line)) {
                        sequenceBuilder.append(line);
                    }

                    // Lines are joined with no separator until the joined text ends with "*" or
                    // input runs out. A "*" inside a line does not stop the loop.
                    while (reader.ready() && !sequenceBuilder.toString().endsWith("*")) {
                        sequenceBuilder.append(reader.readLine());
                    }
                    if (sequenceBuilder.length() == 0) {
                        reader.close();
                        throw new DocumentImportException("No sequenceBuilder in file");
                    }
                    if(!sequenceBuilder.toString().endsWith("*")) {
                        reader.close();
                        throw new DocumentImportException("Sequence never terminated");
                    }

                    // Strips the terminating "*", so "ACGT*" becomes "ACGT".
                    sequenceBuilder.setLength(sequenceBuilder.length() - 1);
                    try {
                        String sequenceString = sequenceBuilder.toString();
                        // The raw string, still holding "-" and spaces, is kept for the length
                        // check and the alignment, while the document gets them removed. For
                        // example, "AC-G T" counts as length 6, but the document holds "ACGT".
                        sequenceStrings.add(sequenceString);
                        sequences.add(Utilities.createSequenceDocument(
                                sequenceType,
                                entryName, description, new Date(), null, sequenceString.replace("-", "").replace(" ", "")
                        ));
                    } catch (IllegalArgumentException e) {
                        throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
                    }
                } else {
                    reader.close();
                    throw new DocumentImportException("Invalid file format");
                }
            }


            // Each raw length is compared with the first. Lengths 10, 10, 10 give one alignment
            // named after the file, and 10, 10, 9 give three separate documents.
            if (sequences.size() > 1) {
                int firstSequenceLength = sequenceStrings.get(0).length();
                boolean fileIsAlignment = true;
                for (int i = 1; i < sequences.size(); i++) {
                    int nextSequenceLength = sequenceStrings.get(i).length();
                    if (nextSequenceLength != firstSequenceLength) {
                        fileIsAlignment = false;
                        break;
                    }
                }
                if (!fileIsAlignment) {
                    for (DefaultSequenceDocument sequence : sequences) {
                        callback.addDocument(sequence);
                    }
                    reader.close();
                } else {
                    try {
                        callback.addDocument(Utilities.createAlignmentDocument(sequences, sequenceStrings, file.getName()));
                    } catch (IllegalArgumentException e) {
                        throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
                    }
                }
            } else if (sequences.size() == 1) {
                // A lone sequence is added directly. With no records parsed, nothing is added and
                // no error is raised.
                callback.addDocument((PluginDocument) sequences.get(0));
            }
        } finally {
            fileReader.close();
        }

    }

}
