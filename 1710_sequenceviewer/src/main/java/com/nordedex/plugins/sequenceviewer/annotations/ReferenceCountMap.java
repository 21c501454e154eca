/*
 * Counts per string key in insertion order and drops a key as soon as its count reaches zero, so
 * keys() lists only nonzero entries and getCount() returns 0 for absent ones. For example,
 * add("a", 2) gives 2, and then add("a", -2) gives 0 and removes "a".
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.utilities.IntCounter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReferenceCountMap
{
    private Map<String, IntCounter> counts = new LinkedHashMap<>();

    public void clear()
    {
        counts.clear();
    }

    public int increment(String key)
    {
        return add(key, 1);
    }

    public int add(String key, int quantity)
    {
        IntCounter i = counts.get(key);
        if (i == null)
        {
            i = new IntCounter(0);
            counts.put(key, i);
        }

        i.add(quantity);
        int count = i.get();
        if (count == 0) {
            counts.remove(key);
        }
        return count;
    }

    public int getCount(String key)
    {
        IntCounter counter = counts.get(key);
        return counter != null ? counter.get() : 0;
    }

    public Set<String> keys()
    {
        // A live view of the map's keys, not a copy.
        return counts.keySet();
    }
}
