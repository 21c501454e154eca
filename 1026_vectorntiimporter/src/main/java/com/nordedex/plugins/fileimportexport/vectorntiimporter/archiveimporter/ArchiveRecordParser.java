package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.ArchiveFileReader;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * A record reader that reads from a Vector NTI archive file.
 * Vector NTI stores several different kinds of record in archive files.
 * This is a base class for readers for the individual kinds of records.
 */
public abstract class ArchiveRecordParser extends TypedRecordReader {
    private final File sourceFile;
    private final int primaryCode;
    private final int secondaryCode;

    /**
     * Creates a new parser, with the primary and secondary values stored at specific
     * locations.
     * @param in The file to read the record from.
     * @param location The location of the file being read.
     * @param tag The code passed to the record reader.
     * @param p The code used to store the primary value.
     * @param s The code used to store the secondary value.
     */
    ArchiveRecordParser(BufferedReader in, File location, int tag, int p, int s) {
        super(in, tag);
        this.sourceFile = location;
        this.primaryCode = p;
        this.secondaryCode = s;
    }

    private String pendingKey = null;
    private StringBuilder textBuilder = new StringBuilder();
    private String primaryValue = null;
    private String secondaryValue = null;

    protected static final int TEXT_CODE = 0xf8;

    /**
     * Reads an archive comment file.
     * @param location The location of the sequence or protein being read.
     * @return A note containing the text of the comment, or null if there is no comment to read.
     * @throws IOException If the file cannot be read.
     */
    protected static DocumentNote readComment(File location) throws IOException, DocumentImportException {
        if (location == null) {
            return null;
        }
        // For example, a file named "abc.gb1" maps to "Comment/abc.cmn" in the same folder.
        final File commentFile = siblingFile(location, "Comment", "cmn");
        if (commentFile != null && FileUtilities.exists(commentFile)) {
            final ArchiveFileReader in = new ArchiveFileReader(new FileReader(commentFile));
            final TextRecordReader reader = new TextRecordReader(in, null, 0x32);
            reader.readRecord(0x32);
            return toComment(reader.getText());
        }
        return null;
    }

    /**
     * Generates a file in the same folder as an old file.
     * @param original The file to get the relative location from.
     * @param subDirectoryName The name of the new sibling directory.
     * @param extension The extension for the sibling file.
     * @return The sibling file, or null if the original name has no dot.
     * @throws DocumentImportException If a sibling file cannot be generated.
     */
    protected static File siblingFile(File original, String subDirectoryName, String extension) throws DocumentImportException {
        final String name = original.getName();
        // The first dot is used, so for "a.b.c" the extension that gets replaced is "b.c".
        final int dot = name.indexOf(".");
        if (dot == -1) {
            return null;
        }
        final String newName = name.substring(0, dot + 1) + extension;
        return new File(original.getParentFile(), subDirectoryName + File.separator + newName);
    }

    /**
     * Converts a text string to a note.
     * @param text The text for the note.
     * @return The note, or null if the text is null.
     * @throws DocumentImportException If the note cannot be created.
     */
    protected static DocumentNote toComment(String text) throws DocumentImportException {
        return text == null ? null : ImportDocuments.createNote("Comment", text);
    }

    /**
     * Applies a field to this record.
     * @param code The code used to identify the kind of field.
     * @param value The value of the field.
     * @throws DocumentImportException If an error occurs setting the field.
     * @throws IOException If an error occurs reading the file.
     */
    @Override
    protected void parseField(int code, String value) throws DocumentImportException, IOException {
        super.parseField(code, value);
        if (code == primaryCode) {
            this.primaryValue = value;
        } else if (code == secondaryCode) {
            this.secondaryValue = value;
        } else if (code == 0xfb) {
            // A 0xfb key is held until the next 0xfd value, and that pair becomes one note.
            this.pendingKey = value;
        } else if (code == 0xfd && this.pendingKey != null) {
            addNote(ImportDocuments.createNote(this.pendingKey, value));
            this.pendingKey = null;
        } else if (code == TEXT_CODE && value != null) {
            // The text lines are joined with newlines and each line is trimmed first.
            if (textBuilder.length() > 0) {
                textBuilder.append("\n");
            }
            textBuilder.append(value.trim());
        }
    }

    private boolean collected;

    @Override
    List<DocumentNote> collectNotes() throws DocumentImportException, IOException {
        // This flag makes sure the comment notes are added only once, even when collectNotes is
        // called more than once.
        if (!collected) {
            addNote(toComment(getText()));
            addNote(readComment(sourceFile));
            collected = true;
        }
        return super.collectNotes();
    }

    protected String getText() {
        return textBuilder.length() == 0 ? null : textBuilder.toString();
    }

    String getPrimaryValue() {
        return this.primaryValue;
    }

    String getSecondaryValue() {
        return this.secondaryValue;
    }
}
