/*
 * Wraps one spreadsheet row's cells together with the user's import options so that row processors
 * can pull values out of it. Special fields look up their column index through the options and
 * fall back to an empty string. General fields, notes and annotations are built by the options
 * from the raw cell list.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;
import java.util.Map;

public class RowOfData {
    private final List<String> cells;
    private final StandardImportOptions options;

    public RowOfData(List<String> cells, StandardImportOptions options) {
        this.cells = cells;
        this.options = options;
    }

    /**
     * Returns "" when the column is unset (-1) or lies past the end of this row; for example, a
     * name column of 3 on a row holding only two cells gives "". Extension values have every space
     * removed, so "AC GT" becomes "ACGT".
     */
    public String getSpecialField(SpecialFieldType fieldType) {
        int rowAddress = fieldType.rowAddress(options);

        if(rowAddress < cells.size() && rowAddress != -1) {

            String fieldValue = cells.get(rowAddress);

            if (fieldType == SpecialFieldType.EXTENSION) {
                fieldValue = fieldValue.replace(" ", "");
            }

            return fieldValue;
        }
        return "";
    }

    public List<? extends Map.Entry<DocumentField, Object>> getFields() throws RowImportException {
        return options.getFieldValues(cells);
    }

    public List<DocumentNote> getNotes() throws RowImportException {
        return options.getDocumentNotes(cells);
    }

    public SequenceAnnotation getSequenceAnnotation() {
        return options.getSequenceAnnotation(cells);
    }

    /**
     * Each constant maps to the column the user chose for it in the options, and the returned
     * value is an index into the row's cell list.
     */
    enum SpecialFieldType {
        NAME {
            @Override
            public int rowAddress(StandardImportOptions options) {
                return options.getNameColumn();
            }
        },
        DESCRIPTION {
            @Override
            public int rowAddress(StandardImportOptions options) {
                return options.getDescriptionColumn();
            }
        },
        SEQUENCE {
            @Override
            public int rowAddress(StandardImportOptions options) {
                return options.getSequenceColumn();
            }
        },
        EXTENSION {
            @Override
            public int rowAddress(StandardImportOptions options) {
                return options.getPrimerExtensionColumn();
            }
        };

        public abstract int rowAddress(StandardImportOptions options) ;
    }
}
