package com.nordedex.plugins.serverDatabase;

/**
 * A simple interface that can store and retrieve string values based on a key
 */
interface SettingsStore {
    /**
     * Takes only a key, unlike storeLong.
     */
    void store(String key);

    String load(String key);

    void delete(String key);

    void storeLong(String key, long value);

    void clearKey(String key);
}
