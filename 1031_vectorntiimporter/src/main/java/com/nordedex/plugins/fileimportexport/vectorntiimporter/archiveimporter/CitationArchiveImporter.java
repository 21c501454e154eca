/*
 * Imports Vector NTI citation archives record by record. importRecords treats each blank line as
 * the start of a record and passes the shared reader to readDocument. readDocument parses a
 * PubMed-style record, skips one section, then reads key/value entries through
 * CitationRecordReader to collect notes and a modification date. All of these steps consume the
 * same stream in sequence, so each must leave the reader exactly where the next one expects to
 * start.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.List;

class CitationArchiveImporter extends VectorNtiArchiveImporter {
    public String[] getPermissibleExtensions() {
        return new String[] {".ca6"};
    }

    public String getFileTypeDescription() {
        return "citation";
    }

    /**
     * Accepts the file when the first non-blank line after the first blank run starts with "obj".
     * A file with no blank line, or with nothing after its blank lines, is rejected.
     */
    @Override
    protected boolean detectContent(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        String line = in.readLine();

        while (line != null && !line.equals("")) line = in.readLine();
        while (line != null && line.equals("")) line = in.readLine();

        return line != null && line.startsWith("obj");
    }

    protected void importRecords(File file, BufferedReader in, DocumentFileImporter.ImportCallback callback) throws IOException, DocumentImportException {
        boolean first = true;

        LineNumberReader lineReader = new LineNumberReader(in);
        while (true) {
            String line = lineReader.readLine();
            if (line == null) {
                return;
            }

            // Only a blank line starts a record, so non-blank lines between records are skipped.
            // Before the first record, one extra blank line is tolerated: the next line is peeked,
            // consumed if it is also blank and pushed back otherwise.
            if (line.equals("")) {
                if(first) {
                    // The 9999-character read-ahead limit must cover the whole peeked line,
                    // otherwise reset fails. End of input at the peek stops the import without
                    // adding a document.
                    lineReader.mark(9999);
                    String checkLine = lineReader.readLine();
                    if (checkLine == null) {
                        break;
                    }
                    if(!checkLine.equals("")) {
                        lineReader.reset();
                    }
                }
                callback.addDocument(readDocument(lineReader));
                first = false;
            }

        }
    }

    /**
     * Throws if the parsed record has no name. Notes are attached only after the record is wrapped
     * as a document. The modified date is written only when it differs from the document's
     * creation date.
     */
    private static AnnotatedPluginDocument readDocument(BufferedReader in) throws DocumentImportException, IOException {;

        PubmedDocument record = PubmedRecordParser.parse(in);

        if (record.getName() == null) {
            throw new DocumentImportException("Document name cannot be null");
        }
        final AnnotatedPluginDocument document;

        VectorNtiUtils.skipSection(in, 1);

        final CitationRecordReader citationRecordReader = new CitationRecordReader(in);
        List<DocumentNote> notes = citationRecordReader.notes;

        document = DocumentUtilities.createAnnotatedPluginDocument(record);

        VectorNtiUtils.addNotes(document, notes);

        Date modifiedDate = citationRecordReader.modifiedDate;

        if (modifiedDate != null && !modifiedDate.equals(document.getCreationDate())) {
            document.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, modifiedDate);
        }

        return document;
    }

    /**
     * Not reached for citations: readRecord is called only by importSection, which this
     * importRecords never uses.
     */
    protected ArchiveRecord readRecord(BufferedReader in, File file) throws DocumentImportException {
        throw new UnsupportedOperationException("not used");
    }

    private static class CitationRecordReader extends KeyValueParser {
        private final List<DocumentNote> notes = new NullIgnoringList<DocumentNote>();
        private Date modifiedDate = null;

        CitationRecordReader(BufferedReader in) {
            super(in);
        }

        /**
         * Key 237 is parsed as the modification date. Every key, 237 included, is also passed to
         * readNoteForKey, and the result is appended to notes.
         */
        protected void handleEntry(int key, String value) throws DocumentImportException, IOException {
            if (key == 237) {
                modifiedDate = VectorNtiUtils.parseDate(value);
            }

            notes.add(readNoteForKey(key));
        }
    }
}
