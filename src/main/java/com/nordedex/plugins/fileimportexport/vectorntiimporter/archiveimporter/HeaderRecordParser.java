/*
 * Gathers the header record's key/value tags up to tag 50 and turns them into an author note. Six
 * keys hold single values in fieldsByKey, four more are appended in order to extraLines, and any
 * other key aborts the import. buildNote returns null instead of a note when the user-name value
 * is missing, empty, "Demo User" or "UNKNOWN".
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HeaderRecordParser extends VectorNtiRecordParser {
    /**
     * A repeated single-value key overwrites the earlier value.
     */
    private final Map<Integer, String> fieldsByKey = new HashMap<Integer, String>();
    /**
     * Lines from the four extra keys, in the order they were read.
     */
    private final List<String> extraLines = new ArrayList<String>();

    private static final int KEY_USER_NAME = 0xE0;
    private static final int KEY_FIELD_225 = 0xE1;
    private static final int KEY_FIELD_226 = 0xE2;
    private static final int KEY_FIELD_228 = 0xE4;
    private static final int KEY_FIELD_227 = 0xE3;
    private static final int KEY_FIELD_229 = 0xE5;

    private static final int KEY_EXTRA_230 = 0xE6;
    private static final int KEY_EXTRA_231 = 0xE7;
    private static final int KEY_EXTRA_232 = 0xE8;
    private static final int KEY_EXTRA_233 = 0xE9;

    HeaderRecordParser(BufferedReader reader) {
        super(reader);
    }
    DocumentNote buildNote(AuthorNoteFactory.AuthorNoteType excludeNoteType) throws DocumentImportException, IOException {
        // Tag 50 ends the header; the values handleTag stored during the read are then checked and
        // used.
        readUntilTag(50);
        return hasUserName(fieldsByKey, extraLines) ? buildNoteFromFields(excludeNoteType, fieldsByKey, extraLines) : null;
    }

    @Override
    protected void handleTag(int key, String value) throws DocumentImportException {
        if(key == KEY_USER_NAME ||
            key == KEY_FIELD_225 ||
            key == KEY_FIELD_226 ||
            key == KEY_FIELD_228 ||
            key == KEY_FIELD_227 ||
            key == KEY_FIELD_229
        ) {
            fieldsByKey.put(key, value);
        } else if (key == KEY_EXTRA_230 ||
                   key == KEY_EXTRA_231 ||
                   key == KEY_EXTRA_232 ||
                   key == KEY_EXTRA_233
        ) {
            extraLines.add(value);
        } else {
            // Unlisted keys fail the import rather than being dropped.
            throw new DocumentImportException("Unknown key: " + key);
        }
    }

    private static boolean hasUserName(Map<Integer, String> fieldsByKey, List<String> extraFields) {
        String userName = fieldsByKey.get(KEY_USER_NAME);
        // Placeholder names count as no user, so such headers yield no note.
        return !(userName == null || userName.equals("") || userName.equals("Demo User") || userName.equals("UNKNOWN"));
    }

    private static DocumentNote buildNoteFromFields(AuthorNoteFactory.AuthorNoteType excludeNoteType, Map<Integer, String> fieldsByKey, List<String> extraFields) throws DocumentImportException {
        // Arguments follow numeric key order, 224 then 225 through 229, then the extra lines;
        // absent keys are passed as null.
        return AuthorNoteFactory.createAuthorNote(excludeNoteType, fieldsByKey.get(KEY_USER_NAME), fieldsByKey.get(KEY_FIELD_225), fieldsByKey.get(KEY_FIELD_226), fieldsByKey.get(KEY_FIELD_227), fieldsByKey.get(KEY_FIELD_228), fieldsByKey.get(KEY_FIELD_229), extraFields);
    }

    private static final List<Integer> KNOWN_KEYS = Arrays.asList(KEY_USER_NAME, KEY_FIELD_225, KEY_FIELD_226, KEY_FIELD_228, KEY_FIELD_227, KEY_FIELD_229, KEY_EXTRA_230, KEY_EXTRA_231, KEY_EXTRA_232, KEY_EXTRA_233, 50);
    static final int KEY_TABLE_A = 0xFF;
    static final int KEY_TABLE_B = 0x100;
}
