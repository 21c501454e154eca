/*
 * Loads a delimited spreadsheet file into memory as cleaned rows, then uses one column as
 * reference keys to find matching documents and writes the mapped columns' values into them. Calls
 * go in order: load or loadRows, then prepare, then importDocuments. prepare builds a search from
 * the key column and returns a PreprocessResult holding the rows, mapping and lookup.
 * importDocuments indexes rows by key, pairs each matched document with its row, parses and sets
 * every mapped field, and saves the document. All steps share the rows list held by this reader.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.annotationimporter.f;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Reads a spreadsheet from a file into memory as a list of rows. The file is parsed using
 * a {@link CsvDocumentParser} with a supplied {@link Format}.
 */
public class SpreadsheetReader {
    /**
     * loadRows clears and refills this list, and getRows hands out the same list rather than a
     * copy.
     */
    private List<List<String>> rows = new ArrayList<>();
    private File file;
    private Format format;

    protected SpreadsheetReader(File file, Format format) {
        this.file = file;
        this.format = format;
    }

    void load() throws FileNotFoundException, ParsingFailedException {
        loadRows(Integer.MAX_VALUE);
    }

    /**
     * The first kept row, the header, sets the expected width, and shorter later rows are padded
     * with empty strings so that column indices stay valid. For example, with a 3-column header, a
     * row [a] becomes [a, "", ""]. The header counts toward maxRows, and rows dropped as empty do
     * not.
     */
    void loadRows(int maxRows) throws FileNotFoundException, ParsingFailedException {

        rows.clear();

        // Atomic holders are used because the lambda may only capture effectively final variables,
        // yet these values must change between rows.
        final AtomicBoolean isFirst = new AtomicBoolean(true);
        final AtomicInteger columnsInHeader = new AtomicInteger();

        final AtomicInteger rowCounter = new AtomicInteger(0);
        new CsvDocumentParser(format, row -> {
            // Once maxRows rows have been kept, every later row is ignored.
            if(rowCounter.get() >= maxRows) return;

            if(isFirst.get()) {
                columnsInHeader.set(row.size());
                isFirst.set(false);
            }
            else {
                // Only shorter rows are padded; rows longer than the header keep their extra
                // cells.
                if(row.size() < columnsInHeader.get()) {
                    int toAdd = columnsInHeader.get() - row.size();
                    for(int i = 0; i < toAdd; i++) {
                        row.add("");
                    }
                }
            }
            List<String> cleanedRow = trimRow(row);
            // A row whose every cell is empty after cleaning is skipped and not counted.
            if(!cleanedRow.stream().allMatch(String::isEmpty)) {
                rows.add(cleanedRow);
                rowCounter.addAndGet(1);
            }
        }).parse(new com.nordedex.utilities.parsing.implementations.n(new FileReader(file)));
    }

    private List<String> trimRow(List<String> row) {
        // Removes characters in Unicode category C (control, format, private-use, surrogate and
        // unassigned) from each cell, then trims surrounding whitespace.
        return row.stream().map(value -> value.replaceAll("[\\p{C}]", "").trim()).collect(Collectors.toList());
    }

    /**
     * Requires a PreprocessResult from prepare. Progress stays indeterminate while the index is
     * built and then advances per document in processReferences.
     */
    public List<AnnotatedPluginDocument> importDocuments(PreprocessResult result, ProgressListener progressListener) throws ImportParseException {
        progressListener.setMessage("Compiling references...");
        progressListener.setIndeterminateProgress();
        final ReferenceIndex index = new ReferenceIndex(result);
        return processReferences(index, result, progressListener);
    }

    /**
     * Searches for documents matching the references in the key column and prepares a PreprocessResult with
     * the search result.
     *
     * @param mapping The mappings from columns to MetadataFields to store in the result
     * @param hasHeader If true, the first row will not be included in the references list
     * @return a PreprocessResult
     * @throws IOException if the input file cannot be read
     * @throws DocumentImportException if the document search fails
     */
    public PreprocessResult prepare(@Nonnull ColumnMapping mapping, boolean hasHeader) throws IOException, DocumentImportException {
        int keyColumn = mapping.getPrimaryColumn();
        // A negative primary column means no matching column was selected, so preparation is
        // refused.
        if(keyColumn < 0) {
            throw new IllegalArgumentException("Cannot preprocess metadata without a selected matching criteria column index!");
        }

        // With hasHeader true the first row is left out of the references, but the full row list,
        // header included, still goes into the result.
        List<String> references = columnValues(keyColumn, hasHeader);
        com.nordedex.fileimportexport.annotationimporter.d annotationSource = buildAnnotationSource(references);
        return search(mapping, annotationSource);
    }

    /**
     * For each matched document, only the row of its first reference is applied, and further
     * references to the same document are ignored. Documents are visited in HashMap order, so the
     * returned list is not in spreadsheet order.
     */
    private List<AnnotatedPluginDocument> processReferences(SpreadsheetReader.ReferenceIndex index, PreprocessResult result, ProgressListener progressListener) throws ImportParseException {
        Map<AnnotatedPluginDocument, List<String>> referencesByDocument = matchReferences(index, result);
        int numDocs = referencesByDocument.size();
        int currentImport = 1;
        List<AnnotatedPluginDocument> updatedDocs = new ArrayList<>();
        for (AnnotatedPluginDocument document : referencesByDocument.keySet()) {
            progressListener.setMessage("Processing " + currentImport + " of " + numDocs + " documents...");
            progressListener.setProgress(currentImport, numDocs);
            List<String> references = referencesByDocument.get(document);
            List<String> matchingRow = index.getRow(references.get(0));

            if (applyRow(document, matchingRow, result.getMapping())) {
                updatedDocs.add(document);
            }

            currentImport++;
        }
        return updatedDocs;
    }

    /**
     * References with no match are skipped, and a reference matching more than one document aborts
     * the whole import with IllegalArgumentException. The remaining references are grouped by the
     * single document each one matches.
     */
    private Map<AnnotatedPluginDocument, List<String>> matchReferences(SpreadsheetReader.ReferenceIndex index, PreprocessResult result) {
        Map<AnnotatedPluginDocument, List<String>> referencesByDocument =
                new HashMap<>();

        for (String reference : index.getReferences()) {
            List<AnnotatedPluginDocument> matches = result.getDocuments(reference);
            if(matches.size() == 0) {
                continue;
            }
            if(matches.size() > 1) {
                throw new IllegalArgumentException("Multiple documents match reference '" + reference + "'");
            }
            referencesByDocument.computeIfAbsent(matches.get(0), document -> new ArrayList<>()).add(reference);
        }
        return referencesByDocument;
    }

    private boolean applyRow(AnnotatedPluginDocument document, List<String> matchingRow, ColumnMapping mapping) throws ImportParseException {
        // Every mapped field is parsed from its column in the row and set on the document, then
        // the document is saved once; an ImportParseException from any field is thrown before the
        // save.
        if(document == null) return false;
        for (MetadataField field : mapping.getMappedFields()) {
            Object parsedValue = mapping.parseValue(field, matchingRow.get(mapping.getColumn(field)));
            field.setValue(document, parsedValue);
        }
        document.save();
        return true;
    }

    private PreprocessResult search(ColumnMapping mapping, com.nordedex.fileimportexport.annotationimporter.d annotationSource) throws IOException, DocumentImportException {
        com.nordedex.fileimportexport.annotationimporter.c searchEngine = new com.nordedex.fileimportexport.annotationimporter.c(false);

        f importer = new f(annotationSource.b());

        // The same ReferenceImporter handed to the search is stored in the returned result, which
        // later asks it for matching documents and keys.
        ReferenceImporter lookup = new ReferenceImporter(importer, mapping.getPrimaryField());

        searchEngine.performDocumentSearch(new com.nordedex.fileimportexport.c.a(annotationSource, Collections.emptyList(), lookup, ProgressListener.EMPTY, null).a(true).b(false).c(false).d(true).e(false).f(true).a());

        return new PreprocessResult(getRows(), mapping, lookup);
    }

    private List<String> columnValues(int index, boolean hasHeader) {
        // Works on a copy, so removing the header does not change the stored rows. Because
        // loadRows padded rows to the header width, any index within that width has a cell in
        // every row.
        List<List<String>> rows = getRowsCopy();
        if(rows.size() > 0 && hasHeader) {
            rows.remove(0);
        }
        return rows.stream().map(row -> row.get(index)).collect(Collectors.toList());
    }

    private com.nordedex.fileimportexport.annotationimporter.d buildAnnotationSource(List<String> references) {
        com.nordedex.fileimportexport.annotationimporter.d searchFor = com.nordedex.fileimportexport.annotationimporter.d.b(references);
        searchFor.a(file);
        return searchFor;
    }

    /**
     * Maps each row's key cell to its row. With duplicate keys the last row wins, and a header row
     * is indexed under its own key cell as well.
     */
    class ReferenceIndex {
        private Map<String, List<String>> byReference = new HashMap<>();

        private ReferenceIndex(PreprocessResult result) {
            int keyColumn = result.getKeyColumn();
            for (List<String> row : getRows()) {
                String reference = row.get(keyColumn);
                byReference.put(reference, row);
            }
        }

        /**
         * Returns the row containing the provided reference with the same index as the file used in the attached PreprocessResult
         * @param reference the reference to find
         * @return The row with the supplied reference or null if there is no such reference
         */
        public @Nullable List<String> getRow(String reference) {
            return byReference.get(reference);
        }

        public Set<String> getReferences() {
            return byReference.keySet();
        }
    }

    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * Shallow copy: the outer list is new, but the inner row lists are the same objects as in
     * rows.
     */
    public List<List<String>> getRowsCopy() {
        return new ArrayList<>(rows);
    }
}
