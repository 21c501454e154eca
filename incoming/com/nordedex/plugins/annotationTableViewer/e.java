package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Map;

/**
 * The annotation table's saved settings for a set of documents, under the short member names its
 * callers use.
 */
public class e extends AnnotationTablePreferences {

    public e(AnnotatedPluginDocument[] documents) {
        super(documents);
    }

    /** @return the saved sort column, or null if none */
    public String d() {
        return getSortColumn();
    }

    /** @return whether the saved sort is reversed */
    public boolean a() {
        return isSortReversed();
    }

    public void a(String sortColumn, boolean reversed) {
        setSortColumn(sortColumn, reversed);
    }

    /** @return the saved column order */
    public String c() {
        return getColumnOrder();
    }

    public void c(String columnOrder) {
        setColumnOrder(columnOrder);
    }

    /** @return the saved column widths by column name */
    public Map<String, Integer> a_2() {
        return getColumnWidths();
    }

    public void a(Map<String, Integer> columnWidths) {
        setColumnWidths(columnWidths);
    }

    /** @return the saved visible columns */
    public String b() {
        return getVisibleColumns();
    }

    public void b_2(String visibleColumns) {
        setVisibleColumns(visibleColumns);
    }
}
