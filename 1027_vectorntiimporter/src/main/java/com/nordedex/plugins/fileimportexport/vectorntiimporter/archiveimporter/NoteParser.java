package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.RecordReader;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/** Base class for parsing records in .vdb files

 */
public abstract class NoteParser extends ParsedRecord {
    private final File file;
    /**
     * Tag numbers whose values become the record name and the label; each subclass supplies its
     * own.
     */
    private final int nameTag, labelTag;

    NoteParser(BufferedReader reader, File file, int characterLimit, int nameTag, int labelTag) {
        super(reader, characterLimit);
        this.file = file;
        this.nameTag = nameTag;
        this.labelTag = labelTag;
    }

    /**
     * Key waiting for its value: a 251 field sets it and the next 253 field consumes it.
     */
    private String pendingNoteKey = null;
    private StringBuilder noteText = new StringBuilder();
    private String name = null;
    private String origin = null;

    protected static final int NOTE_TEXT_TAG = 248;

    /**
     * Guards getNotes so the text and comment notes are added only once however often it is
     * called.
     */
    private boolean readNotes;

    /** Read comment files (*.cmn) in a Comment sub-directory of the Vector NTI files
     *
     * @param file a Vector NTI file, for example one of the Vector NTI files in a Sequence sub-directory
     * @return a note containing the comment text for the Vector NTI file
     * @throws IOException if an error occurs reading the comment file
     * @throws DocumentImportException if an error occurs reading the comment file
     */
    protected static DocumentNote readCommentNote(File file) throws IOException, DocumentImportException {
        if(file == null) {
            return null;
        }
        // For "abc.gb" this looks for Comment/abc.cmn beside the original file.
        File commentFile = siblingFile(file, "Comment", "cmn");
        if(commentFile != null && commentFile.exists()) {
            RecordReader commentParser = new RecordReader(new FileReader(commentFile));
            // The comment file is read with the sequence record format so its 248 text fields
            // collect into getTextValue.
            SequenceParser sequenceParser = new SequenceParser(commentParser, null, 50);
            sequenceParser.readRecord(50);
            return toNote(sequenceParser.getTextValue());
        }
        return null;
    }

    /**
     * finds a sibling file with the same name, but a different directory and extension
     * @param file a Vector NTI file, for example one of the Vector NTI files in a Sequence sub-directory
     * @param directoryName the directory the sibling file is in
     * @param fileExtension the file extension of the sibling file
     * @return the sibling file
     * @throws DocumentImportException if an error occurs
     */
    protected static File siblingFile(File file, String directoryName, String fileExtension) throws DocumentImportException {
        String fileName = file.getName();
        // Keep the name up to and including the first '.', then append the new extension
        int separator = fileName.indexOf(".");
        if(separator == -1) {
            // Names without a '.' have no sibling; callers must handle null.
            return null;
        }
        fileName = fileName.substring(0, separator+1) + fileExtension;
        return new File(file.getParentFile(), directoryName + File.separator + fileName);

    }

    /**
     * Converts a string to a note. Labels the note with 'Comment'
     * @param storedNote the comment text
     * @return the comment in a DocumentNote form
     * @throws DocumentImportException if an error occurs converting the note
     */
    protected static DocumentNote toNote(String storedNote) throws DocumentImportException {
        return storedNote != null ? VectorNtiFileUtils.createNote("Comment", storedNote) : null;
    }

    /**
     * extracts information from a field in a Vector NTI file
     * @param tag the tag type of the field
     * @param value the value of the field
     * @throws DocumentImportException if an error occurs extracting information
     * @throws IOException if an error occurs extracting information
     */
    @Override
    protected void handleField(int tag, String value) throws DocumentImportException, IOException {
        super.handleField(tag, value);
        if(tag == nameTag) {
            name = value;
        } else if(tag == labelTag) {
            origin = value;
        } else if(tag == 251) {
            pendingNoteKey = value;
        } else if(tag == 253) {
            // Note value
            if(pendingNoteKey != null) {
                DocumentNote note = VectorNtiFileUtils.createNote(pendingNoteKey, value);
                addNote(note);
                pendingNoteKey = null;
            }
        } else if(tag == NOTE_TEXT_TAG && value != null) {
            // Repeated text fields are joined with newlines, each trimmed.
            if(noteText.length() > 0) {
                noteText.append("\n");
            }
            noteText.append(value.trim());
        }
    }

    /**
     * reads any comments in a Vector NTI file
     * @return list of comments contained in a Vector NTI file
     * @throws DocumentImportException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        if(!readNotes) {
            // toNote and readCommentNote may return null, and both are passed to addNote
            // unchecked.
            DocumentNote anchorNote = toNote(getTextValue());
            addNote(anchorNote);
            DocumentNote commentNote = readCommentNote(file);
            addNote(commentNote);
            readNotes = true;
        }
        return super.getNotes();
    }

    protected String getTextValue() {
        return noteText.length() == 0 ? null : noteText.toString();
    }

    String getNameValue() {
        return name;
    }

    String getLabelValue() {
        return origin;
    }

}
