package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Objects;

/**
 * A reference from a document to a note stored on another document: that document's URN and the
 * note's id. The string form is "urn noteId".
 */
public final class NoteReference {
    private final URN documentUrn;
    private final String noteId;

    public NoteReference(URN documentUrn, String noteId) {
        this.documentUrn = documentUrn;
        this.noteId = noteId;
    }

    public URN getDocumentUrn() {
        return documentUrn;
    }

    public String getNoteId() {
        return noteId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NoteReference)) {
            return false;
        }
        NoteReference other = (NoteReference) o;
        return Objects.equals(documentUrn, other.documentUrn) && Objects.equals(noteId, other.noteId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentUrn, noteId);
    }

    @Override
    public String toString() {
        return documentUrn + " " + noteId;
    }
}
