/*
 * Reports a value rejected by a note type's constraint; its toString and column go up through
 * NoteException to RowImportException, so the value must be non-null.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;

class ConstraintException extends NoteException {
    private final DocumentNoteType noteType;

    ConstraintException(DocumentNoteType noteType, Object valueThatViolatedConstraint, int column) {
        super("The value " + valueThatViolatedConstraint + " violated a constraint for note type " + noteType.getName(), valueThatViolatedConstraint.toString(), column);
        this.noteType = noteType;
    }

    public DocumentNoteType getNoteType() {
        return noteType;
    }

}
