/*
 * Holds a preferences tree entirely in memory: each node keeps its keys in one map and its child
 * nodes in another, and flush, flushSpi and syncSpi do nothing, so values last only as long as the
 * objects do.
 */
package com.nordedex.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

public class MemoryPreferences extends AbstractPreferences {
    public MemoryPreferences(AbstractPreferences parent, String name) {
        super(parent, name);
    }

    private final Map<String, MemoryPreferences> children = new HashMap<String, MemoryPreferences>();
    private final Map<String, String> values = new HashMap<String, String>();

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        // Names come from the children map, so only nodes made through childSpi are listed.
        return children.keySet().toArray(new String[0]);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        // Creates a child only on the first request, so repeated requests for one name return the
        // same node.
        if(!children.containsKey(name)) {
            children.put(name, new MemoryPreferences(this, name));
        }
        return children.get(name);
    }


    @Override
    protected void flushSpi() throws BackingStoreException {
    }
    
    @Override
    public void flush() throws BackingStoreException {
    }

    @Override
    protected String getSpi(String key) {
        return values.get(key);
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    protected void putSpi(String key, String value) {
        values.put(key, value);
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        // Unlinks the node from a MemoryPreferences parent so that parent's childrenNamesSpi no
        // longer lists it.
        values.clear();
        if(parent() != null && parent() instanceof MemoryPreferences) {
            ((MemoryPreferences)parent()).children.remove(name());
        }

    }

    @Override
    protected void removeSpi(String key) {
        values.remove(key);
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
    }
}
