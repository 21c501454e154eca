package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.NtiFieldType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parser for the certain lines in the comment section of a vector nti sequence
 */
class DocumentFieldParser {

    private final NtiFieldType fieldKind;
    private final List<String> values;

    private final String nextLine;

    /**
     * @param firstLine first line of the block that corresponds with this field
     * @param reader reader position on line after firstLine
     * @throws DocumentImportException if firstLine is not a document field line
     * @throws IOException if there is a problem reading from reader
     */
    DocumentFieldParser(String firstLine, BufferedReader reader) throws IOException, DocumentImportException {
        String line = firstLine;
        String lineStart;
        if (startsWithKey(line, NtiFieldType.extraChromosomeReplication)){
            fieldKind = NtiFieldType.extraChromosomeReplication;
        }
        else if (startsWithKey(line, NtiFieldType.repliconType)){
                    fieldKind = NtiFieldType.repliconType;
        }
        else{
            throw new DocumentImportException("line " + line + " is not a document field line");
        }

        values = new ArrayList<String>();
        // The block ends at the first line that lacks the COMMENT prefix, does not have exactly
        // one pipe, or has another key; that line becomes nextLine.
        while ((lineStart = stripCommentPrefix(line)) != null) {
            String[] fields = lineStart.split("\\|");
            if (fields.length != 2){
                break;
            }
            if (!fields[0].equals(fieldKind.getKey())){
                break;
            }
            values.add(fields[1]);
            // A null from the reader at end of file makes stripCommentPrefix throw
            // NullPointerException.
            line = reader.readLine();
        }

        this.nextLine = line;
    }

    /**
     * The line after the last line parsed by this parser
     * @return the line after the last line parsed by this parser
     */
    String getNextLine(){
        return nextLine;
    }

    Map<DocumentField, String> getFieldMap(){
        // Repeated values are joined with ";". For example, "a" and "b" give "a;b", and no values
        // give an empty string.
        return Collections.singletonMap(fieldKind.toDocumentField(), StringUtilities.join(";", values));
    }

    /**
     * Tests if lineStart is prefixed by the key of a document field
     * @param lineStart the start of a line from a vector nti file
     * @return true if lineStart is prefixed by the key of a document field
     */
    static boolean isDocumentFieldLine(String lineStart) {
        return startsWithKey(lineStart, NtiFieldType.extraChromosomeReplication)
                || startsWithKey(lineStart, NtiFieldType.repliconType);
    }

    private static boolean startsWithKey(String lineStart, NtiFieldType key) {
        String prefix = "COMMENT     ";
        return lineStart.startsWith(prefix)
                && lineStart.substring(prefix.length()).startsWith(key.getKey());
    }

    private static String stripCommentPrefix(String lineStart){
        String prefix = "COMMENT     ";
        if (!lineStart.startsWith(prefix)){
            return null;
        }
        return lineStart.substring(prefix.length());
    }
}
