/*
 * Stores a table's layout as string and boolean keys in a user preferences node named
 * "annotationTable" plus the viewer's preferences suffix. Column widths go into a "columnWidths"
 * child node, and the pinned left table gets its own "leftTable" child node holding the same keys.
 * The viewer's sort accessors (getSortColumnCode, isSortDescending, setSort) delegate to the
 * TablePreferences methods, so both read and write the same "sortColumn" and "sortReversed" keys.
 * A null string value removes its key instead of being stored.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer.settings;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationSummary;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;
import com.nordedex.plugins.annotationTableShared.TablePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The saved column layout and sort order of the annotation table in the sequence viewer, kept in
 * user preferences per preferences suffix of the viewer.
 */
public class SortState implements TablePreferences {
    private static final String SEPARATOR = ",";

    private final Preferences preferences;

    public SortState(AnnotationSummary summary, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, AnnotationTableInSequenceViewer viewer) {
        // The summary and viewer arguments are not used; only the suffix picks the node, so
        // viewers with equal suffixes share their settings.
        this(Preferences.userNodeForPackage(SortState.class).node("annotationTable" + propertyRetriever.getPreferencesSuffix()));
    }

    private SortState(Preferences preferences) {
        this.preferences = preferences;
    }

    /** @return the settings of the pinned left table */
    public SortState getLeftTableSettings() {
        return new SortState(preferences.node("leftTable"));
    }

    /** @return the code of the column sorted on, or null if none was saved */
    public String getSortColumnCode() {
        return getSortColumn();
    }

    public boolean isSortDescending() {
        return preferences.getBoolean("sortReversed", false);
    }

    public void setSort(String columnCode, boolean descending) {
        setSortColumn(columnCode, descending);
    }

    /** @return the saved visible column codes, or null if none were saved */
    public List<String> getColumnCodes() {
        String visible = getVisibleColumns();
        // Splits on commas, so "name,start" gives [name, start]. Trailing empty entries are
        // dropped by split, and an empty saved string gives a list holding one empty code.
        return visible == null ? null : new ArrayList<String>(Arrays.asList(visible.split(SEPARATOR)));
    }

    @Override
    public String getPreference(String key) {
        return preferences.get(key, null);
    }

    @Override
    public void setPreference(String key, String value) {
        if (value == null) {
            preferences.remove(key);
        } else {
            preferences.put(key, value);
        }
    }

    @Override
    public String getVisibleColumns() {
        return getPreference("visibleColumns");
    }

    @Override
    public void setVisibleColumns(String visibleColumns) {
        setPreference("visibleColumns", visibleColumns);
    }

    @Override
    public String getColumnOrder() {
        return getPreference("columnOrder");
    }

    @Override
    public void setColumnOrder(String columnOrder) {
        setPreference("columnOrder", columnOrder);
    }

    @Override
    public String getSortColumn() {
        return getPreference("sortColumn");
    }

    @Override
    public Boolean isSortReversed() {
        return isSortDescending();
    }

    @Override
    public void setSortColumn(String sortColumn, boolean isReversed) {
        setPreference("sortColumn", sortColumn);
        // The direction is stored even when the column is null; a null column removes only the
        // column key.
        preferences.putBoolean("sortReversed", isReversed);
    }

    @Override
    public Map<String, Integer> getColumnWidths() {
        Map<String, Integer> widths = new LinkedHashMap<String, Integer>();
        Preferences node = preferences.node("columnWidths");
        try {
            for (String name : node.keys()) {
                // A saved width that is not a valid integer reads as 0.
                widths.put(name, node.getInt(name, 0));
            }
        } catch (BackingStoreException e) {
            return widths;
        }
        return widths;
    }

    @Override
    public void setColumnWidths(Map<String, Integer> columnWidths) {
        Preferences node = preferences.node("columnWidths");
        for (Map.Entry<String, Integer> entry : columnWidths.entrySet()) {
            node.putInt(entry.getKey(), entry.getValue());
        }
    }
}
