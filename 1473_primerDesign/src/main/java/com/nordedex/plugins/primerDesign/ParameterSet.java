/*
 * Holds a list of parameter table maps and a settings map, replacing null inputs with empty
 * defaults so the getters never return null.
 */
package com.nordedex.plugins.primerDesign;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParameterSet {
    private List<Map<String, String>> tables;
    private Map<String, String> settings;

    public ParameterSet(List<Map<String, String>> tables, Map<String, String> settings) {
        // A null table list becomes three empty maps in a fixed-size list; those maps, like the
        // default settings map, cannot be modified.
        this.tables = tables == null ? Arrays.<Map<String, String>>asList(Collections.<String, String>emptyMap(),Collections.<String, String>emptyMap(),Collections.<String, String>emptyMap()) : tables;
        this.settings = settings == null ? Collections.<String, String>emptyMap() : settings;
    }

    public List<Map<String, String>> getTables() {
        return tables;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
