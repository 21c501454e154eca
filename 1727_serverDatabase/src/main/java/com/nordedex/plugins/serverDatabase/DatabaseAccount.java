/*
 * Bundles what one server database account needs around a single ConnectionPool built from the
 * account's credentials, vendor, connection string and JDBC driver; the FolderMonitor,
 * SearchIndexer and DocumentCountCache all share that pool. The service is not known at
 * construction, so setService must be called afterwards to reach the folder monitor and count
 * cache too. Reconnecting, removal and the menu actions all go through the SettingsStore, keyed by
 * the database's unique ID.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds {@link com.nordedex.plugins.serverDatabase.SearchIndexer},
 * {@link com.nordedex.plugins.serverDatabase.FolderMonitor} and other components used by a database connection.
 */
final  class DatabaseAccount {
    /**
     * Shared by removeAccount, scheduleReconnect and every action built in createActions; each
     * keys it by databaseId, except Remove Database, which uses whatever key its holder contains.
     */
    private SettingsStore reconnectManager;

    private ServerDatabaseService service;
    private final String databaseId;
    private final ConnectionPool connectionPool;
    private final DatabaseUser credentials;
    private final FolderMonitor folderMonitor;
    private final SearchIndexer queryFactory;
    private final DatabaseVendor vendor;
    private final DocumentCountCache statusMonitor;

    /**
     * Starts as Disconnected and changes only through setStatus; nothing here ties it to the
     * folder monitor's own connected flag.
     */
    private ConnectionStatus status = ConnectionStatus.Disconnected;

    DatabaseAccount(ServerDatabaseConnectionOptions connectionOptions, Driver driver, SettingsStore reconnectManager) {
        this.databaseId = connectionOptions.getDatabaseUniqueId();
        this.credentials = new DatabaseUser(connectionOptions.getUserName(), connectionOptions.getPassword());
        this.vendor = connectionOptions.getVendor();
        this.connectionPool = new ConnectionPool(credentials, vendor, connectionOptions.getConnectionString(), driver);
        this.folderMonitor = new FolderMonitor(connectionPool, connectionOptions.getDatabaseUniqueId(), credentials, reconnectManager);
        this.queryFactory = new SearchIndexer(connectionPool);
        this.reconnectManager = reconnectManager;
        statusMonitor = new DocumentCountCache(connectionPool);
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * Should run before the folder monitor starts, because FolderMonitor.connect reads the
     * service's folder name and unique ID when no connection can be obtained; until then
     * getService returns null.
     */
    public void setService(ServerDatabaseService service) {
        this.service = service;
        this.folderMonitor.setDatabaseService(service);
        this.statusMonitor.setService(service);
    }

    public FolderMonitor getFolderMonitor() {
        return folderMonitor;
    }

    public ServerDatabaseService getService() {
        return service;
    }

    public SearchIndexer getQueryFactory() {
        return queryFactory;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    public int getUserId() {
        return credentials.getUserId();
    }

    public void removeAccount() {
        reconnectManager.delete(databaseId);
    }

    /**
     * Stores 60000 under this database's ID, the same call and value FolderMonitor makes when it
     * loses its connection.
     */
    public void scheduleReconnect() {
        reconnectManager.storeLong(databaseId, 60000);
    }

    List<GeneiousAction> createActions(boolean isConnected) {

        // One holder per createActions call, shared by that set's Edit and Remove actions: once
        // Edit has run, Remove clears the key Edit loaded instead of the database ID.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseId());
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        GeneiousAction editDbDetailsAction = new GeneiousAction("Edit Account Details...", "Edit Account Details", null, null, null, true, false, null) {
              public void actionPerformed(ActionEvent e) {
                  databaseUniqueIdHolder.set(reconnectManager.load(getDatabaseId()));
                }
            };
        actions.add(editDbDetailsAction);

        GeneiousAction clearAction = new GeneiousAction("Remove Database", "Removes this remote database from your service tree", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent e) {
                reconnectManager.clearKey(databaseUniqueIdHolder.get());
            }
        };
        actions.add(clearAction);

        GeneiousAction disconnectAction;
        // Three actions are always returned; the third calls delete for this ID when connected and
        // store for it otherwise.
        if(isConnected) {
            disconnectAction = new GeneiousAction("Disconnect", "Disconnects this database account", null, null, null, true, false, null) {
                public void actionPerformed(ActionEvent e) {
                    reconnectManager.delete(getDatabaseId());
                }
            };
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
        } else  {
            disconnectAction = new GeneiousAction("Connect", "Attempts to connect this database account", null, null, null, true, false, null) {
                public void actionPerformed(ActionEvent e) {
                    reconnectManager.store(getDatabaseId());
                }
            };
        }

        actions.add(disconnectAction);

        return actions;
    }

    DocumentCountCache getStatusMonitor() {
        return statusMonitor;
    }
}
