/*
 * Holds one shared map from host name to JabberAccount, created on the first getInstance call and
 * seeded with an account for JabberAccount.defaultHost. Every query delegates to a private
 * HashMap. Because put is not overridden, AbstractMap's put throws UnsupportedOperationException,
 * while the key, value and entry views are those of the backing map.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AccountMap extends AbstractMap<String, JabberAccount> {
    private static AccountMap instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountMap getInstance() {
        if(instance == null) {
            instance = new AccountMap();
        }
        return instance;
    }

    private final Map<String, JabberAccount> accounts = new HashMap<String, JabberAccount>();

    private AccountMap() {
        accounts.put(JabberAccount.defaultHost,
                new JabberAccount("", "", "", JabberAccount.defaultHost, "", 5222, "",
                        false, false, null));
    }

    public boolean containsKey(Object key) {
        return accounts.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return accounts.containsValue(value);
    }

    @SuppressWarnings("unchecked")
    public Set<Map.Entry<String, JabberAccount>> entrySet() {
        return accounts.entrySet();
    }

    /**
     * Identity comparison: two AccountMap objects are equal only when they are the same object,
     * not when their contents match as AbstractMap would otherwise decide.
     */
    public boolean equals(Object o) {
        return AccountMap.this == o;
    }

    public JabberAccount get(Object key) {
        return accounts.get(key);
    }

    public boolean isEmpty() {
        return accounts.isEmpty();
    }

    public Set<String> keySet() {
        return accounts.keySet();
    }

    public int size() {
        return accounts.size();
    }

    public Collection<JabberAccount> values() {
        return accounts.values();
    }
}
