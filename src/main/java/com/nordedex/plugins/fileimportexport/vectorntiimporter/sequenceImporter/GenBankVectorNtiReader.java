package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads author, add'l data, and display data from a .gb
 */
class GenBankVectorNtiReader {

    private final List<DocumentNote> notes;
    private final List<SequenceAnnotation> annotations;
    private final Map<DocumentField, String> fieldValues;
    /**
     * Stays null unless a VNTDBDATE line is read; a later such line replaces an earlier one.
     */
    private Date date = null;

    GenBankVectorNtiReader(File file, int seqLength) throws IOException, DocumentImportException {
        FileReader fr = new FileReader(file);
        notes = new ArrayList<DocumentNote>();
        annotations = new ArrayList<SequenceAnnotation>();
        fieldValues = new HashMap<DocumentField, String>();
        try {
            BufferedReader in = new BufferedReader(fr);
            // Skips header lines that come before the first line starting with the exact comment
            // prefix.
            String line = readNextCommentLine(in);
            do {
                if (AuthorBlockParser.isAuthorLine(line)) {
                    AuthorBlockParser author = new AuthorBlockParser(line, in);
                    notes.add(author.getNote());
                    // The block parser has already read one line past its block, so that line is
                    // dispatched next without another readLine.
                    line = author.getNextLine();
                } else if (FieldBlockParser.isFieldLine(line)) {
                    FieldBlockParser field = new FieldBlockParser(line, in);
                    // Because of putAll, a later block of the same kind replaces the value from an
                    // earlier one.
                    fieldValues.putAll(field.getFieldValues());
                    line = field.getTerminator();
                } else if (AnnotationBlockReader.isDisplayDataLine(line)) {
                    annotations.addAll(AnnotationBlockReader.parseAnnotations(line, in, seqLength));
                    // Display data is treated as the last comment section, so the loop ends here.
                    break;
                } else if (line.startsWith("COMMENT     VNTDBDATE|")) {
                    int len = "COMMENT     VNTDBDATE|".length();
                    // The date text runs from the bar after the key to the next bar; for example,
                    // "COMMENT     VNTDBDATE|X|Y" passes "X".
                    date = VectorNtiUtils.parseDbDate(line.substring(len, line.indexOf("|", len)));
                    line = in.readLine();
                } else if (NoteLineParser.isVntUdfLine(line)) {
                    notes.add(NoteLineParser.toDocumentNote(line));
                    line = in.readLine();
                } else {
                    line = in.readLine();
                }
            } while (isCommentLine(line, true));
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // ignore
        } finally {
            fr.close();
        }
    }

    /**
     * In tolerant mode a line also counts if its first twelve characters are all whitespace, so
     * indented continuation lines keep the loop going.
     */
    private static boolean isCommentLine(String line, boolean tolerantOfWhitespace) {
        return line.startsWith("COMMENT     ")
                || (tolerantOfWhitespace
                        && line.length() >= "COMMENT     ".length()
                        && line.substring(0, "COMMENT     ".length()).trim().length() == 0);
    }

    /**
     * Add the notes and annotations parsed from the file to the document passed in, and return it.
     *
     * @param doc the document
     * @return A document with notes and annotations from the file.
     * @throws DocumentImportException if there was a parsing exception
     */
    AnnotatedPluginDocument toDocument(SequenceDocument doc) throws DocumentImportException {
        // date is null here if the file had no date line.
        return VectorNtiUtils.buildDocument(doc, date, annotations, notes, fieldValues);
    }

    /**
     * Returns null if the file ends before any comment line.
     */
    private static String readNextCommentLine(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (line != null && !isCommentLine(line, false));
        return line;
    }    
}
