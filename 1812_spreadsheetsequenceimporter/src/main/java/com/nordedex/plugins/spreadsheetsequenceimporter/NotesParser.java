/*
 * Reads the notes of each spreadsheet row through the RowParser flow. It collects per-row failures
 * instead of stopping, and shows them together when the context reports.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

class NotesParser extends RowParser {
    @Override
    public ParseContext createContext() {
        return new NotesContext();
    }

    /**
     * Returns null for a row whose notes cannot be read. The recorded problem keeps that row's
     * number, which RowParser advances only after this call returns.
     */
    public List<DocumentNote> parseNotes(RowOfData rowData, ParseContext context) {
        NotesContext notesContext = (NotesContext) context;
        List<DocumentNote> notes;
        try
        {
            notes = rowData.getNotes();
        }
        catch (RowImportException e)
        {
            notesContext.errors.add(notesContext.createRowError(e));
            return null;
        }
        return notes;
    }

    @Override
    public Object processRow(RowOfData data, ParseContext context) throws DocumentOperationException
    {
        return parseNotes(data, context);
    }

    private static class NotesContext extends ParseContext {
        public final List<ErrorReporter.ImportProblem> errors = new ArrayList<ErrorReporter.ImportProblem>();

        @Override
        public void report() throws DocumentOperationException.Canceled {
            ErrorReporter.reportProblems("<html>The following notes had errors.</html>", errors);
        }
    }
}
