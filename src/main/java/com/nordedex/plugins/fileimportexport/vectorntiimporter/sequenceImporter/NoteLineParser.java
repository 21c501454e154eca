package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.util.Arrays;
import java.util.Collections;

/**
 * Parses comment lines which specify notes for user-defined fields that were not recognised by
 * other parsers.
 *
 * The lines are in the format <pre>
 * COMMENT     VNTUDF1|Source|22-Aug-1994|user|EST from 5' end of L12429 clone
 * </pre>
 */
class NoteLineParser {

    private NoteLineParser() {
        // not instantiated
    }

    /**
     * @param nextCommentLine a line from a comment block
     * @return true if the comment holds a VNTUDF line. False if it does not.
     */
    static boolean isVntUdfLine(String nextCommentLine) {
        // The twelve-character prefix must match exactly before it is stripped, so substring never
        // runs on a short line.
        return nextCommentLine.startsWith("COMMENT     ")
                && stripCommentPrefix(nextCommentLine).startsWith("VNTUDF");
    }

    private static String stripCommentPrefix(String commentLine) {
        return commentLine.substring("COMMENT     ".length());
    }

    /**
     * @param commentLine a comment line determined to hold a VNTUDF note
     * @return a document note parsed from the line
     */
    static DocumentNote toDocumentNote(String commentLine) {
        String[] parts = stripCommentPrefix(commentLine).split("\\|");
        // The second pipe field is the title. For "VNTUDF1|Source|22-Aug-1994|user|EST..." the
        // title is "Source". A line with fewer than two fields throws ArrayIndexOutOfBounds.
        String noteTitle = parts[1];
        // Fields from index 3 onward form the value, joined with ", ". Any pipes inside the text
        // become commas, and fields 0 and 2 are dropped.
        String noteValue = StringUtilities.join(", ", Arrays.asList(parts).subList(3, parts.length));
        return VectorNtiUtils.createDocumentNote(noteTitle, Collections.singletonMap(noteTitle, noteValue));
    }
}
