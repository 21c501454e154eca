/*
 * A read-only map of default Jabber account settings keyed by host. It holds one account for
 * JabberAccount.DEFAULT_HOST, built with port 5222 and otherwise empty, false or zero values. The
 * lazy singleton exposes it. Because put is not overridden, AbstractMap's put throws
 * UnsupportedOperationException, and the views come straight from the backing HashMap.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JabberAccountDefaults extends AbstractMap<String, JabberAccount> {
    private static JabberAccountDefaults instance = null;

    /**
     * Creates the single instance on first call and returns the same one after that.
     */
    public static JabberAccountDefaults getInstance() {
        if(instance == null) {
            instance = new JabberAccountDefaults();
        }
        return instance;
    }

    private final Map<String, JabberAccount> map;
    private JabberAccountDefaults() {
        map = new HashMap<String, JabberAccount>();
        map.put(JabberAccount.DEFAULT_HOST, new JabberAccount("", "", "", JabberAccount.DEFAULT_HOST, "", 5222, "", false, false, false, "", 0));
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Set entrySet() {
        return map.entrySet();
    }

    public boolean equals(Object obj) {
        // Equality is identity, so even another map with the same entries is not equal.
        return this == obj;
    }

    public JabberAccount get(Object key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Set keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public Collection values() {
        return map.values();
    }
}
