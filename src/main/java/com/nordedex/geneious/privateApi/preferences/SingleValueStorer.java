package com.nordedex.geneious.privateApi.preferences;

/**
 * One stored value: a key within a {@link JavaPreferencesStorer} group.
 */
public class SingleValueStorer {

    private final String key;
    private final JavaPreferencesStorer storer;

    public SingleValueStorer(String key, JavaPreferencesStorer storer) {
        this.key = key;
        this.storer = storer;
    }

    /**
     * @return the stored value, or null if none is stored
     */
    public String get() {
        return storer.get(key);
    }

    /**
     * Stores the value; null removes it.
     */
    public void put(String value) {
        storer.put(key, value);
    }
}
