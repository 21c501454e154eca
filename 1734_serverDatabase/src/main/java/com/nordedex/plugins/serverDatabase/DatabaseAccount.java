/*
 * Ties one database account to its store accessor, permissions, folder and page caches, and the
 * callbacks that connect, edit, forget and remove it in the surrounding service. Each constructor
 * creates a single AccountPermissions and passes it to both caches, so the permission data loaded
 * through loadSettings serves every later check. setDatabaseService hands the service to both
 * caches and must be called before the inaccessible-folders toggle can refresh child nodes.
 * createActions builds the menu actions for the current connection state. The toggle stores its
 * preference on a background thread behind a progress frame.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.serverDatabase.webservice.client.RemoteDatabaseClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents a single database account.
 * It is either a direct connection to a database or a connection to a Geneious Server.
 */
public final class DatabaseAccount {

    // From constructor
    DatabaseCallbacks callbacks;
    /**
     * Also the key passed to every callback.
     */
    private final String databaseId;
    private final AccountPermissions permissions;
    private final FolderCache folderCache;
    private final PageCache pageCache;
    /**
     * Starts as Disconnected; it is read and written under its own monitor.
     */
    private final AtomicReference<ConnectionStatus> connectionStatus = new AtomicReference<ConnectionStatus>(ConnectionStatus.Disconnected);
    private final DatabaseExceptionHandler listener;
    private ServerDatabaseService serverDatabase;
    ServerDatabaseStore accessor;
    final FastSaxBuilder xmlBuilder = new SafeSaxBuilder();
    
    /**
     * True only for accounts built from a GeneiousServerService, and createActions gives such
     * accounts no actions while connected.
     */
    private boolean connected = false;

    boolean isConnected() {
        return connected;
    }

    /**
     * Set by every constructor. It selects the read-only permissions mode and hides the
     * inaccessible-folders toggle.
     */
    private boolean geneiousServer = false;

    public boolean isGeneiousServer() {
        return geneiousServer;
    }

    DatabaseAccount(ConnectionOptions options, DatabaseCallbacks callbacks, DatabaseExceptionHandler exceptionHandler) throws DatabaseServiceException {
        this.databaseId = options.getDatabaseId();

        this.geneiousServer = options.isGeneiousServer();
        // A null handler is replaced by a NullDatabaseListener, so the accessor is always created
        // with a handler.
        this.listener = exceptionHandler != null ? exceptionHandler : new NullDatabaseListener(this);
        this.accessor = options.createAccessor(this.listener);
        // Passing geneiousServer as readOnly means server accounts never read or store the folder
        // preference.
        this.permissions = new AccountPermissions(options.getDatabaseUniqueId(), accessor, geneiousServer);
        this.folderCache = new FolderCache(accessor, options.getDatabaseId(), permissions);
        this.callbacks = callbacks;
        this.pageCache = new PageCache(accessor, permissions);
    }

    public DatabaseAccount(String databaseId, String databaseUniqueId, ServerDatabaseStore accessor, DatabaseExceptionHandler exceptionHandler, DatabaseCallbacks callbacks) {
        this.databaseId = databaseId;
        // Server mode is inferred here from the accessor type rather than taken from options.
        this.geneiousServer = accessor instanceof RemoteDatabaseClient;
        this.listener = exceptionHandler;
        this.accessor = accessor;
        if(geneiousServer) {
            // For a remote client the databaseUniqueId argument is not used; load later fills the
            // id from the client's user name.
            this.permissions = new AccountPermissions((RemoteDatabaseClient) accessor);
        }
        else {
            this.permissions = new AccountPermissions(databaseUniqueId, accessor, geneiousServer);
        }
        
        this.folderCache = new FolderCache(accessor, databaseId, permissions);
        this.callbacks = callbacks;
        this.pageCache = new PageCache(accessor, permissions);
    }

    /**
     * @param geneiousServer The service containing the database
     * @param server A connection to the server
     */
    public DatabaseAccount(GeneiousServerService geneiousServer, RemoteDatabaseClient server) {
        // Accounts built this way start out connected, and the server's own exception translator
        // serves as the handler.
        connected = true;
        this.geneiousServer = true;
        this.databaseId = createDatabaseId(geneiousServer);

        this.accessor = server;
        this.listener = server.getExceptionTranslator();
        this.permissions = new AccountPermissions(server);
        this.folderCache = new FolderCache(server, databaseId, permissions);
        // The management callbacks throw UnsupportedOperationException. scheduleUpdate does
        // nothing, so updateLastAccess still returns normally for these accounts.
        this.callbacks = new DatabaseCallbacks() {
            @Override
            public void connectDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public String editDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public void forgetDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public void scheduleUpdate(String databaseId, long earliestUpdate) {
                //nothing to do
            }

            @Override
            public void removeDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
        };
        this.pageCache = new PageCache(server, permissions);
    }

    /**
     * Example: a service whose unique id is "abc" yields "abc_Database".
     */
    public static String createDatabaseId(GeneiousServerService geneiousServer) {
        return geneiousServer.getUniqueID() + "_Database";
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        synchronized (this.connectionStatus) {
            this.connectionStatus.set(connectionStatus);
        }
    }

    public ConnectionStatus getConnectionStatus() {
        synchronized (this.connectionStatus) {
            return this.connectionStatus.get();
        }
    }

    /**
     * Forwards the service to both caches so that they use the same service as this account.
     */
    public void setDatabaseService(ServerDatabaseService serverDatabase) {
        this.serverDatabase = serverDatabase;
        this.folderCache.setDatabaseService(serverDatabase);
        this.pageCache.setDatabaseService(serverDatabase);
    }

    /**
     * Passes null to refreshService and leaves the status unchanged, so the Disconnect action sets
     * the status itself afterwards.
     */
    public void disconnect() throws DatabaseServiceException {
        accessor.refreshService(null);
    }

    public FolderCache getFolderCache() {
        return folderCache;
    }

    public ServerDatabaseService getDatabaseService() {
        return serverDatabase;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * Both getters block until permissions have loaded.
     */
    public int getUserId() {
        return this.permissions.getUserId();
    }

    public int getGroupId() {
        return this.permissions.getGroupId();
    }

    public void forgetDatabase() {
        callbacks.forgetDatabase(databaseId);
    }

    /**
     * Passes 60000 as the earliest-update value for this database id.
     */
    public void updateLastAccess() {
        callbacks.scheduleUpdate(databaseId, 60000);
    }


    public void connect() {
        callbacks.connectDatabase(databaseId);
    }

    boolean isShowingInaccessibleFolders() {
        return this.permissions.isShowInaccessibleFolders();
    }



    /**
     * Edits the details of the database connection
     */
    public void editAccount() {
        callbacks.editDatabase(databaseId);
    }

    /**
     * Remove  the database connection from the service tree
     */
    public void removeDatabase() {
        callbacks.removeDatabase(databaseId);
    }

    /**
     *
     * @param isConnected
     *  whether the database is connected
     * @return
     *   Actions corresponding to the current state of the node
     */
    List<GeneiousAction> createActions(boolean isConnected) {

        // Starts as the database id. The edit action replaces it with the id returned by
        // editDatabase, so a later remove uses the edited id.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseId());

        final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        GeneiousAction editAction = new GeneiousAction("Edit Account Details...", "Edit Account Details") {
            @Override
            public void actionPerformed(ActionEvent e) {
                databaseUniqueIdHolder.set(DatabaseAccount.this.callbacks.editDatabase(DatabaseAccount.this.getDatabaseId()));
            }
        };
        GeneiousAction removeAction = new GeneiousAction("Remove Database", "Removes this remote database from your service tree") {
            @Override
            public void actionPerformed(ActionEvent e) {
                DatabaseAccount.this.callbacks.removeDatabase(databaseUniqueIdHolder.get());
            }
        };
        // isConnected is the caller's view of the node, while connected is this account's own
        // flag; a server-built account gets an empty list here.
        if(isConnected) {
            if(connected) {
                return Collections.emptyList();
            }
            final GeneiousAction.ToggleAction showInaccessibleFoldersAction = createInaccessibleFoldersToggle();
            final GeneiousAction disconnectAction = new GeneiousAction("Disconnect", "Disconnects this database account") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        DatabaseAccount.this.disconnect();
                        // The status is set only after disconnect returns. On failure it stays as
                        // it was and an error is reported instead.
                        DatabaseAccount.this.setConnectionStatus(ConnectionStatus.Disconnected);
                    } catch (DatabaseServiceException e1) {
                        ErrorUtilities.reportError("Unable to disconnect cleanly.  It is recommended that you restart Geneious", e1);
                    }
                }
            };
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
            actions.add(disconnectAction);
            actions.add(new GeneiousAction.Divider());
            actions.add(editAction);
            actions.add(removeAction);
            actions.add(new GeneiousAction.Divider());
            // The toggle is built for every connected account but is listed only for direct
            // database accounts.
            if(!geneiousServer) {
                actions.add(showInaccessibleFoldersAction);
            }
        }
        else {
            // When disconnected, the menu offers Connect plus edit and remove, without Disconnect
            // or the toggle.
            actions.add(new GeneiousAction("Connect", "Attempts to connect this database account") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DatabaseAccount.this.callbacks.connectDatabase(DatabaseAccount.this.getDatabaseId());
                }
            });
            actions.add(new GeneiousAction.Divider());
            actions.add(editAction);
            actions.add(removeAction);
        }
        return actions;
    }

    private GeneiousAction.ToggleAction createInaccessibleFoldersToggle() {
        final GeneiousAction.ToggleAction showInaccessibleFoldersAction;
        showInaccessibleFoldersAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Show Inaccessible Folders",
                "Shows folders that you lack the necessary privileges to view the contents of")) {
            public void actionToggled(ActionEvent e, boolean isChecked) {
                DatabaseAccount.this.setShowInaccessibleFolders(isChecked);
            }
        };
        // The initial checked state comes from the permissions loaded earlier.
        showInaccessibleFoldersAction.setSelected(permissions.isShowInaccessibleFolders());
        return showInaccessibleFoldersAction;
    }

    /**
     * Sets whether the user wants to see folders in the database that they can't view the documents of.
     * @param show Whether to show folders that can't be accessed
     */
    private void setShowInaccessibleFolders(final boolean show) {
        final String taskTitle = (show ? "Showing" : "Hiding")+" inaccessible folders";
        final ProgressFrame progressFrame = new ProgressFrame(taskTitle, taskTitle+"...");
        progressFrame.setIndeterminateProgress();
        // Runs off the calling thread. setComplete follows the try block, so the progress frame
        // finishes on success and on failure alike.
        new Thread(taskTitle) {
            @Override
            public void run() {
                try {
                    permissions.setShowInaccessibleFolders(show);
                    // Refreshes the child nodes so that folder visibility follows the new setting;
                    // this relies on setDatabaseService having been called.
                    serverDatabase.refreshChildServiceNodes();
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.reportError("Unable to store your preference for showing inaccessible folders.  It will be reset when you start up", e);
                }
                progressFrame.setComplete();
            }
        }.start();
    }

    PageCache getPageCache() {
        return pageCache;
    }

    boolean canView(int groupId) {
        return permissions.canEdit(groupId);
    }

    boolean canEdit(int groupId) {
        return permissions.canView(groupId);

    }

    boolean canAdminister(int groupId) {
        return permissions.canAdminister(groupId);
    }

    boolean isAdministrator() {
        return permissions.isAdministrator();
    }

    /**
     * Flipped to true by the first loadSettings call and never reset.
     */
    private final AtomicBoolean setupRunning = new AtomicBoolean(false);

    void loadSettings() throws DatabaseServiceException {
        // For direct connections with no unique id, the database user name becomes the id used to
        // look up the account settings.
        if(permissions.getDatabaseUniqueId().isEmpty() && accessor instanceof DirectAccessor) {
            permissions.setDatabaseUniqueId(((DirectAccessor)accessor).getDatabaseUserName());
        }
        // Only the first caller runs load. Later or concurrent callers poll every second until the
        // loaded flag is set, which load does even when it fails, so they return without seeing
        // its exception.
        if(setupRunning.getAndSet(true)) {
            while(!permissions.isLoaded()) {
                ThreadUtilities.sleep(1000);
            }
        }
        else {
            permissions.load();   
        }
    }

    /**
     * Reloads permissions regardless of setupRunning; outside a test run it throws
     * IllegalStateException.
     */
    void reloadForTest() throws SQLException, DatabaseServiceException {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Should only be called from a test");
        }
        synchronized (setupRunning) {
            permissions.load();
        }
    }

    /**
     * A shared monitor handed out by getLock to callers that coordinate work on this account.
     */
    private final Object lock = new Object();

    public synchronized Object getLock() {
        return lock;
    }
}
