/*
 * Pulls a row's list of document-field and value pairs. A RowImportException becomes a warning for
 * that row instead of aborting the import, and the collected warnings are shown together when the
 * context reports.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extracts the set of {@link com.nordedex.geneious.publicapi.documents.DocumentField DocumentFields} from a row entity
 */
class FieldEntryImporter extends RowParser {
    @Override
    public ParseContext createContext() {
        return new FieldReportContext();
    }

    /**
     * Returns null after a row error, and AbstractSequenceImporter then imports the row with no
     * fields. The context must be the FieldReportContext from createContext, or the cast fails.
     */
    public List<? extends Map.Entry<DocumentField, Object>> extractFields(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        FieldReportContext context = (FieldReportContext)parseContext;
        try {
            return rowData.getFieldEntries();
        }
        catch (RowImportException e) {
            context.warnings.add(context.createRowError(e));
        }
        return null;
    }

    @Override
    public Object processRow(RowOfData row, ParseContext context) throws DocumentOperationException {
        return extractFields(row, context);
    }

    class FieldReportContext extends ParseContext {
        public final List<ImportProblem> warnings = new ArrayList<ImportProblem>();

        @Override
        public void report() throws DocumentOperationException.Canceled {
            ErrorReporter.report("<html>The following document fields could not be reported.</html>", warnings);
        }
    }
}
