/*
 * A SelectDictionary that also holds history drop-down entries. The map constructor builds one
 * entry per key. The merging constructor copies the given lists' dictionaries but builds no
 * entries, so its getEntries is empty.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.plugins.jmol.controlpanel.SelectDictionary;

import java.util.Map;
import java.util.Vector;

class SelectList extends SelectDictionary {
    private final Vector entries = new Vector();

    SelectList(Map<String, String> entries) {
        super(entries);
        for (String word : entries.keySet()) {
            this.entries.add(CommandLineField.createDictionaryEntry(word));
        }
    }

    SelectList(SelectList... menus) {
        super(menus);
        for (SelectList menu : menus) {
            // putAll means a key present in a later list overwrites the value from an earlier one.
            dictionary.putAll(menu.dictionary);
        }
    }

    Vector getEntries() {
        return entries;
    }
}
