package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ErrorLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a generic, thread-safe caching base class for a value loaded from the database
 *
 * @param <T> The type of value this {@link DatabaseCache} is caching
 */

public abstract class DatabaseCache<T> {

    private final Logger log = Logger.getLogger(DatabaseCache.class.getName());
    protected T value;

    /**
     * Fetches from the database during construction, so subclass fields are not yet initialised
     * when fetchValue first runs.
     */
    public DatabaseCache() {
        refresh();
    }

    /**
     * Gets this {@link DatabaseCache}'s value.
     */
    public synchronized T getValue(){
        return value;
    }

    /**
     * @return the value of this {@link DatabaseCache} freshly pulled from the database
     * @throws DatabaseServiceException Should be thrown if there's an error getting the data out of the database (e.g. not logged in, network/server issues).
     */
    protected abstract T fetchValue() throws DatabaseServiceException;

    /**
     * A failed fetch is logged and turned into null, so the cache then holds null rather than its
     * previous value.
     */
    private T fetchValueOrNull() {
        try {
            return fetchValue();
        } catch (DatabaseServiceException e) {
            log.log(Level.WARNING, "Failed to retrieve value from database for updating cache. " + e.getMessage(), e);
            ErrorLog.logError(e.getMessage());
            ErrorLog.logError(ErrorUtilities.getStackTrace(e));
            return null;
        }
    }

    /**
     * Forces this DatabaseCache to refresh its value from the database.
     *
     * @return Whether or not the cache value changed as a result of the refresh
     */
    public synchronized boolean refresh() {
        return setValue(fetchValueOrNull());
    }

    /**
     * Sets the {@link DatabaseCache}'s value
     *
     * @param newValue The new cached value to set
     * @return whether the value changed
     */
    public synchronized boolean setValue(T newValue) {
        T oldValue = this.value;
        value = newValue;
        // Equality is by equals, so replacing a value with an equal one reports no change; null to
        // null also reports none.
        return !Objects.equals(oldValue, this.value);
    }
}
