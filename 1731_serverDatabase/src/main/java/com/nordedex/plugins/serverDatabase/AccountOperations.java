package com.nordedex.plugins.serverDatabase;

/**
* An interface which operates on a database connection with the given database name/host or id.
*/
public interface AccountOperations {
    /**
     * Each operation takes the database id of the connection it acts on.
     */
    void connect(String databaseId);
    /**
     * Returns the database id, which may change as a result of the edit.
     */
    String editAccount(String databaseId);
    void disconnect(String databaseId);
    void connectWithTimeout(String databaseId, long milliseconds);
    void removeAccount(String databaseId);
}
