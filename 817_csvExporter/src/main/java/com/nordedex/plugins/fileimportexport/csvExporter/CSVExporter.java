/*
 * Writes selected documents as delimited text, either as rows built from chosen CsvField columns
 * or as full table dumps handed to TableExporter. The plugin creates one instance per delimiter
 * and ExportStyle, and those two fields decide the description, extension, unique id and where
 * export writes. export reads the CsvOptions, then either delegates to exportTables or writes a
 * header and one row per document or sequence through buildRow and CsvField.getValue. Zipped
 * output goes to a temporary file first and is zipped only after the writer is closed.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.TableExporter;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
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
     * File writes one delimited file, Compressed zips that file into the chosen target, and Folder
     * treats the chosen target as a directory that holds the output.
     */
    public enum ExportStyle {File, Compressed, Folder}

    private final boolean tabDelimited;
    private final ExportStyle exportStyle;

    CSVExporter(boolean tabDelimited, ExportStyle exportStyle) {
        this.tabDelimited = tabDelimited;
        this.exportStyle = exportStyle;
    }

    @Override
    public String getFileTypeDescription() {
        if (exportStyle == ExportStyle.Folder) {
            return tabDelimited ? "TSV folder of tab-separated tables" : "CSV folder of comma-separated tables";
        } else if (exportStyle == ExportStyle.Compressed) {
            return tabDelimited ? "TSV zipped tab-separated tables" : "CSV zipped comma-separated tables";
        } else {
            return tabDelimited ? "TSV tab-separated table" : "CSV comma-separated table";
        }
    }

    private String getExtension() {
        return tabDelimited ? "tsv" : "csv";
    }

    @Override
    public String getDefaultExtension() {
        // Folder exports have no extension because the target is a directory; the other styles
        // give csv or tsv, with .zip appended when compressed, e.g. tsv.zip.
        if (exportStyle == ExportStyle.Folder) return "";
        return getExtension() + (exportStyle == ExportStyle.Compressed ? ".zip" : "");
    }

    @Override
    public String getUniqueId() {
        // Ids differ across all six delimiter and style combinations, for example csv, csv.zip and
        // csv.folder.
        return getExtension() + (exportStyle == ExportStyle.Compressed ? ".zip" : exportStyle ==  ExportStyle.Folder ? ".folder" : "");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of documents from one upward, of any PluginDocument type.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // The share of alignments or sequence lists in the selection is worked out first and
        // passed on with a flag that is true for the zipped and folder styles.
        final CsvOptions.AlignmentOrSequenceListsProportion alignmentOrSequenceListsProportion = CsvOptions.listsProportion(documents);
        return CsvOptions.create(documents, exportStyle != ExportStyle.File, alignmentOrSequenceListsProportion);
    }

    @Override
    public Options getOptions() {
        return CsvOptions.createDefault(exportStyle != ExportStyle.File);
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Options must be the CsvOptions built by getOptions; anything else fails with
        // ClassCastException.
        CsvOptions csvOptions = (CsvOptions) options;
        boolean individualSequences = csvOptions.isIndividualSequencesSelected();

        // Full-table mode skips field selection entirely, and a DocumentOperationException is
        // rewrapped so callers only ever see IOException.
        if(csvOptions.isFullTableSelected()) {
            try {
                exportTables(file,annotatedDocuments,progressListener, csvOptions.isIncludeAssociatedSequences(), csvOptions.getMaximumAssociatedSequences(), csvOptions.isAssociatedSequencesInJson(), csvOptions.isIncludeRowIndexColumn());
            } catch (DocumentOperationException e) {
                throw new IOException(e);
            }
            return;
        }

        final List<CsvField> fieldsToExport = csvOptions.getSelectedFields();
        String separator = tabDelimited ? "\t" : ",";
        // With no columns selected nothing is written at all, not even a header or the output
        // directory.
        if(fieldsToExport.size() == 0) {
            return;
        }

        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        File compressedFile = null;
        // The chosen target is kept as compressedFile and writing goes to a temporary file named
        // from it without .zip, e.g. out.csv.zip gives a temp file named from out.csv.
        if(exportStyle == ExportStyle.Compressed) {
            compressedFile = file;
            String fileName = file.getName();
            if(fileName.toLowerCase().endsWith(".zip")) {
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            file = FileUtilities.createTempFile(fileName, true);
        } else if (exportStyle == ExportStyle.Folder) {
            String fileName = file.getName();
            if (!fileName.contains(".")) {
                fileName += "." + getExtension();
            }
            file.mkdirs();
            file = new File(file, fileName);
        }

        // get the last field to account for putting the row delimiter
        CsvField lastField = fieldsToExport.get(fieldsToExport.size()-1);
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(file));
        try{
            // Each field name is escaped and separated like the data rows, with no separator after
            // the last, so the header lines up with buildRow's columns.
            StringBuilder header = new StringBuilder();
            for(CsvField field : fieldsToExport) {
                header.append(escapeValue(field.getName()));
                if(!field.equals(lastField)) {
                    header.append(separator);
                }
            }

            writer.println(header);
            for(AnnotatedPluginDocument adoc : annotatedDocuments) {

                // With individual sequences requested, lists and alignments expand into one row
                // per member sequence, read through getValue(SequenceDocument) and carrying the
                // owning document's name for the Sequence List Name column; other documents, and
                // every document when the option is off, give one row each.
                if (individualSequences && DocumentType.isSequenceList(adoc)) {
                    SequenceListDocument seqList = (SequenceListDocument) adoc.getDocumentOrThrow(IOException.class);
                    if (seqList == null) {
                        continue;
                    }
                    // Structure documents are written as one row for the whole document with an
                    // empty parent name instead of being expanded.
                    if (seqList instanceof PdbDocument) {
                        writer.println(buildRow(fieldsToExport, adoc, null, lastField, separator, ""));
                        continue;
                    }

                    for (SequenceDocument seq : seqList.getNucleotideSequences()) {
                        writer.println(buildRow(fieldsToExport, null, seq, lastField, separator, adoc.getName()));
                    }
                    for (SequenceDocument seq : seqList.getAminoAcidSequences()) {
                        writer.println(buildRow(fieldsToExport, null, seq, lastField, separator, adoc.getName()));
                    }
                } else if (individualSequences && DocumentType.isAlignment(adoc)) {
                    SequenceAlignmentDocument seqAlignment = (SequenceAlignmentDocument) adoc.getDocumentOrThrow(IOException.class);
                    if (seqAlignment == null) continue;
                    for (SequenceDocument seq : seqAlignment.getSequences()) {
                        writer.println(buildRow(fieldsToExport, null, seq, lastField, separator, adoc.getName()));
                    }
                } else {
                    writer.println(buildRow(fieldsToExport, adoc, null, lastField, separator, ""));
                }
            }
            // Closing before zipping ensures the temp file is fully written when it is compressed;
            // clearing the reference means the finally block receives null once writing has
            // succeeded.
            writer.close();
            writer = null;

            if(compressedFile != null) {
                FileUtilities.zip(file, compressedFile, false, progressListener);
            }

        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * The Sequence List Name column, recognised by its label, gets parentName, and every other
     * column reads from adoc when it is non-null, otherwise from seq. For the fields Name and
     * Sequence List Name with a comma separator, a sequence s1 in list L gives s1,L.
     */
    private String buildRow(List<CsvField> fieldsToExport, AnnotatedPluginDocument adoc, SequenceDocument seq, CsvField lastField, String separator, String parentName) throws IOException {
        StringBuilder line = new StringBuilder();
        for (CsvField field : fieldsToExport) {
            if (!field.getName().equals(CsvField.SEQUENCE_LIST_NAME_LABEL)) {
                line.append(adoc != null ? field.getValue(adoc) : field.getValue(seq));
            } else {
                line.append(parentName);
            }
            if (!field.equals(lastField)) {
                line.append(separator);
            }
        }
        return line.toString();
    }

    private void exportTables(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, final boolean includeAssociated, final int maximumAssociated, boolean associatedInJson, boolean includeRowIndex) throws DocumentOperationException, IOException {
        // Tables are keyed by export name, so a later table with the same name replaces an earlier
        // one.
        Map<String, TableExporter.ExportTable> tables = new HashMap<String, TableExporter.ExportTable>();
        Map<String, SequenceListDocument> sequenceLists = new HashMap<String, SequenceListDocument>();

        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocument();
            if(document instanceof SingleTableDocument) {
                tables.put(annotatedDocument.getName(), TableExporter.createTable(((SingleTableDocument)document).getTableModel()));
            } else if (document instanceof MultipleTableDocument) {
                MultipleTableDocument multipleTable = (MultipleTableDocument) document;
                for (SingleTableDocument singleTable : multipleTable.getTables()) {
                    String name = singleTable.getName();
                    // When several documents are exported, each table name gets its document's
                    // name as a prefix, e.g. document Run1 with table Hits gives Run1-Hits, so
                    // tables from different documents stay apart.
                    if (annotatedDocuments.length > 1) {
                        name = annotatedDocument.getName() + "-" + name;
                    }
                    tables.put(name, TableExporter.createTableWithSequences(singleTable, includeAssociated));
                }
                // Associated sequences are looked up only when requested and are kept per document
                // name for TableExporter.
                final SequenceListDocument sequenceListDocument = includeAssociated ? multipleTable.getAssociatedSequenceList() : null;
                if (sequenceListDocument != null) {
                    sequenceLists.put(annotatedDocument.getName(), sequenceListDocument);
                }
            }
        }

        // Zipped and folder styles pass every table to TableExporter in one call, with a boolean
        // saying whether to write a folder; the single-file style holds one table and throws
        // IllegalStateException when there are more.
        if(exportStyle != ExportStyle.File) {
            TableExporter.exportTables(tables, sequenceLists, file, tabDelimited, exportStyle == ExportStyle.Folder, associatedInJson, includeRowIndex, maximumAssociated, progressListener);
        } else {
            if(tables.size() > 1) {
                throw new IllegalStateException("too many tables "+tables.size());
            }
            TableExporter.exportTable(file, tables.values().iterator().next(), tabDelimited, includeRowIndex, maximumAssociated, progressListener);
        }
    }




    /**
     * Format a value for a comma separated value file. Special characters will be escaped
     *
     * @param value   The value to escape
     * @return The formatted value
     */
    static String escapeValue(final String value) {
        // Text is passed through Utils.cleanText, each double quote is doubled, and the value is
        // wrapped in quotes when it then contains a quote, comma, newline or tab, so say "hi"
        // becomes "say ""hi""". Tabs trigger quoting for both delimiters.
        String str = Utils.cleanText(value).replaceAll("\"", "\"\"");
        //noinspection ConstantConditions
        if (str.contains("\"") || str.contains(",") || str.contains("\n")|| str.contains("\t")) { // Need to qualify the value in double quotes
            str = "\"" + str + "\"";
        }
        return str;
    }


}
