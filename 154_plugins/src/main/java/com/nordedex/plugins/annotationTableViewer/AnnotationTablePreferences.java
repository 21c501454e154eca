/*
 * Keeps annotation table settings for one set of documents as child elements of a single XML
 * element, saved through a DocumentPreferenceFlusher tied to those documents. Every write replaces
 * the child for its key and saves a clone of the whole element. A read first checks the per-user
 * Java Preferences under a key prefixed with the sorted document URNs; a value found there is
 * moved into the document settings and removed from user preferences, otherwise the element's
 * child text is returned. Column widths are packed into one string of Base64 column names with
 * integer widths.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.TablePreferences;
import com.nordedex.utilities.DocumentPreferenceFlusher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

public class AnnotationTablePreferences implements TablePreferences {
    private final DocumentPreferenceFlusher settings;
    private final Element preferencesElement;
    /**
     * Sorted URN list as text; used only to prefix keys in the user Preferences node.
     */
    private final String documentKey;

    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(AnnotationTableViewer.class);
    }


    public AnnotationTablePreferences(AnnotatedPluginDocument[] documents) {
        List<String> docStrings = new ArrayList<String>();
        for (AnnotatedPluginDocument document : documents) {
            docStrings.add(document.getURN().toString());
        }
        // Case-insensitive sorting makes the key independent of the order the documents come in,
        // e.g. [b, A] and [A, b] both give "[A, b]".
        Collections.sort(docStrings, String.CASE_INSENSITIVE_ORDER);
        this.documentKey = docStrings.toString();
        this.settings = new DocumentPreferenceFlusher("annotationTable", documents);

        Element ele = settings.load("");
        // With nothing saved yet an empty root is started; it is first persisted by the first
        // store.
        this.preferencesElement = (ele == null) ? new Element("annotationTablePreferences") : ele;
    }

    @Override
    public String getPreference(String key) {
        return readPreference(key);
    }

    @Override
    public void setPreference(String key, String value) {
        storePreference(key, value);
    }

    @Override
    public String getVisibleColumns() {
        return readPreference("VisibleColumns");
    }

    @Override
    public void setVisibleColumns(String visibleColumns) {
        storePreference("VisibleColumns", visibleColumns);
    }

    @Override
    public String getColumnOrder() {
        return readPreference("ColumnOrder");
    }

    @Override
    public void setColumnOrder(String columnOrder) {
        storePreference("ColumnOrder", columnOrder);
    }

    @Override
    public String getSortColumn() {
        return readPreference("SortColumn");
    }

    @Override
    public Boolean isSortReversed() {
        // Only the stored text true, in any letter case and with surrounding spaces, counts as
        // reversed.
        return readPreference("SortColumn.Reversed").toLowerCase().trim().equals("true");
    }

    @Override
    public void setSortColumn(String sortColumn, boolean isReversed) {
        storePreference("SortColumn", sortColumn);
        storePreference("SortColumn.Reversed", Boolean.toString(isReversed));
    }

    @Override
    public Map<String, Integer> getColumnWidths() {
        Map<String, Integer> map = new HashMap<String, Integer>();

        String columnWidthsString = readPreference("ColumnWidths");
        if(columnWidthsString == null) {
            return map;
        }
        String[] columnWidthsStringArray = columnWidthsString.split(",");
        for (String s : columnWidthsStringArray) {
            String[] columnAndWidthArray = s.split("->");
            assert columnAndWidthArray.length == 2;
            byte[] decode = Base64Coder.decode(columnAndWidthArray[0].toCharArray());
            // The name bytes are turned back into text with the platform default charset, the same
            // one key.getBytes() uses in setColumnWidths.
            map.put(new String(decode), Integer.parseInt(columnAndWidthArray[1]));
        }
        return map;
    }

    @Override
    public void setColumnWidths(Map<String, Integer> columnWidths) {
        List<String> strings = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : columnWidths.entrySet()) {
            String key = entry.getKey();
            strings.add(new String(Base64Coder.encode(key.getBytes())) + "->" + entry.getValue());
        }
        storePreference("ColumnWidths", StringUtilities.join(",", strings));
    }

    /**
     * Returns null when the key is found in neither place.
     */
    private String readPreference(String key) {

        // a value still held in the user preferences is moved into the document settings
        String fullKey = documentKey + "." + key;
        Preferences userPreferences = userPreferences();
        String value = userPreferences.get(fullKey, null);
        if(value != null) {
            userPreferences.remove(fullKey);
            storePreference(key, value);
        } else {
            Element child = preferencesElement.getChild(key);
            if(child != null) {
                value = child.getText();
            }
        }
        return value;
    }


    // replaces the stored value for the key and saves a copy of the whole element
    private synchronized void storePreference(String  key, String value) {
        // Removing every child with this key first leaves at most one value per key; the method is
        // synchronized so two stores cannot interleave these steps on the shared element.
        preferencesElement.removeChildren(key);
        Element child;
        child = new Element(key);
        child.setContent(new CDATA(value));
        preferencesElement.addContent(child);
        // Saving a clone means later changes to the live element do not reach the copy handed to
        // the flusher.
        Element clone = (Element) preferencesElement.clone();
        settings.save(clone, "");
    }
}
