package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldLineType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parses runs of comment lines that hold primary and secondary DocumentFields. These are lines in the form:
 * <pre>
 * COMMENT     VNDDE|H.sapiens
 * COMMENT     VNDDH|T/HSGH912
 * COMMENT     VNDDU|AC003609; AC005235; AL034553; AL034554; AL034556;
 * COMMENT     VNDDU|AL034555; AL035057; AL049685; AL049729; AL049931;
 * </pre>
 *
 * Parsers for particular lines themselves usually know when they are finished
 */
class FieldBlockParser {
    private final FieldLineType kind;
    private final List<String> values;
    private final String terminator;

    /**
     * Read a sequence of VNDDx| lines. The block is parsed as being of a single kind (DDE, DDH, ...)
     * according to the kind of the first line.
     *
     * @param firstLine first line of field block
     * @param in rest of the input
     * @throws IOException if the file is broken
     * @throws DocumentImportException a parsing exception
     */
    FieldBlockParser(String firstLine, BufferedReader in) throws IOException, DocumentImportException {
        if (startsWithKind(firstLine, FieldLineType.PRIMARY)) {
            kind = FieldLineType.PRIMARY;
        } else if (startsWithKind(firstLine, FieldLineType.SECONDARY)) {
            kind = FieldLineType.SECONDARY;
        } else {
            throw new DocumentImportException("line " + firstLine + " is not a document field line");
        }
        values = new ArrayList<String>();
        String line = firstLine;
        String body;
        // stripCommentPrefix returns null for non-comment lines, which ends the block. A null line
        // from end of file would throw in startsWith, because no null check is made first.
        while ((body = stripCommentPrefix(line)) != null) {
            String[] parts = body.split("\\|");
            // Only "prefix|value" lines with exactly one pipe continue the block. Any other shape
            // stops it without error.
            if (parts.length != 2) {
                break;
            }
            // The block stops at the first line of a different kind, so a primary run and a
            // secondary run become separate blocks.
            if (!parts[0].equals(kind.getPrefix())) {
                break;
            }
            values.add(parts[1]);
            line = in.readLine();
        }
        // The unconsumed line is returned so the caller can dispatch it. It may be null at end of
        // file.
        terminator = line;
    }

    /**
     * @return the first line not consumed by the parser
     */
    String getTerminator() {
        return terminator;
    }

    /**
     * @return the document field values parsed by the instance
     */
    Map<DocumentField, String> getFieldValues() {
        // Continuation values are joined with ";". The wrapped lines in the class example join as
        // "AC003609; ...AL034556;;AL034555; ...". Only one field is ever produced, so a later
        // block of the same kind overwrites an earlier one in the caller's map.
        return Collections.singletonMap(kind.getField(), StringUtilities.join(";", values));
    }

    /**
     * @param line a line in a VNT file
     * @return the type-specific portion of a comment line, trimmed of the prefix common to all comment lines. If
     *          the line is not a comment then just return null.
     */
    private static String stripCommentPrefix(String line) {
        if (!line.startsWith("COMMENT     ")) {
            return null;
        }
        return line.substring("COMMENT     ".length());
    }

    static boolean isFieldLine(String line) {
        return startsWithKind(line, FieldLineType.PRIMARY)
                || startsWithKind(line, FieldLineType.SECONDARY);
    }

    private static boolean startsWithKind(String line, FieldLineType primary) {
        return line.startsWith("COMMENT     ") && line.substring("COMMENT     ".length()).startsWith(primary.getPrefix());
    }
}
