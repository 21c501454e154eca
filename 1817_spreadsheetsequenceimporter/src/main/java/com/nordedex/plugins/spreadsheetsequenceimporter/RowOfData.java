/*
 * Wraps one parsed spreadsheet row with the import options that say which column holds what.
 * Special columns are located through SpecialFieldType, which asks ImportOptions for an index,
 * while field and note extraction is handed to ImportOptions with the raw row.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.List;
import java.util.Map;

public class RowOfData {
    private final List<String> row;
    private final ImportOptions importOptions;

    public RowOfData(List<String> bareRow, ImportOptions importOptions) {
        this.row = bareRow;
        this.importOptions = importOptions;
    }

    public String getSpecialField(SpecialFieldType type) {
        int rowAddress = type.rowAddress(importOptions);
        // -1 means the column is not assigned and yields an empty string; otherwise the index is
        // used directly, so a name column of 2 returns the third cell.
        return rowAddress == -1 ? "" : row.get(rowAddress);
    }

    public List<? extends Map.Entry<DocumentField, Object>> getFields() throws RowImportException {
        return importOptions.parseFields(row);
    }

    public List<DocumentNote> getNotes() throws RowImportException {
        return importOptions.parseNotes(row);
    }

    /**
     * Each constant maps to exactly one ImportOptions column getter.
     */
    enum SpecialFieldType {
        NAME {
            @Override
            public int rowAddress(ImportOptions options) {
                return options.getNameColumn();
            }
        },
        DESCRIPTION {
            @Override
            public int rowAddress(ImportOptions options) {
                return options.getDescriptionColumn();
            }
        },
        SEQUENCE {
            @Override
            public int rowAddress(ImportOptions options) {
                return options.getSequenceColumn();
            }
        },
        EXTENSION {
            @Override
            public int rowAddress(ImportOptions options) {
                return options.getExtensionColumn();
            }
        };

        public abstract int rowAddress(ImportOptions importOptions);
    }
}
