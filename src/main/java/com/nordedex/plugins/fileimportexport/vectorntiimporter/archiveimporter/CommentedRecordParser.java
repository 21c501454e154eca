/*
 * Base for record importers whose records carry a name, a description, free-text comment lines and
 * key/value note pairs, plus a comment file stored beside the source file. handleTag first passes
 * each tag to the superclass. It then stores name and description under the tag ids the subclass
 * chose, pairs key and value tags into notes, and joins comment lines. getNotes adds the joined
 * comment and the companion file's comment only on its first call, so it should run after all tags
 * are read.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public abstract class CommentedRecordParser extends AbstractRecordImporter {
    private final File sourceFile;
    private final int nameTagId;
    /**
     * Ids chosen per subclass; FragmentRecordParser, for example, passes 0x13 for the name and
     * 0x14 for the description.
     */
    private final int descriptionTagId;

    CommentedRecordParser(BufferedReader reader, File sourceFile, int tagId, int nameTagId, int descriptionTagId) {
        super(reader, tagId);
        this.sourceFile = sourceFile;
        this.nameTagId = nameTagId;
        this.descriptionTagId = descriptionTagId;
    }

    /**
     * Holds a key until its value tag arrives; a value tag with no pending key is ignored, and a
     * second key replaces an unused first one.
     */
    private String pendingKey = null;
    private StringBuilder commentBuffer = new StringBuilder();

    private String name = null;
    private String description = null;

    protected static final int COMMENT_LINE_TAG = 0xF8;
    private static final int TAG_RECORD_NAME = 0x32;
    private static final int TAG_PRIMER_KEY = 0xFB;
    private static final int TAG_PRIMER_VALUE = 0xFD;

    /**
     * Set after the first getNotes call so the two comment notes are never added twice.
     */
    private boolean commentsLoaded;

    protected static DocumentNote readCommentNote(File sourceFile) throws IOException, DocumentImportException {
        if (sourceFile == null) {
            return null;
        }
        // For a source file "pBR322.mol" this resolves to "Comment/pBR322.cmn" in the same
        // directory.
        File companionNoteFile = resolveCommentFile(sourceFile, "Comment", "cmn");
        if (companionNoteFile == null || !companionNoteFile.exists()) {
            return null;
        }
        com.nordedex.fileimportexport.e noteReader = new com.nordedex.fileimportexport.e(new FileReader(companionNoteFile));
        // The companion file is read as a SequenceRecordImporter up to TAG_RECORD_NAME, and only
        // its collected comment text is kept.
        SequenceRecordImporter importer = new SequenceRecordImporter(noteReader, null, TAG_RECORD_NAME);
        importer.readUntilTag(TAG_RECORD_NAME);
        return parseEntry(importer.getCommentText());
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace"})
    protected static File resolveCommentFile(File sourceFile, String folder, String extension) throws DocumentImportException {
        String sourceFileName = sourceFile.getName();
        // The first dot is used, so "a.b.mol" becomes "a.cmn"; a name without a dot has no
        // companion file.
        int i = sourceFileName.indexOf(".");
        if (i == -1) {
            return null;
        }
        String companionNoteName = sourceFileName.substring(0, i +1) + extension;
        return new File(sourceFile.getParentFile(), folder + File.separator + companionNoteName);
    }

    protected static DocumentNote parseEntry(String commentText) throws DocumentImportException {
        if (commentText == null) {
            return null;
        }
        return createOneFieldNote("Comment", commentText);
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        super.handleTag(tag, value);

        if (tag == nameTagId) {
            name = value;
        } else if (tag == descriptionTagId) {
            description = value;
        } else if (tag == TAG_PRIMER_KEY) {
            pendingKey = value;
        } else if (tag == TAG_PRIMER_VALUE && pendingKey != null) {
            addNote(createOneFieldNote(pendingKey, value));
            pendingKey = null;
        } else if (tag == COMMENT_LINE_TAG) {
            if (value != null) {
                // Lines are trimmed and joined with newlines, and null values are skipped; " a "
                // then "b" gives "a\nb".
                if (commentBuffer.length() > 0) {
                    commentBuffer.append("\n");
                }
                commentBuffer.append(value.trim());
            }
        }
    }

    @Override
    List<DocumentNote> getNotes() throws DocumentImportException, IOException {
        if (!commentsLoaded) {
            // The comment from the record itself is added before the companion file's comment.
            addNote(parseEntry(getCommentText()));
            addNote(readCommentNote(sourceFile));
            commentsLoaded = true;
        }
        return super.getNotes();
    }

    protected String getCommentText() {
        // An empty buffer is reported as null so parseEntry creates no note for it.
        return commentBuffer.length() == 0 ? null : commentBuffer.toString();
    }

    String getRecordName() {
        return name;
    }

    String getDescription() {
        return description;
    }
}
