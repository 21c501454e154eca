/*
 * Reads one or more EMBL-style entries from a text stream and hands each to the callback as a
 * sequence document. Each entry's lines, up to and including the first one starting with "SQ", are
 * gathered as metadata and parsed by EmblMetaDataParser. The lines after that, up to a "//" line,
 * are joined into the sequence with whitespace removed. A trailing numeric column on sequence
 * lines is dropped; that choice is made once, on the first sequence line, and kept for every later
 * entry in the stream. Cancellation is checked after each entry's sequence is read, before its
 * document is built.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.Cancelable;

public class EmblParser {

    /**
     * Reported when the first line after the SQ header ends with "..", which is checked just
     * before sequence parsing starts.
     */
    public static final String LOOKS_LIKE_GCG = "EMBL import failed because the file appears to be in GCG format.  " +
            "Try importing the file as an GCG file.";

    public static final String SWISS_PROT_ACCESSION_FIELD = "SwissProtAccession";

    private EmblParser() {
    }

    /**
     * Call this method to perform the conversion.
     *
     * @param input    The text in the body of the EMBL file.
     * @param callback Create documents through this callback.
     * @throws IOException             if there is a problem reading the file
     * @throws DocumentImportException if the file is in the wrong format.
     */
    public static void importDocuments(Reader input, DocumentFileImporter.ImportCallback callback, Cancelable cancelable) throws IOException, DocumentImportException {
        BufferedReader reader = new BufferedReader(input);
        // Null until the first sequence line is seen; after that it holds whether lines end in a
        // number, for the rest of the stream.
        AtomicBoolean hasNumbers = null;
        String currentLine = reader.readLine();
        // An empty stream or a leading "No entries found. " line yields no documents and no error.
        if (currentLine == null || currentLine.equals("No entries found. ")) {
            reader.close();
            return;
        }

        while (currentLine != null) {
            StringBuilder metaData = new StringBuilder();

            // parse out metadata as the document body
            while (currentLine != null && !currentLine.startsWith("SQ")) {
                if (metaData.length() > 0) {
                    metaData.append("\n");
                }
                metaData.append(currentLine);
                currentLine = reader.readLine();
            }

            if (currentLine == null) {
                // Running out of input with nothing gathered, or with a "No entries found."
                // message, ends the import quietly; any other leftover text has no sequence and
                // fails.
                if (metaData.length() == 0) {
                    return;
                }

                if(metaData.toString().contains("No entries found.")) {
                    return;
                }

                // indicates a parse error
                reader.close();
                throw new DocumentImportException("File ends with metadata but no sequence");
            }

            // The SQ line itself is part of the metadata handed to the metadata parser.
            metaData.append("\n").append(currentLine);

            EmblMetaDataParser.EmblMetaData parsedMetaData;

            try {
                parsedMetaData = new EmblMetaDataParser().getMetaData(metaData.toString());
            } catch (DocumentImportException e) {
                reader.close();
                throw new DocumentImportException("Problem parsing metadata: " + e.getMessage(), e);
            }


            StringBuilder sequence = new StringBuilder();
            currentLine = reader.readLine();

            if (currentLine != null && currentLine.endsWith("..")) {
                reader.close();
                throw new DocumentImportException(LOOKS_LIKE_GCG);
            }

            // parse out sequence information
            while (currentLine != null && !currentLine.equals("//") && !currentLine.equals("//")) {
                // Each line is split on whitespace, and every token but the last is sequence; for
                // example "acgtacgtac gtacgtacgt 20" adds twenty bases and drops 20.
                String[] bits = currentLine.trim().split("\\s+");

                for (int i = 0; i < bits.length; i++) {
                    String bit = bits[i];
                    //detect if this is line numbers, and ignore them
                    if (i == bits.length - 1) {
                        if (hasNumbers == null) {
                            //the first sequence line decides whether lines end with numbers
                            try {
                                // If the last token on the first sequence line parses as an
                                // integer, every line is assumed to end in a number; otherwise
                                // that token is kept, and all later last tokens are kept too.
                                Integer.parseInt(bit);
                                hasNumbers = new AtomicBoolean(true);
                            } catch (NumberFormatException ex) {
                                hasNumbers = new AtomicBoolean(false);
                                sequence.append(bit);
                            }
                        } else if (!hasNumbers.get()) {
                            //there were no numbers anywhere, so we must include this
                            sequence.append(bit);
                        }
                    } else {
                        sequence.append(bit);
                    }

                }
                currentLine = reader.readLine();
            }
            // Skips the "//" terminator so the outer loop starts on the next entry's first line.
            currentLine = reader.readLine();

            // Stopping here leaves the current entry unadded; the reader is still closed after the
            // loop.
            if(cancelable.isCanceled()) {
                break;
            }

            DefaultSequenceDocument doc;
            try {
                doc = Utilities.createSequenceDocument(parsedMetaData, sequence.toString());
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from building the document is rethrown as an import
                // error carrying its message.
                throw new DocumentImportException("Could not create sequence: " + ex.getMessage(), ex);
            }

            AnnotatedPluginDocument apDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);

            apDoc.setFieldValue(DocumentField.ACCESSION_FIELD, parsedMetaData.getAccession());
            apDoc.setFieldValue(DocumentField.ORGANISM_FIELD, parsedMetaData.getOrganism());

            // The UniProt accession is stored on the document as a hidden string field keyed by
            // SWISS_PROT_ACCESSION_FIELD.
            apDoc.setHiddenFieldValue(DocumentField.createStringField("SwissProt Accession", "SwissProt or TrEMBL Accession", SWISS_PROT_ACCESSION_FIELD), parsedMetaData.getUniprotAccession());

            callback.addDocument(apDoc);
        }
        reader.close();
    }
}
