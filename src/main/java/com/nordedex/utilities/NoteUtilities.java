package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.List;

/**
 * Helpers for attaching notes to documents.
 */
public final class NoteUtilities {

    private NoteUtilities() {
    }

    /**
     * Sets each note on the document (replacing a note of the same type) and saves the notes.
     */
    public static void addNotesToDocument(AnnotatedPluginDocument document, List<DocumentNote> notes) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }
}
