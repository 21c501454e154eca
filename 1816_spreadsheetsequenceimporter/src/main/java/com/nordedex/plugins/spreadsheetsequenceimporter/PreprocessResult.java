/*
 * Bundles the loaded spreadsheet rows, the column mapping and the reference lookup built during
 * the search, and answers questions by delegating. Row access goes to the rows list, the key
 * column to the mapping's primary column, and reference queries to the lookup.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * A PreprocessResult contains the result of importing and searching an import spreadsheet.
 *
 *
 */
public class PreprocessResult {
    private List<List<String>> rows;
    private ColumnMapping mapping;
    private ReferenceImporter lookup;

    PreprocessResult(List<List<String>> rows, ColumnMapping mappings, ReferenceImporter lookup) {
        this.rows = rows;
        this.mapping = mappings;
        this.lookup = lookup;
    }

    List<String> getRow(int row) {
        return rows.get(row);
    }

    int rowCount() {
        return rows.size();
    }

    int getKeyColumn() {
        return mapping.getPrimaryColumn();
    }

    List<String> getRowForReference(String reference) {
        return lookup.getKeysFor(reference);
    }

    List<String> getLookupKeys() {
        return lookup.getReferenceKeys();
    }

    ColumnMapping getMapping() {
        return mapping;
    }

    List<AnnotatedPluginDocument> getDocuments(String reference) {
        return lookup.findMatches(reference);
    }

    boolean hasReference(String reference) {
        return lookup.getAllKeys().contains(reference);
    }
    
    /**
     * Row indices count every stored row, including a header row if the sheet had one, because
     * SpreadsheetReader passes its rows in unfiltered.
     */
    public String getKeyAt(int rowIndex) {
        return getRow(rowIndex).get(getKeyColumn());
    }
}
