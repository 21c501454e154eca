/*
 * Base class for parsers that walk a record one "tag|value" line at a time. readUntilTag passes
 * every tag before the stop tag to handleTag, which subclasses extend. The base handleTag turns
 * tags 255 and 256 into author notes, which HeaderRecordParser reads from the same reader, and
 * takes the creation and modification dates from TAG_ENZYME_TYPE and TAG_MOLECULE_TYPE. The notes
 * and dates collected in fields are then read by subclasses when they build the document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteFactory;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base class for an object that parses a Vector NTI record into a {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument AnnotatedPluginDocument}
 */
public abstract class VectorNtiRecordParser {

    /**
     * In handleTag, TAG_ENZYME_TYPE sets the creation date and TAG_MOLECULE_TYPE sets the
     * modification date.
     */
    protected final static int TAG_ENZYME_TYPE = 0xEC, TAG_MOLECULE_TYPE = 0xED, TAG_PASSWORD = 0xFB, TAG_END = 0xFD;
    private final BufferedReader reader;

    public VectorNtiRecordParser(BufferedReader reader) {
        this.reader = reader;
    }

    /** Receive the next tag and value from the record. If tag is the one we're waiting for, this method is not called
     * @param currentTag tag id
     * @param nextValue value, if any, or <code>null</code> */
    protected void handleTag(int currentTag, String nextValue) throws DocumentImportException, IOException {
        if (currentTag == 255) {
            // HeaderRecordParser reads further lines from the shared reader; nextValue is ignored
            // for tags 255 and 256.
            notes.add(new HeaderRecordParser(reader).buildNote(AuthorNoteFactory.AuthorNoteType.author));
        } else if (currentTag == 256) {
            notes.add(new HeaderRecordParser(reader).buildNote(AuthorNoteFactory.AuthorNoteType.originalAuthor));
        } else if (currentTag == TAG_ENZYME_TYPE) {
            creationDate = VectorNtiUtilities.parseDate(nextValue);
        } else if (currentTag == TAG_MOLECULE_TYPE) {
            modificationDate = VectorNtiUtilities.parseDate(nextValue);
        }
    }

    /**
     * Stops after consuming the first line whose tag equals tag, and discards its value. Blank
     * lines are skipped, and running out of lines first throws "Unexpected end of file".
     */
    public void readUntilTag(int tag) throws DocumentImportException, IOException {
        String line;
        while(true) {
            line = reader.readLine();
            if(!readTagLine(tag, line)) {
                break;
            }
        }
    }
    
    /**
     *  read the given line, handling it if necessary
     * @return false if tag has been reached, true otherwise
     */
    private boolean readTagLine(int tag, String line) throws DocumentImportException, IOException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if ("".equals(line)) {
            return true;
        }
        Map.Entry<Integer, String> entry = parseEntry(line);
        // The Integer key is unboxed here, so the tags are compared by value, not by reference.
        if (entry.getKey() != tag) {
            handleTag(entry.getKey(), entry.getValue());
            return true;
        } else {
            return false;
        }
    }

    private Map.Entry<Integer, String> parseEntry(String line) throws DocumentImportException {
        return parseTagMap(line).entrySet().iterator().next();
    }

    /**
     * Splits only at the first pipe: "12|a|b" gives key 12 and value "a|b", "12|" gives the value
     * "", and "12" gives the value null.
     */
    private Map<Integer, String> parseTagMap(String line) throws DocumentImportException {
        int separatorIndex = line.indexOf("|");
        if(separatorIndex == -1) {
            return Collections.singletonMap(VectorNtiUtilities.parseInteger(line), null);
        }
        return Collections.singletonMap(VectorNtiUtilities.parseInteger(line.substring(0, separatorIndex)),
                line.substring(separatorIndex + 1));
    }

    private final List<DocumentNote> notes = new NullIgnoringList<DocumentNote>();
    /**
     * Defaults to the time the parser was created, so a record without a creation-date tag is
     * still dated.
     */
    private Date creationDate = new Date();
    private Date modificationDate = null;
    void addNote(DocumentNote note) {
        notes.add(note);
    }
    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        return Collections.unmodifiableList(notes);
    }
    /**
     * Uses the creation date, then the modification date, then the current time.
     */
    Date getDocumentDate() {
        if(creationDate == null) {
            return modificationDate == null ? new Date() : modificationDate;
        }
        return creationDate;
    }

    Date getModificationDate() {
        return modificationDate;
    }
}
