/*
 * Detects citation archive files and imports each blank-line-separated record as one annotated
 * document. importRecords moves the reader past each run of non-blank lines and then calls
 * parseDocument with the reader at the next record. parseDocument reads the citation fields with
 * PubmedLineParser and skips one line. It then uses a nested record reader to collect notes and an
 * optional modification date, and attaches both to the document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.ArchiveLineReader;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.util.Cancelable;

/**
 * Imports citation archives. Records are separated by blank lines and each record is
 * parsed directly from the reader rather than through a record parser.
 */
class CitationArchiveImporter extends VectorNtiArchiveImporter {
    /**
     * This tag is passed to readUntilTag to mark where a citation's notes section stops.
     */
    private static final int CITATION_RECORD_TYPE = 24;

    public String[] getPermissibleExtensions() {
        return new String[] {".ca6"};
    }

    public String getFileTypeDescription() {
        return "citation";
    }

    /**
     * Skips the first run of non-blank lines and any blank lines after it, then accepts the file
     * only if the next line starts with "obj". For example, the lines "h", "", "", "obj 1" are
     * accepted, but a file with no blank line, or nothing after it, is rejected.
     */
    protected boolean isFormat(File importFile) throws IOException {
        BufferedReader reader = new ArchiveLineReader(new FileReader(importFile));
        String line = reader.readLine();
        while(line != null && !line.equals("")) line = reader.readLine();
        while(line != null && line.equals("")) line = reader.readLine();
        return line != null && line.startsWith("obj");
    }

    /**
     * Returns false only when the stream ends before the first record is reached. It returns true
     * after at least one record, when cancelled, or when the stream ends just after the first
     * blank line.
     */
    protected boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws IOException, DocumentImportException {
        // Wrapping in ArchiveLineReader, as isFormat does, makes detection and import see the same
        // lines.
        reader = new ArchiveLineReader(reader);
        boolean isFirst = true;
        while (!cancelable.isCanceled()) {
            String line = reader.readLine();
            while(line != null && !line.equals("")) line = reader.readLine();
            if(line == null) return !isFirst;

            if(isFirst) {
                //before the first record, consume one further blank line if there is one
                reader.mark(9999);
                line = reader.readLine();
                // A stream that ends right after the first blank line counts as success with no
                // document added.
                if(line == null) return true;
                if(!line.equals("")) {
                    reader.reset();
                }
            }
            
            // Each document goes to the callback as soon as it is parsed, and an exception from
            // parseDocument ends the whole import.
            callback.addDocument(parseDocument(reader));
            isFirst = false;
        }
        return true;
    }

    /**
     * The steps must run in order: citation block, one skipped line, then the notes block. A
     * record whose parsed name is null is rejected with DocumentImportException.
     */
    private static AnnotatedPluginDocument parseDocument(BufferedReader reader) throws DocumentImportException, IOException {
        PubmedDocument pdoc = PubmedLineParser.parsePubmedRecord(reader);
        if(pdoc.getName() == null) {
            throw new DocumentImportException("Document name cannot be null");
        }
        VectorNtiUtilities.skipLines(reader, 1);
        CitationRecordReader recordReader = new CitationRecordReader(reader);
        recordReader.readRecords();
        List notes = recordReader.getNotes();
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(pdoc);
        NoteUtilities.addNotesToDocument(doc, notes);
        Date date = recordReader.getModificationDate();
        // The date field is set only when the notes block held one; otherwise the document keeps
        // the value createAnnotatedPluginDocument gave it.
        if(date != null) {
            doc.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, date);
        }
        return doc;
    }

    private static class CitationRecordReader extends VectorNtiRecordParser {

        CitationRecordReader(BufferedReader reader) {
            super(reader);
        }

        void readRecords() throws DocumentImportException, IOException {
            readUntilTag(CITATION_RECORD_TYPE);
        }

    }

    /**
     * The importRecords override here never calls this method, so it throws
     * UnsupportedOperationException.
     */
    protected AbstractRecordImporter createRecordParser(final BufferedReader reader, File importFile) throws DocumentImportException {
        throw new UnsupportedOperationException("not used");
    }

}
