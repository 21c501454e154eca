package com.nordedex.geneious.privateApi.preferences;

import java.util.prefs.Preferences;

/**
 * Stores string values in the user's Java preferences, in a tree of named groups.
 */
public class JavaPreferencesStorer {

    private final Preferences node;

    /**
     * Creates a storer for the top group of the program's preferences.
     */
    public JavaPreferencesStorer() {
        this(Preferences.userNodeForPackage(JavaPreferencesStorer.class));
    }

    private JavaPreferencesStorer(Preferences node) {
        this.node = node;
    }

    /**
     * @param name the name of a group within this one
     * @return a storer for that group, created when a value is first stored in it
     */
    public JavaPreferencesStorer getChild(String name) {
        return new JavaPreferencesStorer(node.node(name));
    }

    /**
     * @return the stored value, or null if none is stored
     */
    public String get(String key) {
        return node.get(key, null);
    }

    /**
     * Stores a value; storing null removes the value.
     */
    public void put(String key, String value) {
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
    }
}
