/*
 * Names the three supported spreadsheet text dialects, pairing each with its importer delimiter, a
 * wasTrueTsv flag and a display label, and builds a fresh RowParser for each row that
 * CsvDocumentParser reads.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.parsers.Parser;

import java.util.List;

import javax.annotation.Nullable;

public enum Format {
    /**
     * Differs from TSV only in wasTrueTsv and in passing false rather than true as the second
     * RowParser argument.
     */
    TRUE_TSV(SpreadsheetSequenceImporter.Delimiter.Tab, true, "TSV (Google Sheets/Open Office format)") {
        @Override
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEnding) {
            return new RowParser('\t', false, lineEnding);
        }
    }, TSV(SpreadsheetSequenceImporter.Delimiter.Tab, false, "TSV (Microsoft Excel format)") {
        @Override
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEnding) {
            return new RowParser('\t', true, lineEnding);
        }
    }, CSV(SpreadsheetSequenceImporter.Delimiter.Comma, false, "CSV") {
        @Override
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEnding) {
            return new RowParser(',', true, lineEnding);
        }
    };
    public final SpreadsheetSequenceImporter.Delimiter delimiter;
    public final boolean wasTrueTsv;
    public final String description;

    Format(SpreadsheetSequenceImporter.Delimiter delimiter, boolean wasTrueTsv, String description) {
        this.delimiter = delimiter;
        this.wasTrueTsv = wasTrueTsv;
        this.description = description;
    }

    /**
     * lineEnding is null for the first row, before CsvDocumentParser has detected the file's
     * separator.
     */
    public abstract Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEnding);
}
