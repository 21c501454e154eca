/*
 * Reads a delimited spreadsheet into cleaned rows, searches existing documents for the values in a
 * chosen match column, and writes mapped column values onto each matched document. The expected
 * order is readRows or readAllRows, then buildLookup with a ColumnMapping, then importDocuments
 * with the preview data it returns. Each step works on the shared rows list, which every read
 * clears and refills. Listeners registered through addListener receive each Boolean the annotation
 * search reports during buildLookup.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.annotationimporter.f;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.m;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class SpreadsheetImporter {

    /**
     * Cleaned rows from the latest read, with all-blank rows left out; the preview data built in
     * runSearch holds this same list rather than a copy.
     */
    private final List<List<String>> rows = new ArrayList<>();
    private final File file;
    private final Format format;
    private final List<Consumer<Boolean>> listeners = new ArrayList<>();

    SpreadsheetImporter(File file, Format format) {
        this.file = file;
        this.format = format;
    }

    void readAllRows() throws FileNotFoundException, ParsingFailedException {
        readRows(Integer.MAX_VALUE);
    }

    /**
     * maxRows counts only kept, non-blank rows; once the limit is reached further rows are
     * ignored, but the parser still runs to the end of the file.
     */
    void readRows(int maxRows) throws FileNotFoundException, ParsingFailedException {
        rows.clear();

        // Atomic holders let the row callback update state, since the lambda can only capture
        // effectively final locals.
        AtomicBoolean isFirstRow = new AtomicBoolean(true);
        AtomicInteger expectedNumberOfValues = new AtomicInteger();
        AtomicInteger rowsCollected = new AtomicInteger(0);
        new CsvDocumentParser(format, row -> {
            if (rowsCollected.get() >= maxRows) {
                return;
            }
            // The first row defines the column count; shorter rows are padded with empty values
            if (isFirstRow.get()) {
                expectedNumberOfValues.set(row.size());
                isFirstRow.set(false);
            } else if (row.size() < expectedNumberOfValues.get()) {
                int missingValueCount = expectedNumberOfValues.get() - row.size();
                for (int i = 0; i < missingValueCount; i++) {
                    row.add("");
                }
            }
            List<String> cleanRow = cleanValues(row);
            // A row that is blank after cleaning is dropped and not counted toward maxRows; if the
            // first row is dropped, it still sets the column count.
            if (!cleanRow.stream().allMatch(String::isEmpty)) {
                rows.add(cleanRow);
                rowsCollected.addAndGet(1);
            }
        }).parse(new m(new FileReader(file)));
    }

    /**
     * Strips every Unicode "C"-category character (control, format and unassigned) before
     * trimming, so invisible marks such as a byte order mark do not end up inside a value.
     */
    private List<String> cleanValues(List<String> row) {
        return row.stream().map(s -> s.replaceAll("[\\p{C}]", "").trim()).collect(Collectors.toList());
    }

    public List<AnnotatedPluginDocument> importDocuments(MetadataPreviewData metadataPreviewData, ProgressListener progressListener)
            throws ImportParseException {
        progressListener.setMessage("Compiling references...");
        progressListener.setIndeterminateProgress();
        List<AnnotatedPluginDocument> updatedDocs = collectDocuments(new RowIndex(metadataPreviewData), metadataPreviewData, progressListener);
        // Only documents whose metadata was applied are saved, in one batch, with save progress
        // not reported to the caller's listener.
        AnnotatedPluginDocument.batchSave(updatedDocs, true, ProgressListener.EMPTY);
        return updatedDocs;
    }

    /**
     * The match column index must be zero or more, or an IllegalArgumentException is thrown; when
     * hasHeader is true the first row is left out of the search values.
     */
    public MetadataPreviewData buildLookup(@Nonnull ColumnMapping mapping, boolean hasHeader) throws IOException, DocumentImportException {
        int lookupColumn = mapping.getMatchColumnIndex();
        if (lookupColumn < 0) {
            throw new IllegalArgumentException("Cannot preprocess metadata without a selected matching criteria " +
                    "column index!");
        }
        return runSearch(mapping, createSource(getColumnValues(lookupColumn, hasHeader)));
    }

    /**
     * Each document takes its metadata from the row of the first reference mapped to it, and any
     * further references to the same document are ignored; the counter starts at 1 so the message
     * reads "1 of N".
     */
    private List<AnnotatedPluginDocument> collectDocuments(RowIndex index, MetadataPreviewData previewData, ProgressListener progressListener) throws ImportParseException {
        Map<AnnotatedPluginDocument, List<String>> docsToIds = mapReferencesToDocuments(index, previewData);
        int numDocs = docsToIds.size();
        int i = 1;
        List<AnnotatedPluginDocument> updatedDocs = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : docsToIds.keySet()) {
            progressListener.setMessage("Processing " + i + " of " + numDocs + " documents...");
            progressListener.setProgress(i, numDocs);
            if (applyMetadata(document, index.getRow(docsToIds.get(document).get(0)), previewData.getColumnMapping())) {
                updatedDocs.add(document);
            }
            i++;
        }
        return updatedDocs;
    }

    /**
     * References with no matching document are skipped, and one matching several documents throws
     * IllegalArgumentException, which stops the import before any metadata is applied; different
     * references that match the same document share one list.
     */
    private Map<AnnotatedPluginDocument, List<String>> mapReferencesToDocuments(RowIndex index, MetadataPreviewData previewData) {
        Map<AnnotatedPluginDocument, List<String>> docsToIds = new HashMap<>();
        for (String sequenceReference : index.getKeys()) {
            List<AnnotatedPluginDocument> docsWithIDAnnotation = previewData.getMatchingDocuments(sequenceReference);
            if (docsWithIDAnnotation.size() == 0) {
                continue;
            }
            if (docsWithIDAnnotation.size() > 1) {
                throw new IllegalArgumentException("Multiple documents match reference '" + sequenceReference + "'");
            }
            docsToIds.computeIfAbsent(docsWithIDAnnotation.get(0), ignore -> new ArrayList<>()).add(sequenceReference);
        }
        return docsToIds;
    }

    /**
     * Applies metadata from a spreadsheet row to a document
     *
     * @param document the sequence document to be updated
     * @return false if there is no document, true otherwise
     * @throws ImportParseException if a value cannot be applied to the document
     */
    private boolean applyMetadata(AnnotatedPluginDocument document, List<String> row, ColumnMapping mapping) throws ImportParseException {
        if (document == null) {
            return false;
        }
        // Each mapped field reads its own column, so that index must exist in the row; the padding
        // in readRows keeps columns within the first row's width present.
        for (MetadataField field : mapping.getFields()) {
            field.apply(document, mapping.parseValue(field, row.get(mapping.getColumnIndex(field))));
        }
        return true;
    }

    /**
     * Every Boolean the search reports is passed to each registered listener in the order they
     * were added; the preview data that is returned wraps the live rows list.
     */
    private MetadataPreviewData runSearch(ColumnMapping mapping, com.nordedex.fileimportexport.annotationimporter.d source) throws IOException, DocumentImportException {
        com.nordedex.fileimportexport.annotationimporter.c searcher = new com.nordedex.fileimportexport.annotationimporter.c(false);
        f dataProvider = new f(source.b());
        AnnotationSearch search = new AnnotationSearch(dataProvider, mapping.getSearchCriteria());
        search.addListener(annotation -> {
            for (Consumer<Boolean> listener : listeners) {
                listener.accept(annotation);
            }
        });
        com.nordedex.fileimportexport.c.a arguments = new com.nordedex.fileimportexport.c.a(source, Collections.emptyList(), search, ProgressListener.EMPTY, null)
                .a(true).b(false).c(false).d(true).f(false).g(true).e(true);
        searcher.performDocumentSearch(arguments.a());
        return new MetadataPreviewData(getRows(), mapping, search);
    }

    /**
     * The header is removed only from a copy, so the stored rows keep it, and the column index
     * must exist in every row.
     */
    private List<String> getColumnValues(int columnIndex, boolean hasHeader) {
        List<List<String>> rows = copyRows();
        if (rows.size() > 0 && hasHeader) {
            rows.remove(0);
        }
        return rows.stream().map(r -> r.get(columnIndex)).collect(Collectors.toList());
    }

    private com.nordedex.fileimportexport.annotationimporter.d createSource(List<String> searchStrings) {
        com.nordedex.fileimportexport.annotationimporter.d source = com.nordedex.fileimportexport.annotationimporter.d.b(searchStrings);
        source.a(file);
        return source;
    }

    public List<List<String>> getRows() {
        return rows;
    }
    /**
     * A shallow copy: removing rows from it leaves the stored list unchanged, but the inner row
     * lists are shared.
     */
    private List<List<String>> copyRows() {
        return new ArrayList<>(rows);
    }

    /**
     * A null listener throws NullPointerException; the same listener may be added twice and will
     * then be called twice.
     */
    public void addListener(Consumer<Boolean> runnable) {
        Objects.requireNonNull(runnable);
        listeners.add(runnable);
    }

    /**
     * Removes only the first equal occurrence of the listener.
     */
    public void removeListener(Consumer<Boolean> runnable) {
        Objects.requireNonNull(runnable);
        listeners.remove(runnable);
    }

    /**
     * Maps each row's key column value to that row; when two rows share a key the later row wins,
     * and a header row, if present, is also indexed under its own value.
     */
    final class RowIndex {
        private final Map<String, List<String>> rowsByKey = new HashMap<>();

        private RowIndex(MetadataPreviewData metadataPreviewData) {
            final int keyColumn = metadataPreviewData.getKeyColumnIndex();
            for (List<String> row : getRows()) {
                String key = row.get(keyColumn);
                rowsByKey.put(key, row);
            }
        }

        @Nullable
        public List<String> getRow(String rowKey) {
            return rowsByKey.get(rowKey);
        }

        public Set<String> getKeys() {
            return rowsByKey.keySet();
        }
    }
}
