/*
 * Keeps a set of readable select names and the scripts they stand for, and turns each name into a
 * history entry for the command field's popup.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.plugins.jmol.controlpanel.HumanReadableSelects;

import java.util.Map;
import java.util.Vector;

class CommandDictionary extends HumanReadableSelects {

    private final Vector entries = new Vector();

    CommandDictionary(Map<String, String> dictionary) {
        super(dictionary);
        for (String key : dictionary.keySet()) {
            entries.add(CommandLineField.createDictionaryEntry(key));
        }
    }

    /**
     * Merges the maps of several dictionaries for key and script lookups; entries stays empty
     * here, and the merged dictionary in CommandLineField is used only through hasKey, getScript
     * and hasValue.
     */
    CommandDictionary(CommandDictionary... dictionaries) {
        super(dictionaries);
        for (CommandDictionary d : dictionaries) {
            this.map.putAll(d.map);
        }
    }

    Vector getEntries() {
        return entries;
    }
}
