/*
 * Turns each spreadsheet row into the list of notes it describes, gathering per-row note errors
 * instead of stopping the import. A failing row yields null and an Invalidity tagged with the
 * current row index; finish shows all gathered errors together in one list.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

class NoteRowProcessor extends RowProcessor<List<DocumentNote>> {
    @Override
    public RowState createState() {
        return new NoteRowState();
    }

    public List<DocumentNote> extractNotes(RowOfData data, RowState rowState) {
        NoteRowState state = ((NoteRowState)rowState);
        try {
            return data.getNotes();
        } catch (RowImportException e) {
            state.errors.add(state.toRowError(e));
            return null;
        }
    }

    @Override
    public List<DocumentNote> processRow(RowOfData data, RowState rowState) throws DocumentOperationException {
        return extractNotes(data, rowState);
    }

    private static class NoteRowState extends RowState {
        public final List<ConstraintFailures.Invalidity> errors = new ArrayList<ConstraintFailures.Invalidity>();

        @Override
        public void finish() throws DocumentOperationException.Canceled {
            ConstraintFailures.showInvalidities("<html>The following notes had errors.</html>", errors);
        }
    }
}
