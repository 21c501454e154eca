/*
 * Turns the header text of a GCG record into import metadata and a header note. The sequence type
 * comes from a !!AA_SEQUENCE or !!NA_SEQUENCE first line, and that line is dropped from the stored
 * header. Without such a line the user is asked for the type, except in test or script runs, where
 * the import fails. getMetaData fills the note field, so getNote returns null until getMetaData
 * has run on this instance.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.MetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Extracts metadata from the header of a GCG file sequence
 */
public class GcgMetaDataParser implements MetaDataParser {

    /**
     * Set by getMetaData and read afterwards by GcgImporter through getNote; GcgImporter creates a
     * new parser for each record.
     */
    private DocumentNote note;
    /**
     * Source file, used both to ask for a sequence type and to derive the metadata name.
     */
    private final File file;

    GcgMetaDataParser(File f) {
        this.file = f;
    }

    @Override
    public MetaData getMetaData(String text) throws DocumentImportException, IOException {
        SequenceType alphabet;
        String body;
        if(text.startsWith("!!AA_SEQUENCE 1.0")) {
            alphabet = SequenceType.AMINO_ACID;
            body = readBody(text);
        } else if(text.startsWith("!!NA_SEQUENCE 1.0")) {
            alphabet = SequenceType.NUCLEOTIDE;
            body = readBody(text);
        } else {
            // In test or script runs the type is not requested; the record is rejected instead.
            if(TestGeneious.isRunningTest() || PrivateApiUtilities.isRunningFromScript()) {
                throw new DocumentImportException("Unknown sequence type");    
            }
            // An interrupted request and a failed request both become the same import error.
            try {
                alphabet = Utilities.requestSequenceType(file);
            } catch(InterruptedException e) {
                throw new DocumentImportException("Unknown sequence type");    
            } catch (InvocationTargetException e) {
                throw new DocumentImportException("Unknown sequence type");
            }
            // With no marker line to strip, the whole header is stored as the note body.
            body = text;
        }

        note = createHeaderNote(body);
        
        // The name here comes from the file's extension; GcgImporter.withId replaces it, so what
        // survives is the sequence type, with description and date left null.
        return new MetaData(FileUtilities.getFileNameExtension(file), null, null, alphabet, Collections.emptyList());
    }

    DocumentNote getNote() {
        return note;
    }

    /**
     * Drops the first line and joins the rest with newlines; isEndOfRecord never fires, so it
     * reads to the end of the text. Lines "!!NA_SEQUENCE 1.0", "abc", "def" give "abc" and "def"
     * on two lines.
     */
    static class BodyLineReader extends LineReader {

        StringBuilder text = new StringBuilder();
        boolean seenFirstLine = false;

        BodyLineReader(Reader reader) {
            super(reader);
        }

        @Override
        protected void processLine(String line) {
            if(seenFirstLine) {
                if(text.length() != 0) {
                    text.append("\n");
                }
                text.append(line);
            }
            seenFirstLine = true;
        }

        @Override
        protected boolean isEndOfRecord() {
            return false;
        }
    }

    private static String readBody(String text) {
        BodyLineReader lineReader = new BodyLineReader(new StringReader(text));
        try {
            lineReader.readAll();
        } catch (IOException ignored) {
            // Shouldn't happen reading from a StringReader
        }
        return lineReader.text.toString();

    }

    /**
     * Builds a new note type with the single text field "header" and fills it with the body. The
     * type is registered under "gcgHeader" only if no type with that id exists yet, so later
     * imports keep the first registration while each note still comes from the newly built type.
     */
    private static DocumentNote createHeaderNote(String body){
        String headerField = "header";
        String description = "Header from GCG file";
        List<DocumentNoteField> fields = Collections.singletonList(DocumentNoteField.createTextNoteField("Header", description, headerField,
                new ArrayList<>(), false));
        String id = "gcgHeader";
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("GCG Header", id, description, fields, true);
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(headerField, body);

        if(DocumentNoteUtilities.getNoteType(id) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return note;
    }
}
