/*
 * Saves table view settings (visible columns, column order, sort column and direction, column
 * widths, plus any other named key) as CDATA child elements of one JDOM element that is handed to
 * a store built from the selected documents. Every write replaces that key's child and passes a
 * clone of the whole element to the store. Every read first looks in the per-user Preferences node
 * under a key built from the documents' sorted URNs; a value found there is removed from the node
 * and copied into the element, so old settings move over on first read.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.i;
import com.nordedex.utilities.bj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.CDATA;
import org.jdom.Element;

public class AnnotationTablePreferences implements i{
    private final bj store;
    private final Element root;
    private final String documentKey;

    private static Preferences getPreferenceNode(){
        return Preferences.userNodeForPackage(AnnotationTableViewer.class);
    }

    public AnnotationTablePreferences(AnnotatedPluginDocument[] docs){
        ArrayList<String> sorted = new ArrayList<String>();
        for(AnnotatedPluginDocument d : docs){
            sorted.add(d.getURN().toString());
        }
        // The case-insensitive sort makes the key independent of selection order; URNs "B" and "a"
        // in either order give the ArrayList text "[a, B]".
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        this.documentKey = sorted.toString();

        store = new bj("annotationTable", docs);
        Element e = store.a("");
        // With no saved element the settings start empty under a new root element.
        if(e == null)  {
            root = new Element("annotationTablePreferences");
        }
        else {
            root = e;
        }
    }


    public String a(String key){
        return getPreference(key);
    }

    public void a(String key, String value){
        setPreference(key, value);
    }


    public String a() {
        return getPreference("VisibleColumns");
    }

    public void b(String value) {
        setPreference("VisibleColumns", value);
    }


    public String c() {
        return getPreference("ColumnOrder");
    }

    public void c(String value) {
        setPreference("ColumnOrder", value);
    }


    public String e() {
        return getPreference("SortColumn");
    }

    public Boolean f() {
        // True only when the stored text lowercased and trimmed is "true", so " TRUE " gives true
        // and any other text gives false.
        return Boolean.valueOf(getPreference("SortColumn.Reversed").toLowerCase().trim().equals("true"));
    }

    public void a(String column, boolean reversed) {
        setPreference("SortColumn", column);
        setPreference("SortColumn.Reversed", Boolean.toString(reversed));
    }


    /**
     * Parses "name->width" pairs joined by commas, with each name Base64-encoded so commas or
     * arrows in column names cannot break the format; a missing setting gives an empty map.
     */
    public Map<String, Integer> g() {
        Map<String, Integer> columnWidths = new HashMap<String, Integer>();
        String columnWidthsString = getPreference("ColumnWidths");
        if(columnWidthsString == null){
            return columnWidths;
        }
        String[] pairs = columnWidthsString.split(",");
        for (String pair : pairs) {
            String[] split = pair.split("->");
            assert split.length == 2;
            byte[] colNameBytes = Base64Coder.decode(split[0].toCharArray());
            columnWidths.put(new String(colNameBytes), Integer.parseInt(split[1]));
        }
        return columnWidths;
    }

    /**
     * Builds the format g() parses; a column "Name" of width 120 becomes "TmFtZQ==->120", using
     * the platform default charset in both directions.
     */
    public void a(Map<String, Integer> columnWidths) {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : columnWidths.entrySet()) {
            String encoded = new String(Base64Coder.encode(entry.getKey().getBytes()));
            Integer width = entry.getValue();
            pairs.add(encoded + "->" + width);
        }
        setPreference("ColumnWidths", StringUtilities.join(",", pairs));
    }


    // Values found in the old per-user preference store are moved into the document-backed element.
    private String getPreference(String key){
        // Key used in the per-user node, e.g. the URN list text followed by ".ColumnOrder".
        String fullKey = documentKey + "." + key;
        Preferences prefs = getPreferenceNode();
        String oldValue = prefs.get(fullKey, null);

        if (oldValue != null){
            prefs.remove(fullKey);
            // Writing the migrated value into the element means later reads find it there and no
            // longer touch the Preferences node.
            setPreference(key, oldValue);
        } else {
            Element el = root.getChild(key);
            if(el != null){
                oldValue = el.getText();
            }
        }
        return oldValue;
    }

    /**
     * Synchronized so that concurrent writes cannot interleave their edits to the shared element.
     * removeChildren drops every child with this name, so each key has at most one child; the
     * store receives a deep clone, so later edits to root do not change what was handed over.
     */
    private synchronized void setPreference(String key, String value){
        root.removeChildren(key);
        Element el = new Element(key);
        el.setContent(new CDATA(value));
        root.addContent(el);

        Element saved = (Element)root.clone();
        store.a(saved, "");
    }

}
