package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.util.Arrays;
import java.util.Collections;

/**
 * Parses note field lines of a VectorNTI sequence
 */
class NoteFieldParser {
    private NoteFieldParser(){}

    private static final String NOTE_FIELD_PREFIX = "VNTUDF";

    /**
     * @param lineStart the start of the line to test
     * @return true iff this is a note field line
     */
    static boolean isNoteField(String lineStart){
        // The prefix is checked first because stripCommentPrefix assumes it is present.
        return lineStart.startsWith("COMMENT     ")
                && stripCommentPrefix(lineStart).startsWith(NOTE_FIELD_PREFIX);
    }

    private static String stripCommentPrefix(String lineStart){
        return lineStart.substring("COMMENT     ".length());
    }

    /**
     * @param firstLine the note field line to parse
     * @return the document note field named by the line
     * @throws DocumentImportException if the note cannot be created
     */
    static DocumentNote parseNote(String firstLine) throws DocumentImportException {
        firstLine = stripCommentPrefix(firstLine);
        String[] fields = firstLine.split("\\|");
        // Fields are split on pipes: index 1 is the key, index 2 is skipped, and indexes 3 onward
        // are joined with ", ". A line with fewer than 3 fields throws an index exception.
        String key = fields[1];
        String data = StringUtilities.join(", ", Arrays.asList(fields).subList(3, fields.length));
        try {
            return NoteUtilities.getNote(key, Collections.singletonMap(key, data));
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
