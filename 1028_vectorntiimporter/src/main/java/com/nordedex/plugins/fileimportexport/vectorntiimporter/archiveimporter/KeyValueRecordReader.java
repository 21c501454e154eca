/*
 * Reads a record of "key|value" or bare "key" lines from a shared BufferedReader and dispatches
 * each key until a chosen end key appears. For note keys, the base handler starts a
 * NoteRecordReader on the same reader. That reader consumes the note's lines through its own end
 * key before control comes back here. The handler also stores the created and modified dates, and
 * subclasses override handleKeyValue to collect their own fields. Notes and dates are meant to be
 * read after readUntilKey returns.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporter.AuthorLineType;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiParseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class KeyValueRecordReader {
    protected static final int KEY_CREATED_DATE = 236;
    protected static final int KEY_MODIFIED_DATE = 237;
    protected static final int KEY_251 = 251;
    protected static final int KEY_253 = 253;

    /**
     * Nested readers share this stream, so each one's reads advance the position seen by the
     * others.
     */
    private final BufferedReader reader;

    public KeyValueRecordReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Keys other than the note and date keys are ignored here, and for note keys the value is
     * ignored, since the note body follows on later lines.
     */
    protected void handleKeyValue(int key, String value) throws DocumentImportException, IOException {
        if(key == NoteRecordReader.KEY_NOTE_255) {                        
            NoteRecordReader reader = new NoteRecordReader(this.reader);
            // readNote returns null when the note's user field is rejected.
            notes.add(reader.readNote(AuthorLineType.FOR_KEY_255));
        } else if(key == NoteRecordReader.KEY_NOTE_256) {
            NoteRecordReader reader = new NoteRecordReader(this.reader);
            notes.add(reader.readNote(AuthorLineType.FOR_KEY_256));
        }  else if(key == KEY_CREATED_DATE) {
            createdDate = VectorNtiParseUtils.parseDate(value);
        } else if(key == KEY_MODIFIED_DATE) {
            modifiedDate = VectorNtiParseUtils.parseDate(value);
        }
    }

    public void readUntilKey(int key) throws DocumentImportException, IOException {
        // Blank lines are skipped, and end of input before the end key throws; the end key's own
        // line is consumed but never passed to handleKeyValue.
        while(processLine(key, reader.readLine())) {}
    }

    private boolean processLine(int keyToLookFor, String line) throws DocumentImportException, IOException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        } else if("".equals(line)) {
            return true;
        }
        Map.Entry<Integer, String> entry = parseEntry(line);
        // The Integer key is unboxed against the int, so the comparison is numeric, not by
        // identity.
        boolean isLastKey = entry.getKey() == keyToLookFor;
        if(!isLastKey) {
            handleKeyValue(entry.getKey(), entry.getValue());
            return true;
        }
        return false;
    }

    private Map.Entry<Integer, String> parseEntry(String line) throws DocumentImportException {
        return parseKeyValue(line).entrySet().iterator().next();
    }

    /**
     * The line is split at the first "|" only: "12|a|b" gives key 12 and value "a|b", and "50"
     * gives key 50 with a null value.
     */
    private Map<Integer,String> parseKeyValue(String line) throws DocumentImportException {
        int index = line.indexOf("|");
        if(index == -1) {
            // no value
            return Collections.singletonMap(VectorNtiParseUtils.parseInt(line), null);
        } else {
            return Collections.singletonMap(VectorNtiParseUtils.parseInt(line.substring(0, index)), line.substring(index+1));
        }
    }

    private final List<DocumentNote> notes = new NullIgnoringList();
    /**
     * Starts as the time of reading, so a record without a created-date key reports that time; the
     * fallback in getCreatedDate applies only if parsing stored null.
     */
    private Date createdDate =  new Date();
    private Date modifiedDate = null;

    void addNote(DocumentNote note) {
        notes.add(note);
    }

    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        return Collections.unmodifiableList(notes);
    }

    Date getCreatedDate() {
        // The modified date is used when the created date is null, and the current time is used
        // when both are null.
        if(createdDate == null) {
            return modifiedDate == null ? new Date() : modifiedDate;
        }
        return createdDate;
    }
    Date getModifiedDate() {
        return modifiedDate;
    }

}
