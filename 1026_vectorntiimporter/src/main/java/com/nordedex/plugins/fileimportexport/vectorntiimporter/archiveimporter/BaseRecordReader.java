/*
 * Reads a record as "code|value" lines from one BufferedReader until a stop code, sending every
 * other line to parseField. The base parseField turns codes 255 and 256 into comment and
 * description notes. It does this by handing the same reader to DocumentNoteReader, which consumes
 * further lines before the loop resumes. Codes 236 and 237 become the created and modified dates.
 * Subclasses override parseField for their own codes. Notes and dates gathered while reading are
 * read back through getNotes, getDate and getModifiedDate.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorInfo;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base class for record readers that read "code|value" lines of a record, collecting its notes and dates.
 */
public abstract class BaseRecordReader  {
    protected static final int CREATED_CODE = 236;
    protected static final int MODIFIED_CODE = 237;
    protected static final int CODE_251 = 251;
    protected static final int CODE_253 = 253;
    private final BufferedReader reader;

    public BaseRecordReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Codes not listed here are silently ignored.
     */
    protected void parseField(int code, String value) throws DocumentImportException, IOException {
        if (code == 255) {
            notes.add(new DocumentNoteReader(reader).readNote(AuthorInfo.AuthorType.COMMENT));
        } else if (code == 256) {
            notes.add(new DocumentNoteReader(reader).readNote(AuthorInfo.AuthorType.DESCRIPTION));
        } else if(code == CREATED_CODE) {
            this.created = ImportDocuments.parseDate(value);
        } else if(code == MODIFIED_CODE) {
            this.modified = ImportDocuments.parseDate(value);
        }
    }

    /**
     * The line carrying stopCode is consumed but never passed to parseField. Blank lines are
     * skipped, and reaching end of stream first throws.
     */
    public void readUntil(int stopCode) throws DocumentImportException, IOException {
        String next;
        do {
            next = reader.readLine();
        } while(handleLine(stopCode, next));
    }

    private boolean handleLine(int stopCode, String next) throws DocumentImportException, IOException {
        if(next == null) {
            throw new DocumentImportException("Unexpected end of file");
        } else if("".equals(next)) {
            return true;
        }
        Map.Entry<Integer, String> pair = splitLine(next);
        if(pair.getKey() == stopCode) {
            return false;
        }
        parseField(pair.getKey(), pair.getValue());
        return true;
    }

    private Map.Entry<Integer, String> splitLine(String line) throws DocumentImportException {
        return keyValue(line).entrySet().iterator().next();
    }

    /**
     * Splits at the first pipe only, e.g. "2|abc" gives (2, "abc"), "3|a|b" gives (3, "a|b"), and
     * "236" with no pipe gives (236, null). The code part must parse as an integer.
     */
    private Map<Integer, String> keyValue(String line) throws DocumentImportException {
        int pipeLocation = line.indexOf("|");
        if (pipeLocation == -1) {
            return Collections.singletonMap(ImportDocuments.parseInt(line), null);
        } else {
            return Collections.singletonMap(ImportDocuments.parseInt(line.substring(0, pipeLocation)), line.substring(pipeLocation + 1));
        }
    }

    // null notes are ignored by this list
    private final List<DocumentNote> notes = new NullIgnoringList();
    /**
     * Starts as the construction time, so a record without a created field still reports a date.
     */
    private Date created = new Date();
    private Date modified = null;

    void addNote(DocumentNote note) {
        this.notes.add(note);
    }

    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        return Collections.unmodifiableList(notes);
    }

    /**
     * Falls back in order: created date, then modified date, then the current time.
     */
    Date getDate() {
        if(created == null) {
            if(modified == null) {
                return new Date();
            } else {
                return modified;
            }
        } else {
            return created;
        }
    }
    Date getModifiedDate() {
        return modified;
    }
}
