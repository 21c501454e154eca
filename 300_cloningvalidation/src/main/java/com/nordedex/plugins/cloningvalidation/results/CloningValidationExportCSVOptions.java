/*
 * Holds the target file and delimiter for the CSV exporter; the getters are package-private, so
 * only code in this results package reads them.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;

public class CloningValidationExportCSVOptions extends Options {

    private File file;
    private CloningValidationCSVExporter.Delimiter delimiter;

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
