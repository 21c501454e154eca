/*
 * Keeps per-selection table settings (visible columns, column order, sort column and direction,
 * column widths and any keyed string) as child elements of one XML element tree, keyed by the
 * sorted URNs of the documents shown. The constructor builds that key and loads the tree from
 * store.a(""), or starts an empty one. Every getter reads through getStoredValue and every setter
 * writes through storeValue, which replaces one child and passes a clone of the whole tree to
 * store. A value still held in the package Preferences node is moved into the tree the first time
 * it is read.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.aF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

public class AnnotationTablePreferences {
    /**
     * Only read and cleared here, under keys of the form documentKey + "." + key.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(AnnotationTableViewer.class);

    private final aF store;
    private final Element root;
    private final String documentKey;

    public AnnotationTablePreferences(AnnotatedPluginDocument[] docs) {
        List<String> docURNs = new ArrayList<String>();
        for(AnnotatedPluginDocument doc : docs) {
            docURNs.add(doc.getURN().toString());
        }
        // Sorting case-insensitively makes the key independent of selection order: URNs "urn:B"
        // and "urn:a" in either order give "[urn:a, urn:B]" from List.toString.
        Collections.sort(docURNs, String.CASE_INSENSITIVE_ORDER);
        documentKey = docURNs.toString();

        store = new aF("annotationTable", docs);
        Element root = store.a("");
        // When store returns nothing, settings start from an empty element named
        // annotationTablePreferences.
        if(root == null) {
            this.root = new Element("annotationTablePreferences");
        }
        else {
            this.root = root;
        }
    }

    public String getValue(String key) {
        return getStoredValue(key);
    }

    public void setValue(String key, String value) {
        storeValue(key, value);
    }

    public String getVisibleColumns() {
        return getStoredValue("VisibleColumns");
    }

    public void setVisibleColumns(String visibleColumns) {
        storeValue("VisibleColumns", visibleColumns);
    }

    public String getColumnOrder() {
        return getStoredValue("ColumnOrder");
    }

    public void setColumnOrder(String columnOrder) {
        storeValue("ColumnOrder", columnOrder);
    }


    public String getSortColumn() {
        return getStoredValue("SortColumn");
    }

    public Boolean isSortReversed() {
        // The value is written by Boolean.toString, so only text reading "true", ignoring case and
        // surrounding spaces, counts as reversed.
        return getStoredValue("SortColumn.Reversed").toLowerCase().trim().equals("true");
    }

    public void setSortColumn(String sortColumn, boolean reverse) {
        storeValue("SortColumn", sortColumn);
        storeValue("SortColumn.Reversed", Boolean.toString(reverse));
    }

    public Map<String, Integer> getColumnWidths() {
        Map<String, Integer> columnsToWidths = new HashMap<String, Integer>();
        String asString = getStoredValue("ColumnWidths");
        // With no stored value the map comes back empty.
        if(asString == null) {
            return columnsToWidths;
        }
        String[] columnsAndWidths = asString.split(",");
        for(String columnAndWidth : columnsAndWidths) {
            String[] splitColumn = columnAndWidth.split("->");
            assert(splitColumn.length == 2);
            // Names are Base64 so that commas or "->" inside a column name can't break the two
            // splits; decoding and encoding both use the platform default charset.
            byte[] bytes = Base64Coder.decode(splitColumn[0].toCharArray());
            columnsToWidths.put(new String(bytes), Integer.parseInt(splitColumn[1]));
        }
        return columnsToWidths;
    }

    /**
     * Writes each entry as Base64(name)->width joined by commas, e.g. column "Name" at width 120
     * gives "TmFtZQ==->120"; entries follow the map's iteration order.
     */
    public void setColumnWidths(Map<String, Integer> columnsToWidths) {
        List<String> columnWidthStrings = new ArrayList<String>();
        for(Map.Entry<String, Integer> entry : columnsToWidths.entrySet()) {
            String column = entry.getKey();
            String base64Column = new String(Base64Coder.encode(column.getBytes()));
            Integer width = entry.getValue();
            columnWidthStrings.add(base64Column + "->" + width);
        }
        storeValue("ColumnWidths", StringUtilities.join(",", columnWidthStrings));
    }

    /**
     * A value found in the Preferences node is removed there and written into the tree, so later
     * reads find it in the element named key; otherwise the element's text is returned, or null
     * when it is absent.
     */
    private String getStoredValue(String key) {
        String qualifiedKey = documentKey + "." + key;
        String value = PREFERENCES.get(qualifiedKey, null);
        if(value != null) {
            PREFERENCES.remove(qualifiedKey);
            storeValue(key, value);
        }
        else {
            Element e = root.getChild(key);
            if(e != null) {
                value = e.getText();
            }
        }
        return value;
    }


    /**
     * Synchronized so concurrent setters can't interleave their edits to root and the clone passed
     * to store.
     */
    private synchronized void storeValue(String key, String value) {
        // Removing every child named key first keeps at most one element per key, so getChild sees
        // the latest value.
        root.removeChildren(key);
        Element valueElement = new Element(key);
        valueElement.setContent(new CDATA(value));
        root.addContent(valueElement);
        // The clone is what goes to store, so later edits to root act on a different object from
        // the one passed.
        Element rootClone = (Element)root.clone();
        store.a(rootClone, "");
    }
}
