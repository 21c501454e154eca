/*
 * Writes the chosen documents as delimited text. export takes one of two paths, chosen by the
 * options. The full-table path hands table documents to TableExporter. The field path writes a
 * header of the selected CsvField names, then one row per document, and can expand a sequence list
 * into one row per member sequence. The tabDelimited flag and ExportStyle are fixed at
 * construction. They choose the separator, the extension and the unique id, and decide whether
 * output is a single file, a zip built from a temporary file, or a file inside a new folder.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.TableExporter;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

class CSVExporter extends DocumentFileExporter {

    /**
     * True gives tab separators and the "tsv" extension; false gives commas and "csv".
     */
    private final boolean tabDelimited;
    private final ExportStyle exportStyle;
    /**
     * File writes straight to the destination. Compressed writes a temporary file and then zips it
     * to the destination. Folder creates the destination as a directory and writes the table file
     * inside it.
     */
    public enum ExportStyle {
        File,
        Compressed,
        Folder,
    }

    CSVExporter(boolean tabDelimited, ExportStyle exportStyle) {
        this.tabDelimited = tabDelimited;
        this.exportStyle = exportStyle;
    }

    @Override
    public String getFileTypeDescription() {
        if(exportStyle == ExportStyle.Folder) {
            return tabDelimited ? "TSV folder of tab-separated tables" : "CSV folder of comma-separated tables";
        } else if(exportStyle == ExportStyle.Compressed) {
            return tabDelimited ? "TSV zipped tab-separated tables" : "CSV zipped comma-separated tables";
        } else {
            return tabDelimited ? "TSV tab-separated table" : "CSV comma-separated table";
        }
    }

    private String getFormatExtension() {
        return tabDelimited ? "tsv" : "csv";
    }

    @Override
    public String getDefaultExtension() {
        if(exportStyle == ExportStyle.Folder) {
            // A folder export has no file extension because the destination is a directory.
            return "";
        }
        return getFormatExtension() + (exportStyle == ExportStyle.Compressed ? ".zip" : "");
    }

    @Override
    public String getUniqueId() {
        // Gives each of the six variants its own id, for example "csv" for a comma file, "csv.zip"
        // for a zipped comma export and "tsv.folder" for a tab folder.
        return getFormatExtension() + (exportStyle == ExportStyle.Compressed ? ".zip" : exportStyle == ExportStyle.Folder ? ".folder" : "");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any plugin document type.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        CsvOptions.SequenceListsProportion sequenceListsProportion = CsvOptions.sequenceListsProportion(documents);
        // The flag is true for the zipped and folder styles and false for a single file, so the
        // options built can differ by style.
        return CsvOptions.create(documents, exportStyle != ExportStyle.File, sequenceListsProportion);
    }

    @Override
    public Options getOptions() {
        return CsvOptions.createWithoutDocuments(exportStyle != ExportStyle.File);
    }

    @Override
    public void export(File destination, AnnotatedPluginDocument[] adocs, ProgressListener progressListener, Options options) throws IOException {
        CsvOptions csvOptions = (CsvOptions) options;
        final boolean expandSequenceLists = csvOptions.isExpandingSequenceLists();

        // A full-table export ignores the selected fields and returns as soon as TableExporter
        // finishes. A DocumentOperationException is wrapped because export may only throw
        // IOException.
        if(csvOptions.isFullTableExport()) {
            try {
                exportTables(destination, adocs, progressListener,
                        csvOptions.isIncludeAssociatedSequences(),
                        csvOptions.getMaximumAssociatedSequences(),
                        csvOptions.isAssociatedSequencesInJson(),
                        csvOptions.isIncludeRowIndexColumn());
            } catch (DocumentOperationException e) {
                throw new IOException(e);
            }
            return;
        }
        List<CsvField> selectedFields = csvOptions.getSelectedFields();
        String separator = tabDelimited ? "\t" : ",";
        // With no columns selected, the method returns before any file or directory is created.
        if (selectedFields.size() == 0) {
            return;
        }
        if (!destination.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destination.getParentFile().mkdirs();
        }

        File realDestination = null;
        // The real destination is kept aside and rows go to a temporary file named after it, minus
        // a trailing ".zip". For example, "results.zip" gives a temporary "results", which is
        // zipped to the real destination once the writer is closed.
        if(exportStyle == ExportStyle.Compressed) {
            realDestination = destination;
            String name = destination.getName();
            if(name.toLowerCase().endsWith(".zip")) {
                name = name.substring(0, name.length() - ".zip".length());
            }
            destination = FileUtilities.createTempFile(name, true);
        } else if(exportStyle == ExportStyle.Folder) {
            String name = destination.getName();
            if(!name.contains(".")) {
                name += "." + getFormatExtension();
            }
            //noinspection ResultOfMethodCallIgnored
            destination.mkdirs();
            destination = new File(destination, name);
        }

        // The separator is left off after the column that equals the last selected one, so rows
        // carry no trailing separator.
        CsvField endField = selectedFields.get(selectedFields.size() - 1);
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(destination));
        try {
            StringBuilder row = new StringBuilder();
            for (CsvField field : selectedFields) {
                // Header cells are escaped here; data cells are escaped inside
                // CsvField.getValueFor.
                row.append(escapeField(field.getName()));
                if (!field.equals(endField)) {
                    row.append(separator);
                }
            }

            writer.println(row);
            for (AnnotatedPluginDocument adoc : adocs) {
                // When expanding, each nucleotide sequence and then each amino acid sequence is
                // wrapped in a new annotated document and written as its own row, with the list's
                // name as the parent name. A list whose document cannot be loaded writes no row. A
                // PdbDocument list is written as one row with an empty parent name.
                if (expandSequenceLists && DocumentType.isSequenceList(adoc)) {
                    SequenceListDocument slDoc = (SequenceListDocument) adoc.getDocumentOrNull();
                    if (slDoc == null) {
                        continue;
                    }
                    if(!( slDoc instanceof PdbDocument)) {
                        for (SequenceDocument doc : slDoc.getNucleotideSequences()) {
                            writer.println(formatRow(selectedFields, DocumentUtilities.createAnnotatedPluginDocument(doc), endField, separator, adoc.getName()));
                        }
                        for (SequenceDocument doc : slDoc.getAminoAcidSequences()) {
                            writer.println(formatRow(selectedFields, DocumentUtilities.createAnnotatedPluginDocument(doc), endField, separator, adoc.getName()));
                        }
                    } else{
                        writer.println(formatRow(selectedFields, adoc, endField, separator,""));
                    }
                } else {
                    writer.println(formatRow(selectedFields, adoc, endField, separator , ""));
                }
            }
            // The writer is closed and nulled before zipping, so the zip reads the complete file
            // and the finally block does not close it twice. If an exception is thrown earlier,
            // the finally block closes it.
            writer.close();
            writer = null;
            if(realDestination != null) {
                FileUtilities.zip(destination, realDestination, false, progressListener);
            }
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * Builds one data line. The column named SEQUENCE_LIST_NAME takes parentName as given, which
     * is empty for rows that are not expanded. Every other column takes the escaped value from
     * getValueFor.
     */
    private String formatRow(List<CsvField> selectedFields, AnnotatedPluginDocument adoc, CsvField endField, String separator, String parentName) throws IOException {
        StringBuilder row = new StringBuilder();
        for (CsvField field : selectedFields) {
            if(!field.getName().equals(CsvField.SEQUENCE_LIST_NAME)) {
                row.append(field.getValueFor(adoc));
            } else {
                row.append(parentName);
            }
            if (!field.equals(endField)) {
                row.append(separator);
            }
        }
        return row.toString();
    }

    /**
     * Collects tables in a map keyed by name. A single-table document is keyed by the document
     * name. Each table of a multi-table document is keyed by the table name, prefixed with the
     * document name and "-" when more than one document is exported, for example "run1-summary". A
     * repeated key replaces the earlier table. Other document types are ignored.
     */
    private void exportTables(File destination, AnnotatedPluginDocument[] adocs, ProgressListener progressListener, boolean includeAssociatedSequences, int maxAssociatedSequences, boolean includeJsonAnnotations, boolean includeRowIndex) throws DocumentOperationException, IOException {
        Map<String, TableExporter.Table> tables = new HashMap<String,TableExporter.Table>();
        Map<String, SequenceListDocument> associatedSequences = new HashMap<String, SequenceListDocument>();
        for(AnnotatedPluginDocument adoc : adocs) {
            PluginDocument document = adoc.getDocument();
            if(document instanceof SingleTableDocument) {
                tables.put(adoc.getName(), TableExporter.tableFromData(((SingleTableDocument)document).getTableData()));
            } else if(document instanceof MultipleTableDocument) {
                MultipleTableDocument multiDoc = (MultipleTableDocument)document;
                for(SingleTableDocument table : multiDoc.getTables()) {
                    String name = table.getName();
                    if(adocs.length > 1) {
                        name = adoc.getName() + "-" + name;
                    }
                    tables.put(name, TableExporter.tableFromDocument(table, includeAssociatedSequences));
                }
                // Associated sequences are fetched only when requested, and are stored under the
                // document name.
                SequenceListDocument alignedContigDoc = includeAssociatedSequences ? multiDoc.getAssociatedSequences() : null;
                if(alignedContigDoc != null) {
                    associatedSequences.put(adoc.getName(), alignedContigDoc);
                }
            }
        }
        // Zip and folder styles pass the whole map to TableExporter. The File style writes exactly
        // one table: more than one throws IllegalStateException, and an empty map makes
        // iterator().next() throw NoSuchElementException.
        if(exportStyle != ExportStyle.File) {
            TableExporter.exportTables(tables, associatedSequences, destination, tabDelimited, exportStyle == ExportStyle.Folder, includeJsonAnnotations, includeRowIndex, maxAssociatedSequences, progressListener);
        } else {
            if(tables.size() > 1) {
                throw new IllegalStateException("too many tables " + tables.size());
            }
            TableExporter.exportTable(destination, tables.values().iterator().next(), tabDelimited, includeRowIndex, maxAssociatedSequences, progressListener);
        }
    }


    /**
     * Cleans the text with Utils.cleanString, doubles every double quote, then wraps the text in
     * quotes if it holds a quote, comma, newline or tab. For example, a"b becomes "a""b" and x,y
     * becomes "x,y". Commas and tabs both trigger quoting whichever separator is in use.
     */
    static String escapeField(String escapeMe){
        escapeMe = Utils.cleanString(escapeMe);

        escapeMe = escapeMe.replaceAll("\"", "\"\"");

        if(escapeMe.contains("\"") || escapeMe.contains(",") || escapeMe.contains("\n") || escapeMe.contains("\t")){
            escapeMe = "\"" + escapeMe + "\"";
        }

        return escapeMe;
    }
}
