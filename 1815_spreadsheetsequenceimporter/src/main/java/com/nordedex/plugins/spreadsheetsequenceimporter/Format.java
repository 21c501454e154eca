/*
 * Lists the delimited formats the importer can try. Each gives a row parser built from its
 * delimiter character, a flag and the line ending to expect. Declaration order matters:
 * parseAllFormats tries values() in this order, so a format dialog lists the successful formats
 * this way and defaults to the first one unless the extension hints otherwise.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import java.util.List;

import javax.annotation.Nullable;

import unnamed.Parser;

public enum Format {
    TRUE_TSV(SpreadsheetSequenceImporter.Delimiter.Tab, true, "TSV (Google Sheets/Open Office format)") {
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEndingToUse) {
            return new CsvLineParser('\t', false, lineEndingToUse);
        }
    },
    TSV(SpreadsheetSequenceImporter.Delimiter.Tab, false, "TSV (Microsoft Excel format)") {
        @Override
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEndingToUse) {
            return new CsvLineParser('\t', true, lineEndingToUse);
        }
    },
    CSV(SpreadsheetSequenceImporter.Delimiter.Comma, false, "CSV") {
        public Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEndingToUse) {
            return new CsvLineParser(',', true, lineEndingToUse);
        }
    };

    public final SpreadsheetSequenceImporter.Delimiter delimiter;
    /**
     * True only for TRUE_TSV.
     */
    public final boolean wasTrueTsv;
    public final String description;
    /**
     * Called once per row; the ending is null for the first row, before CsvDocumentParser has
     * detected one.
     */
    public abstract Parser<List<String>> getRowParser(@Nullable CsvDocumentParser.LineEnding lineEndingToUse);

    Format(SpreadsheetSequenceImporter.Delimiter delimiter, boolean templatedTrueTsv, String description) {
        this.delimiter = delimiter;
        this.wasTrueTsv = templatedTrueTsv;
        this.description = description;
    }
}
