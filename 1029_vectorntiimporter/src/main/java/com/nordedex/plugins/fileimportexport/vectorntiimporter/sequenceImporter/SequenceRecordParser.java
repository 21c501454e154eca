package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SequenceRecordParser {

    /**
     * Twelve characters; its length also sets how many leading blanks an indented continuation
     * line needs to count as a header line.
     */
    static final String commentPrefix = "COMMENT     ";
    private static final String modificationDatePrefix = "COMMENT     VNTDBDATE|";

    private final List<DocumentNote> notes;
    private final List<SequenceAnnotation> annotations;
    private final Map<DocumentField, String> fieldValues;
    /**
     * Stays null when the record has no modification date line.
     */
    private Date modificationDate = null;

    SequenceRecordParser(BufferedReader reader, int recordNumber) throws IOException, DocumentImportException {
        notes = new ArrayList<DocumentNote>();
        annotations = new ArrayList<SequenceAnnotation>();
        fieldValues = new HashMap<DocumentField, String>();

        try {
            // Lines before the first prefixed line are discarded; indented lines do not count as a
            // start here.
            String line = readToCommentLine(reader);
            do {
                if (AuthorInfoParser.isAuthorLine(line)) {
                    AuthorInfoParser authorInfoParser = new AuthorInfoParser(line, reader);
                    notes.add(authorInfoParser.getNote());
                    // The author parser reads ahead, so the line it stopped on is tested again by
                    // this loop rather than lost.
                    line = authorInfoParser.getLastLine();
                } else if (DocumentFieldParser.isDocumentFieldLine(line)) {
                    DocumentFieldParser documentFieldParser = new DocumentFieldParser(line, reader);
                    fieldValues.putAll(documentFieldParser.getFieldMap());
                    line = documentFieldParser.getNextLine();
                } else if (CommentBlockParser.isVectorNtiDisplayData(line)) {
                    annotations.addAll(CommentBlockParser.parseComments(line, reader, recordNumber));
                    // The display data block consumes the rest of the header, so parsing ends here
                    // without checking the next line.
                    break;
                } else if (line.startsWith(modificationDatePrefix)) {
                    // For "COMMENT     VNTDBDATE|X|" the start index is 22 and the date text is
                    // "X", ending before the next "|".
                    int startIndex = modificationDatePrefix.length();
                    int endIndex = line.indexOf("|", startIndex);
                    if (endIndex == -1) {
                        throw new DocumentImportException("Modification date field but no modification date");
                    }
                    modificationDate = VectorNtiUtilities.parseDate(line.substring(startIndex, endIndex));
                    line = reader.readLine();
                } else if (NoteFieldParser.isNoteField(line)) {
                    notes.add(NoteFieldParser.parseNote(line));
                    line = reader.readLine();
                } else {
                    // Header lines no parser recognises are skipped.
                    line = reader.readLine();
                }
            } while (isHeaderLine(line, true));
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // A progress interruption while reading is reported as a cancelled import instead of
            // an I/O error.
            throw new DocumentImportException.Canceled();
        }
    }


    // A header line starts with the comment prefix or, when allowed, is indented by blanks of the prefix's width
    private static boolean isHeaderLine(String line, boolean isBlankLinePrecededByHeaderLine) {
        return line.startsWith(commentPrefix) || (isBlankLinePrecededByHeaderLine && (line.length() >= commentPrefix.length()) && (line.substring(0, commentPrefix.length()).trim().length() == 0));
    }

    /**
     * Needs the constructor's parsing to have finished, since it only passes on the collected
     * fields.
     */
    AnnotatedPluginDocument toDocument(SequenceDocument doc) throws DocumentImportException {
        return VectorNtiUtilities.createSequenceDocument(doc, modificationDate, annotations, notes, fieldValues);
    }

    /**
     * Returns the first line starting with the comment prefix, or null if the reader runs out
     * first.
     */
    private static String readToCommentLine(BufferedReader reader) throws IOException {
        String line;
        do {
            line = reader.readLine();
        } while (line != null && !isHeaderLine(line, false));
        return line;
    }
}
