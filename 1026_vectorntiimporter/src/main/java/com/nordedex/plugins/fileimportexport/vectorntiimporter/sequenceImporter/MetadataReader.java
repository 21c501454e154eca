/*
 * Collects the metadata for one sequence from a COMMENT section: author notes, document fields,
 * user-defined field notes and a database modification date. The constructor skips to the first
 * comment line and then dispatches each line. Author blocks go to AuthorNoteParser and field
 * blocks to DocumentFieldParser; both read ahead on the same reader and hand back the first line
 * they did not use. Because the reader is passed in, a new instance on the same reader continues
 * from where the last one stopped. Results are read through the getters after construction.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MetadataReader {
    final static String COMMENT_PREFIX = "COMMENT     ";

    private static final String DB_DATE_PREFIX = COMMENT_PREFIX + "VNTDBDATE|";

    private final List<DocumentNote> notes;
    private final Map<DocumentField, String> fields;
    private Date modificationDate = null;

    /**
     * Parses {@link com.nordedex.geneious.publicapi.documents.DocumentNote}s, {@link DocumentField}s and modification
     * date from input stream
     * @param reader a BufferedReader ready to read the COMMENT section of the GenBank file
     */
    MetadataReader(BufferedReader reader) throws IOException, DocumentImportException {
        this.notes = new ArrayList<>();
        this.fields = new HashMap<>();

        try {
            // Null is returned when no comment line remains. The author check below then raises a
            // DocumentImportException for end of file.
            String line = readNextCommentLine(reader);
            while (true) {
                // Parse Author lines
                if (AuthorNoteParser.isAuthorLine(line)) {
                    AuthorNoteParser authorNoteParser = new AuthorNoteParser(line, reader);
                    notes.add(authorNoteParser.getNote());
                    line = authorNoteParser.getLastLine();
                } else if (DocumentFieldParser.isFieldLine(line)) {
                    DocumentFieldParser documentFieldParser = new DocumentFieldParser(line, reader);
                    // A later block for the same DocumentField replaces an earlier one, so with
                    // two separate blocks of one field only the second block's joined value is
                    // kept.
                    fields.putAll(documentFieldParser.getFields());
                    line = documentFieldParser.getLastLine();
                } else if (line.startsWith(DISPLAY_DATA_MARKER)) {
                    // don't parse the display data
                    return;
                } else if (line.startsWith(DB_DATE_PREFIX)) {
                    // If several date lines appear, the last one parsed wins.
                    modificationDate = parseDbDate(line);
                    line = reader.readLine();
                } else if (UserDefinedFieldParser.isUserDefinedField(line)) {
                    notes.add(UserDefinedFieldParser.parseNote(line));
                    line = reader.readLine();
                } else {
                    // Unrecognised lines are skipped. This includes indented continuation lines,
                    // since every check above needs the COMMENT prefix.
                    line = reader.readLine();
                }
                // A non-comment is the end of this section. However, once a comment has been started a continuation
                // only needs a line with the correct number of spaces (not a COMMENT prefix)
                // e.g.
                // COMMENT     AuthorLine1
                // <space>     More Author
                // <space>     More Author
                if (!isCommentLine(line, true)) {
                    return;
                }
            }
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // An interrupted read from cancelled progress is reported as a cancelled import rather
            // than as an I/O failure.
            throw new DocumentImportException.Canceled();
        }
    }

    private static Date parseDbDate(String line) throws DocumentImportException {
        int dateStart = DB_DATE_PREFIX.length();
        // The date runs from just after the prefix to the next bar, so the prefix followed by
        // D|rest gives D. A line with no closing bar is rejected.
        int endOfDate = line.indexOf("|", dateStart);
        if (endOfDate == -1) {
            throw new DocumentImportException("Modification date field but no modification date");
        }
        return ImportDocuments.parseDate(line.substring(dateStart, endOfDate));
    }

    public List<DocumentNote> getNotes() {
        return notes;
    }

    public Map<DocumentField, String> getFields() {
        return fields;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    private static boolean isCommentLine(String line, boolean continuation) {
        // With continuation set, a line also counts when its first twelve characters are all
        // whitespace, for example twelve spaces followed by text. Lines shorter than twelve
        // characters never count this way.
        return line.startsWith(COMMENT_PREFIX) || (continuation && line.length() >= COMMENT_PREFIX.length() && line.substring(0, COMMENT_PREFIX.length()).trim().length() == 0);
    }

    private static String readNextCommentLine(BufferedReader reader) throws IOException {
        String line;
        // Continuation is off here, so indented lines before the first real COMMENT line are
        // skipped. The loop ends with null at end of file.
        while ((line = reader.readLine()) != null && !isCommentLine(line, false)) {
            // Scan to the first comment
        }
        return line;
    }

    /**
     * A line starting with this marker ends the section at once and leaves the reader just past
     * the marker line.
     */
    private static final String DISPLAY_DATA_MARKER = COMMENT_PREFIX + "Vector_NTI_Display_Data_(Do_Not_Edit!)";
}
