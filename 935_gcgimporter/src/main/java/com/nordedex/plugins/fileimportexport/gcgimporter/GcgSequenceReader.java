/*
 * Reads the header block of a GCG file and records it as a document note. readSequenceInfo
 * collects lines until its reader returns null and picks the sequence type from the first line or
 * from the file. It keeps the header text in a note for getNote and resets the reader to the last
 * mark. The name it returns is later replaced by GcgImporter with the first token of the name
 * line.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.SequenceImportUtilities;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.SequenceInfoReader;
import com.nordedex.geneious.common.privateapi.ApplicationMode;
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

public class GcgSequenceReader implements SequenceInfoReader {
    private DocumentNote note;
    private final File file;

    public static final String HEADER_FIELD = "header";

    GcgSequenceReader(File file) {
        this.file = file;
    }

    public SequenceInfo readSequenceInfo(BufferedReader reader) throws DocumentImportException, IOException {
        StringBuilder entireFile = new StringBuilder();

        String line = reader.readLine();
        while (line != null) {
            entireFile.append(line).append("\n");
            // Marking before every read means the reset below lands at the start of the line whose
            // read returned null, which GcgImporter's reader then yields as the name line.
            reader.mark(999);
            line = reader.readLine();
        }

        String header = entireFile.toString();

        SequenceType type;

        if(header.startsWith(GcgImporter.AMINO_ACID_HEADER)) {
            type = SequenceType.AMINO_ACID;
            header = extractHeader(header);
        } else if(header.startsWith(GcgImporter.NUCLEOTIDE_HEADER)) {
            type = SequenceType.NUCLEOTIDE;
            header = extractHeader(header);
        } else {
            // In tests or non-interactive mode an unknown header is an error; otherwise the type
            // is guessed from the file, and the note then holds every collected line unchanged.
            if (TestGeneious.isRunningTest() || ApplicationMode.isNonInteractive()) {
                throw new DocumentImportException("Unknown sequence type");
            } else {
                type = SequenceImportUtilities.determineSequenceType(file);
            }
        }

        note = createHeaderNote(header);
        reader.reset();
        return new SequenceInfo(FileUtilities.getFileNameExtension(file), null, null, type, Collections.emptyList(), false);
    }

    DocumentNote getNote() {
        return note;
    }

    /**
     * Collects every line after the first one as the header
     */
    static class HeaderCollector extends AbstractLineReader {
        StringBuilder header = new StringBuilder();
        boolean seenFirstLine = false;

        HeaderCollector(Reader reader) {
            super(reader);
        }

        @Override
        protected void handleLine(String line) {
            if(seenFirstLine) {
                // Skipping the separator while the header is empty means leading blank lines add
                // nothing and no newline comes before the first kept line.
                if(header.length() != 0) {
                    header.append("\n");
                }
                header.append(line);
            }
            seenFirstLine = true;
        }

        @Override
        protected boolean isEndReached() {
            return false;
        }
    }

    /**
     * Drops the first line and joins the rest with single newlines, so a header line followed by
     * lines "ab" and "cd" gives "ab", a newline, then "cd". Exceptions are swallowed, and whatever
     * was collected is returned.
     */
    private static String extractHeader(String data) {
        HeaderCollector collector = new HeaderCollector(new StringReader(data));
        try {
            collector.parse();
        } catch (IOException ignored) {
        } catch (DocumentImportException ignored) {
        }
        return collector.header.toString();
    }

    private static DocumentNote createHeaderNote(String headerString) {
        String fieldCode = HEADER_FIELD;
        List<DocumentNoteField> fields = Collections.singletonList(
                DocumentNoteField.createTextNoteField("Header", "Header from GCG file", fieldCode, new ArrayList<>(), false));
        String typeCode = "gcgHeader";
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("GCG Header", typeCode, "Header from GCG file", fields, true);
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(fieldCode, headerString);

        // Registers the note type only when none exists for this code, so later imports reuse the
        // registered type; the note itself comes from the freshly built type.
        if(DocumentNoteUtilities.getNoteType(typeCode) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
        }

        return note;
    }
}
