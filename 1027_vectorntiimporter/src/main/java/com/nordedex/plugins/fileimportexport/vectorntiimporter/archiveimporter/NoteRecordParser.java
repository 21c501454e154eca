/*
 * Reads lines from a shared BufferedReader until it finds a line whose leading tag number equals
 * the requested end tag, and passes every other tagged line to handleTaggedLine. Lines tagged 255
 * or 256 hand the same reader to a NoteReader, which reads the note body, and the result is added
 * to the notes list. The created and modified tags set the two dates through
 * VectorNtiFileUtils.parseDate. Callers read the notes and dates after readUntilTag has returned.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.IndividualNoteStream;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads tagged record lines, collecting document notes and the creation and modification dates.
 *
 */
public abstract class NoteRecordParser {
    protected static final int CREATED_TAG = 0xEC;
    protected static final int MODIFIED_TAG = 0xED;
    protected static final int ENTRY_TAG_251 = 251;
    protected static final int ENTRY_TAG_253 = 253;

    /**
     * Shared with every NoteReader created in handleTaggedLine, so a note's lines are consumed
     * from this stream and the loop in readUntilTag resumes after them.
     */
    private final BufferedReader reader;

    public NoteRecordParser(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Lines with any other tag, including ENTRY_TAG_251 and ENTRY_TAG_253, are ignored here. value
     * is null when the line had no '|'.
     */
    protected void handleTaggedLine(int tagNumber, String value) throws DocumentImportException, IOException {
        if(tagNumber == 255) {
            notes.add(new NoteReader(reader).readNote(IndividualNoteStream.Kind.PRIMARY));
        }
        else if(tagNumber == 256) {
            notes.add(new NoteReader(reader).readNote(IndividualNoteStream.Kind.SECONDARY));
        }
        else if(tagNumber == CREATED_TAG) {
            creationDate = VectorNtiFileUtils.parseDate(value);
        }
        else if(tagNumber == MODIFIED_TAG) {
            modificationDate = VectorNtiFileUtils.parseDate(value);
        }
    }

    /**
     * Consumes lines up to and including the first one whose tag equals endTag, leaving the reader
     * just past it. If the stream ends before that line, a DocumentImportException is thrown, so
     * the end tag is required.
     */
    public void readUntilTag(int endTag) throws DocumentImportException, IOException
    {
        String line;
        while((line = reader.readLine()) != null)
        {
            if(!processLine(endTag, line))
            {
                return;
            }
        }
        throw new DocumentImportException("Unexpected end of file");
    }

    private boolean processLine(int endTag, String line) throws DocumentImportException, IOException
    {
        if(line == null)
        {
            throw new DocumentImportException("Unexpected end of file");
        }
        // Blank lines carry no tag, so they are skipped without parsing and the loop continues.
        if("".equals(line))
        {
            return true;
        }
        Map.Entry<Integer, String> firstEntry = parseFirstEntry(line);
        // The Integer key is unboxed for the comparison. Only the end tag returns false, which
        // stops readUntilTag.
        if(firstEntry.getKey() != endTag)
        {
            handleTaggedLine(firstEntry.getKey(), firstEntry.getValue());
            return true;
        }

        return false;
    }

    private Map.Entry<Integer, String> parseFirstEntry(String line) throws DocumentImportException {
        Map<Integer, String> entries = parseTag(line);
        // parseTag always returns a single-entry map, so its first entry is the only one.
        return entries.entrySet().iterator().next();
    }

    /**
     * Splits a line at its first '|' into the tag number and the text after it.
     *
     * @param tagString The string to split
     * @return a single entry mapping the tag number to its value, or to null if there is no '|'
     */
    private Map<Integer, String> parseTag(String tagString) throws DocumentImportException {
        int delimiterIndex = tagString.indexOf("|");
        if(delimiterIndex == -1) {
            return Collections.singletonMap(VectorNtiFileUtils.parseTagNumber(tagString), null);
        }
        // Only the first '|' splits the line. For example, "12|a|b" maps 12 to "a|b".
        return Collections.singletonMap(VectorNtiFileUtils.parseTagNumber(tagString.substring(0, delimiterIndex)), tagString.substring(delimiterIndex + 1));
    }

    private final List<DocumentNote> notes = new NullIgnoringList();
    /**
     * Starts as the current time, so getDate gives the time of parsing when no created-tag line
     * appears.
     */
    private Date creationDate = new Date();
    private Date modificationDate = null;

    void addNote(DocumentNote note) {
        notes.add(note);
    }

    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        // This is a read-only view of the live list, so notes added later through addNote are
        // visible through it.
        return Collections.unmodifiableList(notes);
    }

    Date getDate() {
        // creationDate is set to a non-null value at construction, so it is null only if a
        // created-tag line assigned null from parseDate. In that case the modified date is used,
        // or the current time if that is also null.
        if(creationDate == null) {
            return  modificationDate == null ? new Date() : modificationDate;
        }
        return creationDate;
    }

    @SuppressWarnings("unused")
    Date getModificationDate() {
        return modificationDate;
    }
}
