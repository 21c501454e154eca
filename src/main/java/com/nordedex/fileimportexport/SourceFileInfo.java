package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The file or files a document was imported from, recorded on the document as an "Imported From"
 * note plus a history entry.
 */
public class SourceFileInfo {
    private final File primaryFile;
    private final List<File> files;

    private SourceFileInfo(File primaryFile, List<File> files) {
        this.primaryFile = primaryFile;
        this.files = files;
    }

    /**
     * @param primaryFile the file the document came from, or null to use the first of files
     * @param files       all the files the document came from, or null if only the primary file
     */
    public static SourceFileInfo create(File primaryFile, List<File> files) {
        List<File> all = files == null ? new ArrayList<File>() : new ArrayList<File>(files);
        File primary = primaryFile != null ? primaryFile : all.get(0);
        if (!all.contains(primary)) {
            all.add(0, primary);
        }
        return new SourceFileInfo(primary, all);
    }

    public File getPrimaryFile() {
        return primaryFile;
    }

    public List<File> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /**
     * Saves the "Imported From" note (file names and folders) on the document.
     */
    public static void attach(AnnotatedPluginDocument document, SourceFileInfo info) {
        String filename = info.primaryFile.getName();
        String path = info.primaryFile.getParentFile() == null ? "" : info.primaryFile.getParentFile().getPath();
        String lastPath = path;
        for (File file : info.files) {
            if (file.equals(info.primaryFile)) {
                continue;
            }
            filename += ", " + file.getName();
            String p = file.getParentFile() == null ? "" : file.getParentFile().getPath();
            if (!p.equals(lastPath)) {
                path += ", " + p;
            }
            lastPath = p;
        }
        DocumentNoteField filenameField = DocumentNoteField.createTextNoteField("Filename", "", "filename", Collections.emptyList(), true);
        DocumentNoteField pathField = DocumentNoteField.createTextNoteField("Path", "", "path", Collections.emptyList(), true);
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType("importedFrom", "Imported From", "Imported From", Arrays.asList(pathField, filenameField), true);
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue("filename", filename);
        note.setFieldValue("path", path);
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();
        try {
            DocumentHistory history = document.getDocumentHistory();
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
            entry.addField("description", "Imported from", path + File.separator + filename);
            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            // The note is saved already; a missing history entry is not worth failing the import.
        }
    }
}
