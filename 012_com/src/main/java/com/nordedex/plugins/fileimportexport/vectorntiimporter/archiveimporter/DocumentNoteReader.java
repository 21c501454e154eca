/*
 * Collects the key/value fields of one note record, up to key 50, and turns them into a
 * DocumentNote through NoteFactory.createNote. Keys 224 to 229 are kept by key, keys 230 to 233
 * are appended in arrival order to a separate list, and any other key aborts the import with a
 * DocumentImportException. A note is produced only when the value under key 224 is meaningful and
 * at least one other keyed value and one appended value were read.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.NoteFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentNoteReader extends FieldReader {

    /**
     * A repeated key keeps only its last value; readNote never clears this map or extraValues, so
     * a second call on the same reader adds to the first note's values.
     */
    private final Map<Integer, String> valuesByKey = new HashMap<Integer, String>();
    private final List<String> extraValues = new ArrayList<String>();

    private static final int NOTE_KEY_224 = 224;
    private static final int NOTE_KEY_225 = 225;
    private static final int NOTE_KEY_226 = 226;
    private static final int NOTE_KEY_228 = 228;
    private static final int NOTE_KEY_227 = 227;
    private static final int NOTE_KEY_229 = 229;
    private static final int NOTE_KEY_230 = 230;
    private static final int NOTE_KEY_231 = 231;
    private static final int NOTE_KEY_232 = 232;
    private static final int NOTE_KEY_233 = 233;


    DocumentNoteReader(BufferedReader reader) {
        super(reader);
    }

    /**
     * Reads the fields of a "DocumentNote" until key 50 is reached.
     *
     * @param metadataCache
     *         Passed on when the note is created.
     * @return The DocumentNote that was parsed.  Or null if the required values were not found.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          if there is a format error
     * @throws java.io.IOException
     *          if there is an IO error.
     */
    DocumentNote readNote(NoteFactory.MetadataCache metadataCache) throws DocumentImportException, IOException {
        readUntilKey(50);
        // Returns null rather than throwing when the values fall short, so incomplete notes can be
        // skipped.
        return hasRequiredValues(valuesByKey, extraValues) ? createNote(metadataCache, valuesByKey, extraValues) : null;
    }

    @Override
    protected void readField(int key, String value) throws DocumentImportException {
        if (key == NOTE_KEY_224 || key == NOTE_KEY_225 || key == NOTE_KEY_226 || key == NOTE_KEY_228
                || key == NOTE_KEY_227 || key == NOTE_KEY_229) {
            valuesByKey.put(key, value);
        } else if (key == NOTE_KEY_230 || key == NOTE_KEY_231 || key == NOTE_KEY_232 || key == NOTE_KEY_233) {
            extraValues.add(value);
        } else {
            throw new DocumentImportException("Unknown key: " + key);
        }
    }

    /**
     * {224:"A", 225:"x"} with one extra value passes; {224:"A"} alone fails because the map needs
     * a second key; a key 224 value of "", "Demo User" or "UNKNOWN" fails whatever else was read.
     */
    private static boolean hasRequiredValues(Map<Integer, String> valuesByKey, List<String> extraValues) {
        String author = valuesByKey.get(NOTE_KEY_224);
        return author != null && !author.equals("") && !author.equals("Demo User") && !author.equals("UNKNOWN")
                && valuesByKey.size() > 1 && extraValues.size() > 0;
    }

    private static DocumentNote createNote(NoteFactory.MetadataCache metadataCache, Map<Integer, String> valuesByKey, List<String> extraValues) throws DocumentImportException {
        // Passes the keyed values in numeric order from 224 to 229, regardless of the order the
        // constants are declared in; keys never read arrive as null.
        return NoteFactory.createNote(metadataCache, valuesByKey.get(NOTE_KEY_224), valuesByKey.get(NOTE_KEY_225),
                valuesByKey.get(NOTE_KEY_226), valuesByKey.get(NOTE_KEY_227), valuesByKey.get(NOTE_KEY_228),
                valuesByKey.get(NOTE_KEY_229), extraValues);
    }


    private static final List<Integer> ALL_NOTE_KEYS = Arrays.asList(NOTE_KEY_224, NOTE_KEY_225,
            NOTE_KEY_226, NOTE_KEY_228, NOTE_KEY_227, NOTE_KEY_229, NOTE_KEY_230, NOTE_KEY_231, NOTE_KEY_232,
            NOTE_KEY_233, 50);

    static final int MAX_NOTE_KEY = 255;

    static final int END_NOTE_KEY = 256;
}
