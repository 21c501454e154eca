/*
 * Recognises a user-defined field comment line and turns it into a DocumentNote holding one name
 * and its value. It has only static helpers, and the private constructor stops instances.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.util.Arrays;
import java.util.Collections;

class UserDefinedFieldParser {

    private UserDefinedFieldParser() {
        // nothing to do
    }

    static boolean isUserDefinedField(String line) {
        return line.startsWith(MetadataReader.COMMENT_PREFIX) && commentBody(line).startsWith(UDF_TAG);
    }

    private static String commentBody(String line) {
        return line.substring(MetadataReader.COMMENT_PREFIX.length());
    }

    private static final String UDF_TAG = "VNTUDF";

    static DocumentNote parseNote(String line) throws DocumentImportException {
        // The parts are the tag, the name, one part that is not used, and then the values. For
        // example, the body VNTUDF|n|t|a|b gives name n and value "a, b". With exactly three parts
        // the value is empty.
        String[] parts = commentBody(line).split("\\|");
        String name = parts[1];
        String value = StringUtilities.join(", ", Arrays.asList(parts).subList(3, parts.length));
        try {
            return NoteUtilities.getNote(name, Collections.singletonMap(name, value));
        } catch (DocumentOperationException e) {
            // The message and cause are kept, so callers deal with only one exception type.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
