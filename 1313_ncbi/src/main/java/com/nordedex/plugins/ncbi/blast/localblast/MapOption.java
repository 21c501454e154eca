/*
 * Option whose value is a string-to-string map, converted to and from text as key:value pairs
 * joined by commas; its component is a fixed label that never shows the value.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An option holding a map of strings, stored as comma-separated key:value pairs.
 */
public class MapOption extends Options.Option<Map<String, String>, JLabel>{

    /**
     * Neither separator is escaped, so keys or values containing ':' or ',' do not survive a round
     * trip.
     */
    private static final String KEY_VALUE_SEPARATOR = ":";
    private static final String ENTRY_SEPARATOR = ",";

    protected MapOption(String name, String label, Map<String, String> defaultValue) {
        super(name, label, defaultValue);
    }

    /**
     * Blank input yields an immutable empty map. Otherwise "a:1,b:2" gives {a=1, b=2}. Pieces are
     * not trimmed, so "a:1, b:2" stores key " b", and later duplicates overwrite earlier ones. A
     * piece that does not split into exactly two parts, such as "b" or "a:" (split drops the
     * trailing empty part), is printed and then skipped unless assertions are enabled.
     */
    public Map<String, String> parseMap(String value) {
        if(value.trim().length() == 0) {
            return Collections.emptyMap();
        }else {
            Map<String, String> map = new HashMap<String, String>();
            String[] entries = value.split(ENTRY_SEPARATOR);
            for (String entry : entries) {
                String[] parts = entry.split(KEY_VALUE_SEPARATOR);
                if(parts.length != 2) {
                    System.out.println("parts=" + StringUtilities.join(",", Arrays.asList(parts)));
                    assert parts.length == 2;
                }else {
                    map.put(parts[0], parts[1]);
                }
            }
            return map;
        }
    }

    /**
     * Builds the text from getValue(), in the map's iteration order.
     */
    public String formatMap(Map<String, String> map) {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String > entry : getValue().entrySet()) {
            entries.add(entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue());
        }
        return StringUtilities.join(ENTRY_SEPARATOR, entries);
    }

    /**
     * Empty, so the label keeps the text from createLabel.
     */
    protected void displayValue(JLabel component, Map<String, String> value) {
    }

    protected JLabel createLabel() {
        return new JLabel("MapOption");
    }

    @Override
    protected JComponent createComponent() {
        return createLabel();
    }

    @Override
    protected void setValueOnComponent(JComponent valueControl, Object value) {
        displayValue((JLabel) valueControl, (Map<String,String>)value);
    }

    @Override
    public String getValueAsString(Object value) {
        return formatMap((Map<String, String>)value);
    }

    @Override
    public Object getValueFromString(String value) {
        return parseMap(value);
    }
}
