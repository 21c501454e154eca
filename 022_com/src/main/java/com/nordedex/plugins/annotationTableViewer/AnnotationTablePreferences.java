/*
 * Stores the annotation table's settings (type filter, visible columns, column order, sort column
 * and direction) as child elements of one XML element kept for the current set of selected
 * documents. The constructor loads that element through PerDocumentPreferences or starts an empty
 * one. Each setter replaces the named child and saves the whole element at once. Each getter first
 * looks in the package's global Java preferences under a key built from the sorted document URNs,
 * and if a value is there it moves that value into the per-document settings.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.utilities.PerDocumentPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

public class AnnotationTablePreferences {
    private final PerDocumentPreferences documentPreferences;
    private final String documentUrns;
    private final Element settings;
    private static final Preferences preferences = Preferences.userNodeForPackage(AnnotationTableViewer.class);

    public AnnotationTablePreferences(AnnotatedPluginDocument[] selectedAnnotatedDocuments) {
        List<String> documentUrns = new ArrayList<String>();
        for (AnnotatedPluginDocument apd : selectedAnnotatedDocuments) {
            documentUrns.add(apd.getURN().toString());
        }
        // Sorting makes the key independent of selection order, so URNs b and A give "[A, b]"
        // whichever was selected first.
        Collections.sort(documentUrns, String.CASE_INSENSITIVE_ORDER);
        this.documentUrns = documentUrns.toString();
        documentPreferences = new PerDocumentPreferences("annotationTable", selectedAnnotatedDocuments);

        // Null means nothing has been stored for these documents, so a fresh root is used and
        // nothing is written until a setter runs.
        Element settings = documentPreferences.load("");
        if (settings == null) {
            settings = new Element("annotationTablePreferences");
        }
        this.settings = settings;
    }

    public String getTypesFilter() {
        return loadPreference("TypesFilter");
    }

    public void setTypesFilter(String typesFilter) {
        savePreference("TypesFilter", typesFilter);
    }

    public String getVisibleColumns() {
        return loadPreference("VisibleColumns");
    }

    public void setVisibleColumns(String visibleColumns) {
        savePreference("VisibleColumns", visibleColumns);
    }

    public String getColumnOrder() {
        return loadPreference("ColumnOrder");
    }

    public void setColumnOrder(String columnOrder) {
        savePreference("ColumnOrder", columnOrder);
    }

    public String getSortColumn() {
        return loadPreference("SortColumn");
    }

    /**
     * Reads the flag written by setSortColumn. Any text other than "true", ignoring case and
     * surrounding spaces, gives false.
     */
    public Boolean isSortReversed() {
        String reversedString = loadPreference("SortColumn.Reversed");
        return reversedString.toLowerCase().trim().equals("true");
    }

    public void setSortColumn(String column, boolean reverse) {
        savePreference("SortColumn", column);
        savePreference("SortColumn.Reversed", Boolean.toString(reverse));
    }

    private String loadPreference(String key) {
        // For example, URN list "[A, b]" and key SortColumn give the global key "[A,
        // b].SortColumn".
        String globalKey = documentUrns + "." + key;

        // A value found in the global preferences is moved into the per-document settings
        String value;
        if ((value = preferences.get(globalKey, null)) != null) {
            // The global entry is removed before saving, so the move happens once and later reads
            // come from the per-document element.
            preferences.remove(globalKey);
            savePreference(key, value);
        } else {
            Element element = settings.getChild(key);
            // Gives null when the key has never been set.
            value = element != null ? element.getText() : null;
        }

        return value;
    }

    private void savePreference(String key, String value) {
        // Removing earlier children of the same name keeps one child per key. The whole element is
        // then saved after every change.
        settings.removeChildren(key);
        Element e = new Element(key);
        e.setContent(new CDATA(value));
        settings.addContent(e);

        documentPreferences.save(settings, "");
    }

}
