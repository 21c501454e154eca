/*
 * Parses the header part of a GCG file fed through a reader. The a method reads every line the
 * reader yields and works out the sequence type from the first-line marker or, failing that, from
 * the file itself. It keeps the header text as a document note, which getHeaderNote returns
 * afterwards. The note sits in a field, so getHeaderNote reflects the latest call to a.
 * HeaderCollector and stripHeader remove the marker line, and createHeaderNote builds and
 * registers the note type.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.d;
import com.nordedex.fileimportexport.g;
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
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class GcgFileParser implements com.nordedex.fileimportexport.c {
    private final File file;
    /**
     * Set by each call to a; null until then.
     */
    private DocumentNote headerNote;

    GcgFileParser(File file) {
        this.file = file;
    }

    /**
     * When GcgImporter passes its reader, readLine returns null at the first line ending in "..",
     * so data holds only the lines before it.
     */
    public g a(BufferedReader reader) throws DocumentImportException, IOException {
        StringBuilder allFile = new StringBuilder();
        String line = reader.readLine();
        while(line != null) {
            allFile.append(line + "\n");
            line = reader.readLine();
        }

        String data = allFile.toString();
        SequenceType sequenceType;
        if(data.startsWith("!!AA_SEQUENCE 1.0")) {
            sequenceType = SequenceType.AMINO_ACID;
            data = stripHeader(data);
        }
        else if(data.startsWith("!!NA_SEQUENCE 1.0")) {
            sequenceType = SequenceType.NUCLEOTIDE;
            data = stripHeader(data);
        }
        else {
            // Without a marker, no type is looked up when running tests or when this check holds;
            // otherwise the type comes from d.a on the whole file, and either exception it throws
            // becomes the same import error.
            if(TestGeneious.isRunningTest() || com.nordedex.geneious.common.privateapi.a.c()) {
                throw new DocumentImportException("Unknown sequence type");
            }
            try {
                sequenceType = d.a(file);
            } catch (InterruptedException e) {
                throw new DocumentImportException("Unknown sequence type");
            } catch (InvocationTargetException e) {
                throw new DocumentImportException("Unknown sequence type");
            }
        }

        // Without a marker the data was not stripped, so the note holds every line read.
        headerNote = createHeaderNote(data);

        return new g(FileUtilities.getFileNameExtension(file), null, null, sequenceType, Collections.emptyList(), false);
    }

    DocumentNote getHeaderNote() {
        return headerNote;
    }

    /**
     * Keeps every line except the first, joined by newlines with none at the end; for
     * "!!NA_SEQUENCE 1.0\nabc\ndef\n" the text is "abc\ndef". Leading empty lines leave no trace,
     * because a separator is added only once text is non-empty.
     */
    static class HeaderCollector extends AbstractGcgReader {
        StringBuilder text = new StringBuilder();
        boolean seenFirstLine = false;

        HeaderCollector(Reader reader) {
            super(reader);
        }

        protected void processLine(String line) {
            if(seenFirstLine) {
                if(text.length() != 0) {
                    text.append("\n");
                }
                text.append(line);
            }
            seenFirstLine = true;
        }

        protected boolean isFinished() {
            return false;
        }
    }

    private static String stripHeader(String data) {
        HeaderCollector headerCollector = new HeaderCollector(new StringReader(data));
        try {
            headerCollector.readAll();
        }
        catch(IOException e) {
            /* ignore, not possible */
        }
        return headerCollector.text.toString();
    }

    private static DocumentNote createHeaderNote(String headerText) {
        String fieldCode = "header";
        // The note type has one text field with code "header", which setFieldValue fills below.
        List<DocumentNoteField> fields = Collections.singletonList(DocumentNoteField.createTextNoteField("Header", "Header from GCG file", fieldCode, new ArrayList<>(), false));
        String typeCode = "gcgHeader";
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("GCG Header", typeCode, "Header from GCG file", fields, true);
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(fieldCode, headerText);
        // The type is registered under "gcgHeader" only when none exists, so the returned note is
        // built from this call's type even when an earlier registered one is kept.
        if(DocumentNoteUtilities.getNoteType(typeCode) == null) {
            /* don't override if present */
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return note;
    }
}
