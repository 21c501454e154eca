package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the "Imported From" note that records which files a document was imported from.
 */
public class ImportNotes {

    /**
     * At most this many file names are listed in a note.
     */
    private static final int MAX_FILES_LISTED = 10;

    private static final String NOTE_TYPE_CODE = "importedFrom";

    private ImportNotes() {
    }

    /**
     * Creates a note naming the files and their folders. A folder is listed again only when it
     * differs from the previous file's folder.
     *
     * @param mainFile the file named first, or null to use the first of the files
     * @param files    all the files imported (including mainFile); not empty
     */
    public static DocumentNote createImportedFilesNote(File mainFile, List<File> files) {
        File first = mainFile != null ? mainFile : files.get(0);
        String filename = first.getName();
        String path = first.getAbsoluteFile().getParent();
        String lastPath = path;
        if (files.size() > 1) {
            for (int i = 0; i < files.size(); i++) {
                if (i == MAX_FILES_LISTED) {
                    filename += " ...";
                    break;
                }
                File file = files.get(i);
                if (file.equals(first)) {
                    continue;
                }
                filename += ", " + file.getName();
                String folder = file.getAbsoluteFile().getParent();
                if (!folder.equals(lastPath)) {
                    path += ", " + folder;
                }
                lastPath = folder;
            }
        }
        DocumentNoteField filenameField = DocumentNoteField.createTextNoteField("Filename", "", "filename", Collections.emptyList(), true);
        DocumentNoteField pathField = DocumentNoteField.createTextNoteField("Path", "", "path", Collections.emptyList(), true);
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("Imported From", NOTE_TYPE_CODE, "Imported From", Arrays.asList(pathField, filenameField), true);
        noteType.setDefaultVisibleInTable(true);
        // the type is registered on first use
        if (DocumentNoteUtilities.getNoteType(NOTE_TYPE_CODE) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
        }
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue("filename", filename);
        note.setFieldValue("path", path);
        return note;
    }
}
