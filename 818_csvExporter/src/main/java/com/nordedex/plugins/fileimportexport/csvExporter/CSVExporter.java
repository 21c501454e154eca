/*
 * Writes the selected documents to a delimited text file: one header line of column names, then
 * one line per document. The columns come from the options object, which must be a CsvOptions, and
 * each CsvField turns a document into a cell string. The constructor flag fixes the separator,
 * extension and unique id, so the tab and comma variants act as independent exporters.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ae;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * CSV/TSV file export plugin implementation
 *
 */
class CSVExporter extends DocumentFileExporter{

    /**
     * Fixed at construction, this flag decides every tab-versus-comma choice below.
     */
    private final boolean tabSeparated;

    CSVExporter(boolean tabSeparated) {
        this.tabSeparated = tabSeparated;
    }

    public String getFileTypeDescription() {
        return tabSeparated ? "Tab-separated table values" : "Comma-separated table values";
    }

    public String getDefaultExtension() {
        return tabSeparated ? ".tsv" : ".csv";
    }

    public String getUniqueId() {
        return tabSeparated ? "tsv" : "csv";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of one or more documents of any PluginDocument kind.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        return CsvOptions.a(annotatedDocuments);
    }

    public Options getOptions() {
        return CsvOptions.a();

    }

    @Override
    public void export(File destFile, AnnotatedPluginDocument[] os, ProgressListener progress, Options options) throws IOException {
        List<CsvField> fields = ((CsvOptions)options).a_2();
        String separationString = tabSeparated ? "\t" : ",";

        // With no columns chosen, the method returns before touching the destination, so no file
        // is created or truncated.
        if(fields.size() == 0) {
            return;
        }
        // Missing parent directories are created first; an existing file is overwritten by the
        // FileWriter below, not appended to.
        if(!destFile.exists()) {
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
        }
        PrintWriter destination = new PrintWriter(new FileWriter(destFile));

        StringBuilder header = new StringBuilder();
        for(int i=0; i<fields.size(); i++) {
             header.append(escape(fields.get(i).getName()));
            if(i < fields.size()-1) {
                header.append(separationString);
            }
        }
        destination.println(header);

        // Rows are built column by column: the outer loop walks fields and the inner loop walks
        // documents. With 2 fields and 3 documents, each of the 3 builders ends as value1,
        // separator, value2. Builders are created lazily during the first field pass.
        StringBuilder []rows = new StringBuilder[os.length];
        for(int i=0; i<fields.size(); i++) {
            CsvField field = fields.get(i);
            boolean lastField = (i == fields.size() - 1);
            for(int j=0; j<rows.length; j++) {
                if(rows[j] == null) {
                    rows[j] = new StringBuilder();
                }
                AnnotatedPluginDocument annotatedPluginDocument = os[j];
                rows[j].append(field.getValue(annotatedPluginDocument));
                if(!lastField) {
                    rows[j].append(separationString);
                }
            }
        }
        for (StringBuilder row : rows) {
            destination.println(row);
        }
        destination.flush();
        destination.close();
    }

    static String escape(String input) {
        input = ae.a(input);
        input = input.replaceAll("\"", "\"\"");
        // Quotes are doubled before the check, so x"y becomes "x""y" and a,b becomes "a,b". A tab
        // or newline also triggers wrapping, whichever separator is in use.
        if(input.contains("\"") || input.contains(",") || input.contains("\n") || input.contains("\t")) {
            input = "\"" + input + "\"";
        }
        return input;
    }
}
