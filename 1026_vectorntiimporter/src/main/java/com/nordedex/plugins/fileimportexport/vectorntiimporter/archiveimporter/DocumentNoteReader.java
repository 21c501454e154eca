/*
 * Reads one note record from a keyed text stream and turns it into an author note. The base
 * reader's readUntil feeds fields to parseField until key 50. parseField sorts the keys: six
 * single-value keys go into a map, four line keys go into a list, and any other key stops the
 * read. readNote then builds the note through AuthorInfo only when the stored user name passes
 * hasUserName. The map and list are only ever added to, so values from every readNote call on one
 * instance stay in them.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentNoteReader extends BaseRecordReader {

    /**
     * Holds the single-value fields by key; a repeated key keeps only its latest value.
     */
    private final Map<Integer, String> fieldMap = new HashMap<Integer, String>();
    /**
     * Collects the values of keys 230 to 233 in arrival order, with all four keys treated alike as
     * lines of note text.
     */
    private final List<String> noteLines = new ArrayList<String>();

    static final int KEY_255 = 255;
    static final int KEY_256 = 256;

    private static final int USER_NAME_KEY = 224;
    private static final int KEY_225 = 225;
    private static final int KEY_226 = 226;
    private static final int KEY_228 = 228;
    private static final int KEY_227 = 227;
    private static final int KEY_229 = 229;
    private static final int KEY_230 = 230;
    private static final int KEY_231 = 231;
    private static final int KEY_232 = 232;
    private static final int KEY_233 = 233;

    DocumentNoteReader(BufferedReader reader) {
        super(reader);
    }

    /**
     * Returns null instead of a note when the user name check fails, so callers must handle null;
     * the note's fields have still been consumed from the reader in that case.
     */
    DocumentNote readNote(AuthorInfo.AuthorType authorType) throws DocumentImportException, IOException {
        readUntil(50);
        return hasUserName(fieldMap, noteLines) ? createNote(authorType, fieldMap, noteLines) : null;
    }

    @Override
    protected void parseField(int key, String value) throws DocumentImportException {
        // Keys 224 to 229 go to fieldMap and keys 230 to 233 go to noteLines; any other key,
        // including 255 and 256, aborts the read with an exception.
        if(key == USER_NAME_KEY || key == KEY_225 ||
                key == KEY_226 || key == KEY_228 ||
                key == KEY_227 || key == KEY_229) {
            fieldMap.put(key, value);
        }
        else if(key == KEY_230 ||
                key == KEY_231 || key == KEY_232 ||
                key == KEY_233) {
            noteLines.add(value);
        }
        else {
            throw new DocumentImportException("Unknown key: " + key);
        }
    }

    /**
     * Null, empty, "Demo User" and "UNKNOWN" all fail the check; the comparison is case-sensitive,
     * so "unknown" passes.
     */
    private static boolean hasUserName(Map<Integer, String> fieldMap, List<String> noteLines) {
        final String userName = fieldMap.get(USER_NAME_KEY);
        // notes without a real user name are skipped
        return userName != null && !userName.equals("") && !userName.equals("Demo User") && !userName.equals("UNKNOWN");
    }

    /**
     * Arguments are passed in key order 224 to 229, which differs from the order parseField tests
     * the keys in; any of them is null if its key never appeared.
     */
    private static DocumentNote createNote(AuthorInfo.AuthorType authorType, Map<Integer, String> fieldMap, List<String> noteLines) throws DocumentImportException {
        return AuthorInfo.createAuthorNote(authorType,
                fieldMap.get(USER_NAME_KEY),
                fieldMap.get(KEY_225),
                fieldMap.get(KEY_226),
                fieldMap.get(KEY_227),
                fieldMap.get(KEY_228),
                fieldMap.get(KEY_229),
                noteLines
        );
    }

    private static final List<Integer> NOTE_KEYS = Arrays.asList(
            USER_NAME_KEY,
            KEY_225,
            KEY_226,
            KEY_228,
            KEY_227,
            KEY_229,
            KEY_230,
            KEY_231,
            KEY_232,
            KEY_233,
            50
    );
}
