/*
 * Account-level commands, each keyed by the database's unique id; editAccount returns an id that
 * DatabaseAccount keeps for later removal.
 */
package com.nordedex.plugins.serverDatabase;

public interface DatabaseAccountOperations {
    public void connect(String databaseUniqueId);
    public String editAccount(String databaseUniqueId);
    public void disconnect(String databaseUniqueId);
    public void setTimeout(String databaseUniqueId, long milliseconds);
    public void removeDatabase(String databaseUniqueId);
}
