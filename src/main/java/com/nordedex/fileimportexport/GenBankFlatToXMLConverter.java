/*
 * Splits a GenBank flat file into records, each running from a LOCUS line to a "//" line. Header
 * lines, including the ORIGIN line, are collected as text and later handed to
 * GenBankFlatMetaDataParser. The sequence letters after ORIGIN are collected separately. Each
 * finished record becomes one sequence document passed to the import callback.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports GenBank flat files: each record (LOCUS ... //) becomes one sequence document, its header and
 * feature table read by {@link GenBankFlatMetaDataParser} and its sequence taken from the ORIGIN section.
 */
public class GenBankFlatToXMLConverter {

    private GenBankFlatToXMLConverter() {
    }

    /**
     * Imports every record of the GenBank flat file.
     */
    public static void a(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The reader is closed in the finally block, whether the import ends normally, is canceled
        // or fails.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            GenBankFlatMetaDataParser parser = new GenBankFlatMetaDataParser();
            StringBuilder header = new StringBuilder();
            StringBuilder sequence = new StringBuilder();
            boolean inSequence = false;
            boolean inRecord = false;
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Between records, blank lines are skipped. Any other line must open a record with
                // LOCUS, so text outside a record fails the whole import.
                if (!inRecord) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    if (!line.startsWith(GenBankFlatMetaDataParser.LOCUS)) {
                        throw new DocumentImportException("Expected LOCUS but found: " + line);
                    }
                    inRecord = true;
                }
                if (line.startsWith("//")) {
                    // The count gives the record number in the progress message. A true result
                    // from setMessage means the user canceled, so the import stops before this
                    // record is added.
                    if (progress.setMessage("Importing sequence " + (++count))) {
                        throw new DocumentImportException.Canceled();
                    }
                    addRecord(parser, header.toString(), sequence.toString(), callback);
                    // Clearing both buffers and flags here lets the next LOCUS line start an empty
                    // record.
                    header.setLength(0);
                    sequence.setLength(0);
                    inSequence = false;
                    inRecord = false;
                } else if (inSequence) {
                    // Position numbers and spaces are dropped from sequence lines, so "       61
                    // gatc ttaa" adds "gatcttaa".
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (!Character.isDigit(c) && !Character.isWhitespace(c)) {
                            sequence.append(c);
                        }
                    }
                } else {
                    header.append(line).append('\n');
                    // The ORIGIN line itself goes into the header. Only the lines after it are
                    // read as sequence.
                    if (line.startsWith(GenBankFlatMetaDataParser.ORIGIN)) {
                        inSequence = true;
                    }
                }
            }
            // A file holding only blank lines reaches here with no record open and adds no
            // documents.
            if (inRecord) {
                // a last record without its closing "//"
                addRecord(parser, header.toString(), sequence.toString(), callback);
            }
        } finally {
            reader.close();
        }
    }

    private static void addRecord(GenBankFlatMetaDataParser parser, String header, String sequence, DocumentFileImporter.ImportCallback callback) throws IOException, DocumentImportException {
        MetaData metaData = parser.getMetaData(header);
        try {
            callback.addDocument(Utilities.createSequenceDocument(metaData, sequence));
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Invalid sequence " + metaData.getName() + ": " + e.getMessage(), e);
        }
    }
}
