/*
 * Holds the target file and the column delimiter for a CSV export as an Options object; both
 * values are fixed at construction, and the exporter reads them through package-private getters.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;

public class CloningValidationExportCSVOptions extends Options {
    private final File file;
    private final CloningValidationCSVExporter.Delimiter delimiter;

    public CloningValidationExportCSVOptions(File file, CloningValidationCSVExporter.Delimiter type) {
        this.file = file;
        this.delimiter = type;
    }

    File getFile() {
        return file;
    }

    CloningValidationCSVExporter.Delimiter getDelimiter() {
        return delimiter;
    }
}
