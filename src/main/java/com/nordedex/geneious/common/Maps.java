/*
 * Merges any number of maps, lists or collections into one new mutable container by copying each
 * argument in turn, with p building a single-entry, unmodifiable map to pass in.
 */
package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Maps {
    public static <K,V> Map<K,V> p(K k, V v) {
        return Collections.singletonMap(k, v);
    }

    /**
     * When several maps share a key, the value from the later map wins.
     */
    public static <K,V> Map<K,V> map(Map<K,V>... ms) {
        Map<K,V> rtn = new HashMap<K,V>();
        for (Map<K,V> m : ms) {
            rtn.putAll(m);
        }
        return rtn;
    }

    /**
     * Keeps insertion order rather than sorting; a repeated key stays at its first position but
     * takes the last value.
     */
    public static <K,V> Map<K,V> sortedMap(Map<K,V>... ms) {
        Map<K,V> rtn = new LinkedHashMap<K,V>();
        for (Map<K,V> m : ms) {
            rtn.putAll(m);
        }
        return rtn;
    }

    public static <T> List<T> list(List<? extends T>... ms) {
        List<T> rtn = new ArrayList<T>();
        for (List<? extends T> l : ms) {
            rtn.addAll(l);
        }
        return rtn;
    }

    /**
     * Elements present in several collections appear once.
     */
    public static <T> Set<T> set(Collection<T> ... ms) {
        Set<T> rtn = new HashSet<T>();
        for (Collection<T> l : ms) {
            rtn.addAll(l);
        }
        return rtn;
    }
}
