/*
 * Turns a select-expression map into autocompletion data. The map constructor adds one dictionary
 * entry per key, while the merging constructor only combines the given dictionaries' values and
 * leaves its own entry list empty.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.plugins.jmol.controlpanel.SelectExpressions;

import java.util.Map;
import java.util.Vector;

/**
* Dictionary data for autocompletion part of the Jmol command line search field
*
*/
class SelectDictionary extends SelectExpressions{
    private final Vector dictionaryEntries = new Vector();

    SelectDictionary(Map<String,String> dict) {
        super(dict);
        for (String key : dict.keySet()) {
            dictionaryEntries.add(CommandLineField.createDictionaryEntry(key));
        }
    }

    SelectDictionary(SelectDictionary... dictionaries){
        super(dictionaries);
        for (SelectDictionary dictionary : dictionaries) {
            values.putAll(dictionary.values);
        }
    }

    /**
     * Returns the live vector itself, not a copy.
     */
    Vector getDictionaryEntries() {
        return dictionaryEntries;
    }
}
