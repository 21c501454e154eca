/*
 * Reads one note record from the shared reader up to key 50. Keys 224 to 229 go into a field map,
 * keys 230 to 233 go into an ordered list of lines, and any other key aborts the import. The
 * override replaces the parent's handling, so date and nested-note keys are not accepted inside a
 * note. The note is built through VectorNtiImporter.createNote, unless the user field is missing
 * or holds a placeholder name, in which case readNote returns null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporter.AuthorLineType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NoteRecordReader extends KeyValueRecordReader {

    /**
     * Keyed by field number; a repeated key keeps only its last value.
     */
    private final Map<Integer, String> noteFields = new HashMap<Integer, String>();
    /**
     * Lines from all four line keys are appended together in file order, without recording which
     * key each came from.
     */
    private final List<String> noteLines = new ArrayList<String>();

    private static final int KEY_FIELD_224 = 224;
    private static final int KEY_FIELD_225 = 225;
    private static final int KEY_FIELD_226 = 226;
    private static final int KEY_FIELD_228 = 228;
    private static final int KEY_FIELD_227 = 227;
    private static final int KEY_FIELD_229 = 229;
    private static final int KEY_FIELD_230 = 230;
    private static final int KEY_FIELD_231 = 231;
    private static final int KEY_FIELD_232 = 232;
    private static final int KEY_FIELD_233 = 233;

    NoteRecordReader(BufferedReader reader) {
        super(reader);
    }

    /**
     * Fields build up in instance state, which is why KeyValueRecordReader creates a fresh reader
     * for each note.
     */
    DocumentNote readNote(AuthorLineType authorLineType) throws DocumentImportException, IOException {
        NoteRecordReader reader = this;
        // The key 50 line is consumed here, so the caller's loop continues with the line after the
        // note.
        reader.readUntilKey(50);
        return isValidUser(noteFields, noteLines) ? buildNote(authorLineType, noteFields, noteLines) : null;
    }

    @Override
    protected void handleKeyValue(int key, String value) throws DocumentImportException {
        if (Arrays.asList(KEY_FIELD_224, KEY_FIELD_225, KEY_FIELD_226, KEY_FIELD_228, KEY_FIELD_227, KEY_FIELD_229).contains(key)) {
            noteFields.put(key, value);
        } else if (Arrays.asList(KEY_FIELD_230, KEY_FIELD_231, KEY_FIELD_232, KEY_FIELD_233).contains(key)) {
            noteLines.add(value);
        } else {
            throw new DocumentImportException("Unknown key: " + key);
        }
    }

    private static boolean isValidUser(Map<Integer, String> map, List<String> noteLines) {
        String user = map.get(NoteRecordReader.KEY_FIELD_224);
        // A note is dropped when user field 224 is absent, empty, "Demo User" or "UNKNOWN"; any
        // other value, such as "A", keeps it.
        return (!(user == null || user.equals("") || user.equals("Demo User") || user.equals("UNKNOWN")));
    }

    private static DocumentNote buildNote(AuthorLineType authorLineType, Map<Integer, String> map, List<String> noteLines) throws DocumentImportException {
        // Fields missing from the record are passed as null.
        return VectorNtiImporter.createNote(authorLineType,
                map.get(NoteRecordReader.KEY_FIELD_224),
                map.get(NoteRecordReader.KEY_FIELD_225),
                map.get(NoteRecordReader.KEY_FIELD_226),
                map.get(NoteRecordReader.KEY_FIELD_227),
                map.get(NoteRecordReader.KEY_FIELD_228),
                map.get(NoteRecordReader.KEY_FIELD_229),
                noteLines);

    }

    /**
     * KeyValueRecordReader watches for these keys to decide where a nested note begins.
     */
    static final int KEY_NOTE_255 = 255;
    static final int KEY_NOTE_256 = 256;

    /**
     * Holds the ten field keys this reader handles plus the end key 50.
     */
    private static final List<Integer> KNOWN_KEYS = Arrays.asList(
            KEY_FIELD_224,
            KEY_FIELD_225,
            KEY_FIELD_226,
            KEY_FIELD_228,
            KEY_FIELD_227,
            KEY_FIELD_229,
            KEY_FIELD_230,
            KEY_FIELD_231,
            KEY_FIELD_232,
            KEY_FIELD_233,
            50);
}
