/*
 * Keeps the table's per-document-set settings (visible columns, column order, sort column and
 * direction, column widths) as child elements of one XML element, one child per key. Every write
 * replaces that key's child and hands a clone of the whole element to the storage object. Every
 * read first checks the Java Preferences node under a key built from the document URNs. A value
 * found there is removed from the node and copied into the element, so later reads come from the
 * element. Column widths are packed into one string of Base64 name "->" width pairs joined by
 * commas.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.u;
import com.nordedex.utilities.bk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Resizing/column order/sorting is stored per set of documents.
 */
public class AnnotationTablePreferences implements u {

    private final bk storage;
    /**
     * Holds one child element per setting key; it is the element from storage.a("") when that is
     * non-null, otherwise a new empty element.
     */
    private final Element preferencesRoot;
    private final String documentsKey;

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AnnotationTableViewer.class);
    }

    public AnnotationTablePreferences(AnnotatedPluginDocument[] docs) {
        List<String> docURNs = new ArrayList<String>();
        for(AnnotatedPluginDocument doc : docs) {
            docURNs.add(doc.getURN().toString());
        }
        // Sorting makes the key independent of document order, e.g. URNs "urn:B" and "urn:a"
        // always give "[urn:a, urn:B]".
        Collections.sort(docURNs, String.CASE_INSENSITIVE_ORDER);
        this.documentsKey = docURNs.toString();

        storage = new bk("annotationTable", docs);
        Element root = storage.a("");
        // A new root exists only in memory until the first setValue passes a copy of it to
        // storage.
        if (root == null) {
            preferencesRoot = new Element("annotationTablePreferences");
        }
        else {
            preferencesRoot = root;
        }
    }           

    public String a_3(String key) {
        return getValue(key);
    }

    public void a(String key, String value) {
        setValue(key, value);
    }

    public String a_4() {
        return getValue("VisibleColumns");
    }

    public void a(String visibleColumnsString) {
        setValue("VisibleColumns", visibleColumnsString);
    }

    public String b() {
        return getValue("ColumnOrder");
    }

    public void b(String columnOrderString) {
        setValue("ColumnOrder", columnOrderString);
    }

    public String c() {
        return getValue("SortColumn");
    }

    public Boolean a_5() {
        final String sortReversedString = getValue("SortColumn.Reversed");
        // Only the text "true", in any case and with surrounding spaces ignored, gives true.
        return sortReversedString.toLowerCase().trim().equals("true");
    }

    public void a(String sortColumn, boolean descending) {
        setValue("SortColumn", sortColumn);
        setValue("SortColumn.Reversed", Boolean.toString(descending));
    }

    public Map<String, Integer> a() {
        Map<String, Integer> widthMap = new HashMap<String, Integer>();

        final String widthString = getValue("ColumnWidths");
        // With no stored widths an empty map is returned, so callers need no null check.
        if (widthString == null) {
            return widthMap;
        }

        // Base64 text never contains ',', '-' or '>', so both splits are unambiguous even for
        // column names that do.
        final String[] widthStringTokens = widthString.split(",");
        for (String currentWidthStringToken : widthStringTokens) {
            final String[] nameWidthTokens = currentWidthStringToken
                    .split("->");
            assert (nameWidthTokens.length == 2);

            byte[] nameBytes = Base64Coder.decode(nameWidthTokens[0]
            .toCharArray());
            // Names are decoded with the platform default charset, matching getBytes() in the
            // writer below.
            widthMap.put(new String(nameBytes), Integer
                    .parseInt(nameWidthTokens[1]));
        }

        return widthMap;
    }

    public void a(Map<String, Integer> widthMap) {
        List<String> widthStringList = new ArrayList<String>();
        for (Map.Entry<String, Integer> widthMapEntry : widthMap.entrySet()) {
            String columnName = widthMapEntry.getKey();
            // Encoding the name keeps commas or "->" inside column names from breaking the parse
            // in the reader above.
            final String encodedName = new String(Base64Coder.encode(columnName
                    .getBytes()));
            final Integer width = widthMapEntry.getValue();
            widthStringList.add(encodedName + "->" + width);
        }
        final String widthListString = StringUtilities.join(",",
                widthStringList);
        setValue("ColumnWidths", widthListString);
    }

    private String getValue(String key) {
        String value = null;
        // For example the key "ColumnOrder" becomes "[urn:a, urn:B].ColumnOrder" in the
        // Preferences node.
        final String resolvedKey = documentsKey + "." + key;
        Preferences preferences = getPreferences();
        String prefValue = preferences.get(resolvedKey, null);
        if (prefValue != null ) {
            // move the old preference value into the document storage
            preferences.remove(resolvedKey);
            setValue(key, prefValue);
            value = prefValue;
        }
        else {
            Element child = preferencesRoot.getChild(key);
            if(child != null ) {
                value = child.getText();
            }
        }
        return value;
    }

    /**
     * Synchronized so the remove, add and clone of the shared root cannot interleave between
     * threads; storage receives a clone, so later edits to the root do not change what was handed
     * over.
     */
    private synchronized void setValue(String key, String value) {
        // Removing every existing child with this key keeps at most one value per key.
        preferencesRoot.removeChildren(key);
        Element element = new Element(key);
        // CDATA keeps the text as written inside the XML.
        element.setContent(new CDATA(value));
        preferencesRoot.addContent(element);

        Element copy = (Element)preferencesRoot.clone();
        storage.a(copy, "");
    }

}
