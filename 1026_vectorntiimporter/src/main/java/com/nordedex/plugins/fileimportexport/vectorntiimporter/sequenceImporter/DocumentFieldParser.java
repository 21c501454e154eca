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
 * Collects the values from consecutive field COMMENT lines of one field type and later joins them
 * into a single document field.
 */
class DocumentFieldParser {
    private final FieldLineType fieldType;

    private final List<String> values;
    private final String lastLine;

    /**
     * Parses a document field out of one or more field lines.
     */
    DocumentFieldParser(String line, BufferedReader reader) throws IOException, DocumentImportException {
        if (startsWithFieldType(line, FieldLineType.PRIMARY)) {
            this.fieldType = FieldLineType.PRIMARY;
        } else if (startsWithFieldType(line, FieldLineType.SECONDARY)) {
            this.fieldType = FieldLineType.SECONDARY;
        } else {
            throw new DocumentImportException("line " + line + " is not a document field line");
        }


        this.values = new ArrayList<>();

        String currentLine = line;
        String comment;
        while ((comment = extractComment(currentLine)) != null) {
            String[] parts = comment.split("\\|");
            // The first line is always accepted as the starting point. A later line that is not a
            // comment, or that carries a different key, ends the run, and that line becomes
            // lastLine.
            if (parts.length == 2 && parts[0].equals(fieldType.getKey())) {
                values.add(parts[1]);
            } else if (!line.equals(currentLine)) {
                // once past our first line, break as soon as we read a non-relevant one
                break;
            }
            // read the next line
            currentLine = reader.readLine();
        }
        this.lastLine = currentLine;
    }

    String getLastLine() {
        return lastLine;
    }

    Map<DocumentField, String> getFields() {
        // multiple values for the field are joined into one
        return Collections.singletonMap(fieldType.getField(), StringUtilities.join(";", values));
    }

    /**
     * @param line The line to extract
     * @return the body of the line, if it is a valid comment, or null if it is not
     */
    private static String extractComment(String line) {
        String COMMENT_PREFIX = MetadataReader.COMMENT_PREFIX;
        if (!line.startsWith(COMMENT_PREFIX)) {
            return null;
        }
        return line.substring(COMMENT_PREFIX.length());

    }

    static boolean isFieldLine(String line) {
        return startsWithFieldType(line, FieldLineType.PRIMARY)
                || startsWithFieldType(line, FieldLineType.SECONDARY);
    }

    private static boolean startsWithFieldType(String line, FieldLineType type) {
        return line.startsWith(MetadataReader.COMMENT_PREFIX)
                && line.substring(MetadataReader.COMMENT_PREFIX.length()).startsWith(type.getKey());
    }
}
