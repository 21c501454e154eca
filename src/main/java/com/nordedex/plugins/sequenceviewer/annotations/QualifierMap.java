/*
 * Keeps a count per qualifier in insertion order. A count that reaches exactly zero removes its
 * key, so getCount gives 0 for absent qualifiers.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.utilities.Counter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class QualifierMap {
    private Map<String, Counter> counts = new LinkedHashMap<String, Counter>();

    public void clearCounts() {
        counts.clear();
    }

    public int increment(String qualifierWithoutValue) {
        return adjustCount(qualifierWithoutValue, 1);
    }
    public int adjustCount(String qualifierWithoutValue, int amount) {
        Counter count = counts.get(qualifierWithoutValue);
        if (count == null) {
            count = new Counter(0);
            counts.put(qualifierWithoutValue, count);
        }
        count.add(amount);
        int cur = count.get();
        // Only exactly zero removes an entry. E.g. adjusting a new key by -1 leaves it stored with
        // -1.
        if (cur == 0) {
            counts.remove(qualifierWithoutValue);
        }
        return cur;
    }

    public int getCount(String qualifier) {
        Counter counter = counts.get(qualifier);
        return counter != null ? counter.get() : 0;
    }

    /**
     * Returns the live key view, which changes as counts are adjusted.
     */
    public Set<String> getKeys(){
        return counts.keySet();
    }
}
