/*
 * Turns the header of a GCG sequence file into sequence information plus a note holding the header
 * text. readSequenceInfo consumes lines until the reader reports end of input. It takes the
 * sequence type from the first header line or, outside tests and headless runs, guesses it from
 * the file. It then stores the note in a field that the importer reads through getNote after each
 * call.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.SequenceInfoReader;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class GcgSequenceParser implements SequenceInfoReader {
    /**
     * Note from the latest readSequenceInfo call; null before the first call.
     */
    private DocumentNote note;
    private final File file;
    public static final String HEADER_FIELD_NAME = "header";

    GcgSequenceParser(File file) {
        this.file = file;
    }

    /**
     * Marks before each read after the first, so the reset below rewinds to the start of the line
     * that ended the header.
     */
    @Override
    public SequenceInfo readSequenceInfo(BufferedReader outFileReader) throws DocumentImportException, IOException {
        StringBuilder header = new StringBuilder();
        String currentLine = outFileReader.readLine();
        while (currentLine != null) {
            header.append(currentLine).append("\n");
            outFileReader.mark(999);
            currentLine = outFileReader.readLine();
        }
        SequenceType type;
        String importData = header.toString();
        // A typed header loses its first line before going into the note, e.g. "!!NA_SEQUENCE
        // 1.0\nMy clone\n" stores "My clone"; an unrecognised header is kept whole.
        if (importData.startsWith(GcgImporter.AMINO_ACID_HEADER)) {
            type = SequenceType.AMINO_ACID;
            importData = extractSequence(importData);
        } else if (importData.startsWith(GcgImporter.NUCLEOTIDE_HEADER)) {
            type = SequenceType.NUCLEOTIDE;
            importData = extractSequence(importData);
        } else if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            throw new DocumentImportException("Unknown sequence type");
        } else {
            type = Utilities.guessSequenceType(file);
        }
        note = createHeaderNote(importData);
        outFileReader.reset();

        // GcgImporter replaces this getFileNameExtension result with the first token of the name
        // line; description and accession are null and circular is false.
        return new SequenceInfo(FileUtilities.getFileNameExtension(file), null, null, type, Collections.emptyList(), false);
    }

    DocumentNote getNote() {
        return note;
    }


    /**
     * Collects every line except the first; because shouldStop always returns false, it reads the
     * whole input.
     */
    static class SequenceBodyReader extends LineBlockReader {
        /**
         * Holds the body, joining all the lines after the first together using \n
         */
        StringBuilder body = new StringBuilder();

        /**
         * Has the reader seen the first line yet? If it has this flag is set to true
         */
        boolean seenFirstLine = false;

        SequenceBodyReader(Reader reader) {
            super(reader);
        }

        @Override
        protected void processLine(String line) {
            if (seenFirstLine) {
                // The newline goes only between collected lines, so blank lines right after the
                // first line vanish, e.g. lines "X", "", "ACGT" give "ACGT".
                if (body.length() != 0) {
                    body.append("\n");
                }
                body.append(line);
            }
            seenFirstLine = true;
        }

        @Override
        protected boolean shouldStop() {
            return false;
        }
    }

    private static String extractSequence(String importData) {
        SequenceBodyReader sequenceReader = new SequenceBodyReader(new StringReader(importData));
        try {
            sequenceReader.read();
        } catch (IOException e) {
            //shouldn't happen
        } catch (DocumentImportException e) {
            //shouldn't happen either
        }
        return sequenceReader.body.toString();
    }

    private static DocumentNote createHeaderNote(String header) throws DocumentImportException {
        List<DocumentNoteField> fields = Collections.singletonList(
                DocumentNoteField.createTextNoteField("Header", "Header from GCG file", HEADER_FIELD_NAME, new ArrayList<>(), false)
        );
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("GCG Header", "gcgHeader", "Header from GCG file", fields, true);
        DocumentNote note = noteType.createDocumentNote();
        try {
            note.setFieldValue(HEADER_FIELD_NAME, header);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // A type with code "gcgHeader" is registered only once, while each note still comes from
        // the newly built type.
        if(DocumentNoteUtilities.getNoteType("gcgHeader") == null) {
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return note;
    }
}
