/*
 * Stores annotation table settings (visible columns, column order, sort column and direction,
 * column widths and arbitrary keys) as child elements of one JDOM element tied to the selected
 * documents. Every getter goes through getStoredValue and every setter through storeValue, so the
 * named settings and getPreference/setPreference share one namespace; for example,
 * getPreference("ColumnOrder") returns what setColumnOrder wrote. A value still held in the Java
 * user preferences node, under a key built from the selection, is moved into the element the first
 * time it is read.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.TablePreferences;
import com.nordedex.utilities.be;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Persists Annotation Table settings.
 *
 */
public class AnnotationTablePreferences implements TablePreferences {

    /**
     * Every selection shares this one node, so each key is prefixed with documentKey to keep
     * selections apart.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AnnotationTableViewer.class);
    }

    private final be settingsStore;
    private final Element settingsElement;
    private final String documentKey;

    /**
     * The sort makes documentKey the same for any selection order of the same documents: URNs "b"
     * then "A" give "[A, b]", and so do "A" then "b". If settingsStore.a("") returns null,
     * settings start from an empty annotationTablePreferences element.
     */
    public AnnotationTablePreferences(AnnotatedPluginDocument[] documents) {
        List<String> urnList = new ArrayList<String>();
        for (AnnotatedPluginDocument document : documents) {
            urnList.add(document.getURN().toString());
        }
        Collections.sort(urnList, String.CASE_INSENSITIVE_ORDER);
        documentKey = urnList.toString();
        settingsStore = new be("annotationTable", documents);
        Element e = settingsStore.a("");
        if(e == null) {
            settingsElement = new Element("annotationTablePreferences");
        } else {
            settingsElement = e;
        }
    }

    @Override
    public String getPreference(String key) {
        return getStoredValue(key);
    }

    @Override
    public void setPreference(String key, String value) {
        storeValue(key, value);
    }
    @Override
    public String getVisibleColumns() {
        return getStoredValue("VisibleColumns");
    }

    @Override
    public void setVisibleColumns(String value) {
        storeValue("VisibleColumns", value);
    }

    @Override
    public String getColumnOrder() {
        return getStoredValue("ColumnOrder");
    }

    @Override
    public void setColumnOrder(String value) {
        storeValue("ColumnOrder", value);
    }

    @Override
    public String getSortColumn() {
        return getStoredValue("SortColumn");
    }

    /**
     * True only when the stored text is "true", ignoring case and surrounding whitespace; "TRUE "
     * counts, "yes" does not.
     */
    @Override
    public Boolean isSortColumnReversed() {
        return getStoredValue("SortColumn.Reversed").toLowerCase().trim().equals("true");
    }

    @Override
    public void setSortColumn(String columnName, boolean reversed) {
        storeValue("SortColumn", columnName);
        storeValue("SortColumn.Reversed", Boolean.toString(reversed));
    }

    /**
     * Parses comma-separated entries of the form encodedName->width; if nothing is stored, the
     * method returns an empty map.
     */
    @Override
    public Map<String, Integer> getColumnWidths() {
        Map<String, Integer> columnWidths = new HashMap<String, Integer>();
        String columnWidthsString = getStoredValue("ColumnWidths");
        if(columnWidthsString == null) {
            return columnWidths;
        }
        String[] columns = columnWidthsString.split(",");
        for(String column : columns) {
            String[] columnName_Width = column.split("->");
            assert columnName_Width.length == 2;
            String columnName = new String(Base64Coder.decode(columnName_Width[0].toCharArray()));
            columnWidths.put(columnName, Integer.parseInt(columnName_Width[1]));
        }
        return columnWidths;
    }

    /**
     * Names are Base64-encoded with the platform charset, matching the decoding in
     * getColumnWidths; the Base64 alphabet contains neither ',' nor '-', so names that hold the
     * separators still split cleanly.
     */
    @Override
    public void setColumnWidths(Map<String, Integer> columnNamesWidths) {
        List<String> columnWidthsList = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : columnNamesWidths.entrySet()) {
            String columnName = entry.getKey();
            columnWidthsList.add(new String(Base64Coder.encode(columnName.getBytes())) + "->" + entry.getValue());
        }
        storeValue("ColumnWidths", StringUtilities.join(",", columnWidthsList));
    }

    /**
     * Returns null when neither the preferences node nor the element holds the setting. A value
     * found in the node is removed there and written through storeValue, so every later read comes
     * from the element.
     */
    private String getStoredValue(String name) {
        String key = documentKey + "." + name;
        Preferences userPreferences = getPreferences();
        String value = userPreferences.get(key, null);
        if (value == null) {
            Element element = settingsElement.getChild(name);
            if (element != null) {
                value = element.getText();
            }
        } else {
            // migrate the value from the user preferences into the document-backed store
            userPreferences.remove(key);
            storeValue(name, value);
        }
        return value;
    }

    /**
     * Synchronized so that concurrent setters cannot interleave the remove and the add. Removing
     * first leaves at most one child per setting. CDATA keeps markup characters as text. The deep
     * clone passed to settingsStore.a is not changed by later edits to settingsElement.
     */
    private synchronized void storeValue(String name, String value) {
        settingsElement.removeChildren(name);
        Element element = new Element(name);
        element.setContent(new CDATA(value));
        settingsElement.addContent(element);
        Element storeElement = (Element) settingsElement.clone();
        settingsStore.a(storeElement, "");
    }
}
