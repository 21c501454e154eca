/*
 * Collects one note's author entries up to key 50 and builds an author note only when they pass
 * isValidSource. Single-valued keys 224 to 229 are kept by key, and keys 230 to 233 are kept in
 * read order. buildNote reads the entries and builds the note in one call.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State machine to parse the key & value entries from a note
 *
 */
class NoteParser extends KeyValueParser{
    /**
     * Holds the last value read for each single-valued key.
     */
    private final Map<Integer, String> valuesByKey = new HashMap<Integer, String>();
    private final List<String> multiLineValues = new ArrayList<String>();

    NoteParser(BufferedReader reader) {
        super(reader);
    }

    DocumentNote buildNote(AuthorNoteBuilder.AuthorLineKind authorLineKind) throws DocumentImportException, IOException {
        readUntil(50);
        // Returns null when isValidSource rejects the entries; the entries up to key 50 are
        // consumed either way.
        return (isValidSource(valuesByKey, multiLineValues) ? createNote(authorLineKind, valuesByKey, multiLineValues) : null);
    }

    @Override
    protected void handleEntry(int key, String value) throws DocumentImportException {
        if(key == 224  // Author Company
                || key == 225  // Author Phone
                || key == 226  // NIH Grant
                || key == 228  // Details
                || key == 227  // Copyright
                || key == 229
        ) {
            // A repeated key overwrites the earlier value.
            valuesByKey.put(key, value);
        } else if(key == 230
                || key == 231
                || key == 232
                || key == 233
              ) {
            multiLineValues.add(value);
        } else {
            // Any key outside these groups aborts the import. Key 50 never reaches here because
            // readUntil stops on it.
            throw new DocumentImportException("Unknown key: " + key);
        }
    }

    private static boolean isValidSource(Map<Integer, String> value, List<String> multiLineValues) {
        String company = value.get(224);
        // Requires a company that is not empty, "Demo User" or "UNKNOWN", at least one other
        // single-valued key, and at least one multi-line value. A note with only a company and
        // multi-line values fails, because the map size is then 1.
        return company != null && !company.equals("") && !company.equals("Demo User") && !company.equals("UNKNOWN") && value.size() > 1 && multiLineValues.size() > 0;
    }

    private static DocumentNote createNote(AuthorNoteBuilder.AuthorLineKind authorLineKind, Map<Integer, String> value, List<String> multiLineValues) throws DocumentImportException {
        return AuthorNoteBuilder.build(authorLineKind, value.get(224), value.get(225), value.get(226), value.get(227), value.get(228), value.get(229), multiLineValues);
    }

    private static final List<Integer> KNOWN_KEYS = Arrays.asList(
            224,
            225,
            226,
            228,
            227,
            229,
            230,
            231,
            232,
            233,
            50
    );
}
