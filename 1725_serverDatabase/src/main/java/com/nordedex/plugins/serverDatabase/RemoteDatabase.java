/*
 * Wraps one remote database account by bundling its id, a connector, the user's permissions, a
 * folder update monitor and a document count cache, with the last two built from the same
 * connector and permissions object. One of three constructors builds it: from connection options,
 * from explicit parts, or from a Geneious Server service and client. Connect, reconnect, delete,
 * remove and edit calls pass the database id to a ConnectionCallback. The service given to
 * setService is forwarded to the monitor and the cache. createActions builds the menu for the
 * current connection state, and load refreshes permissions on the first call while later callers
 * wait for loading to finish.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.serverDatabase.webservice.client.DatabaseServiceClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RemoteDatabase {
    ConnectionCallback operations;
    ServerDatabaseService service;
    private final String databaseId;

    final UserPermissions session;
    private final DatabaseUpdateMonitor folderTree;
    private final DocumentCountCache contentManager;
    /**
     * Starts as Disconnected, and the getter and setter read and write it while holding the
     * reference's own monitor.
     */
    private final AtomicReference<ConnectionStatus> status = new AtomicReference<ConnectionStatus>(ConnectionStatus.Disconnected);
    private final ExceptionTranslator listener;
    ServerDatabaseApi connector;
    final FastSaxBuilder xmlBuilder = new Utf8SaxBuilder();
    /**
     * Only the Geneious Server constructor sets this to true, and createActions uses it to drop
     * the account actions.
     */
    private boolean serverConnected = false;

    /**
     * @return True if this database represents a connected Geneious Server rather than a normal database.
     */
    boolean isServerConnected() {
        return serverConnected;
    }

    /**
     * The error handler is created first because createConnection needs it, and the connector must
     * exist before the permissions object because that object reads the connector's config.
     */
    RemoteDatabase(ConnectionOptions options, ConnectionCallback operations) throws DatabaseServiceException {
        // The selected method text becomes the database id, and the selected method value is used
        // as the user name for the permissions.
        databaseId = options.getSelectedMethodText();
        this.listener = new ConnectionErrorHandler(this);
        connector = options.createConnection(listener);
        session = new UserPermissions(options.getSelectedMethodValue(), connector.getConfig());
        folderTree = new DatabaseUpdateMonitor(connector, options.getSelectedMethodText(), session);
        this.operations = operations;
        contentManager = new DocumentCountCache(connector, session);
    }

    /**
     * Builds from parts the caller has already made, so this constructor does no connecting itself
     * and leaves serverConnected false.
     */
    public RemoteDatabase(String databaseId, String username, ServerDatabaseApi connector,
                          ExceptionTranslator listener, ConnectionCallback operations) {
        this.databaseId = databaseId;
        this.listener = listener;
        this.connector = connector;
        session = new UserPermissions(username, connector.getConfig());
        folderTree = new DatabaseUpdateMonitor(connector, databaseId, session);
        this.operations = operations;
        contentManager = new DocumentCountCache(connector, session);
    }

    /** Creates a database wrapper around a Geneious Server connection.
     * @param service Geneious Server service
     * @param client Geneious Server client.
     */
    public RemoteDatabase(GeneiousServerService service, DatabaseServiceClient client) {
        serverConnected = true;
        // The id is the service's unique id with "_Database" appended, so a service id of "abc"
        // gives "abc_Database".
        databaseId = createDatabaseId(service);

        this.connector = client;
        listener = client.getExceptionTranslator();
        this.session = new UserPermissions(client.getUsername(), client.getConfig());
        this.folderTree = new DatabaseUpdateMonitor(client, databaseId, session);
        // For a server-backed database, every account operation except reconnect throws
        // UnsupportedOperationException, because the connection belongs to the server service.
        operations = new ConnectionCallback() {
            @Override
            public void connect(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
            @Override
            public String editAccount(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
            @Override
            public void deleteDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
            // Does nothing rather than throwing, so reconnect() on a server-backed database
            // returns without error.
            @Override
            public void reconnect(String dbId, long timeoutMillis) {
                // No-op - This database cannot be reconnected since it is tied to a Geneious Server service
            }
            @Override
            public void removeDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
        };
        contentManager = new DocumentCountCache(client, session);
    }

    /** @return An ID for the unique Geneious Server database */
    public static String createDatabaseId(GeneiousServerService service) {
        return service.getUniqueID() + "_Database";
    }

    public void setStatus(ConnectionStatus status) {
        synchronized(this.status) {
            this.status.set(status);
        }
    }

    public ConnectionStatus getStatus() {
        synchronized(this.status) {
            return this.status.get();
        }
    }

    /**
     * The monitor and the count cache each keep their own reference, so they must be given the
     * service here as well as this field.
     */
    public void setService(ServerDatabaseService service) {
        this.service = service;
        this.folderTree.setDatabase(service);
        contentManager.setService(service);
    }

    public DatabaseUpdateMonitor getFolderTree() {
        return folderTree;
    }

    public ServerDatabaseService getService() {
        return service;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * Returns the user id held by the session permissions.
     */
    public int getLoadedCount() {
        return session.getUserId();
    }

    /**
     * Returns the group id held by the session permissions.
     */
    public int getChildCount() {
        return session.getGroupId();
    }

    public void deleteDatabase() {
        operations.deleteDatabase(databaseId);
    }

    public void reconnect() {
        // Passes a reconnect timeout of 60000 ms, which is 60 seconds.
        operations.reconnect(databaseId, 60000);
    }

    public void connect() {
        operations.connect(databaseId);
    }

    public void disconnect() {
        operations.editAccount(databaseId);
    }

    public void removeDatabase() {
        operations.removeDatabase(databaseId);
    }

    List<GeneiousAction> createActions(boolean connected) {
        // Starts as this database's id and is replaced by whatever editAccount returns, so a
        // Remove chosen after an edit uses the id the edit produced.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseId());
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        final GeneiousAction editAction = new GeneiousAction("Edit Account Details...", "Edit Account Details") {
            public void actionPerformed(ActionEvent e) {
                databaseUniqueIdHolder.set(operations.editAccount(RemoteDatabase.this.getDatabaseId()));
            }
        };
        final GeneiousAction removeAction = new GeneiousAction("Remove Database",
                                                               "Removes this remote database from your service tree") {
            public void actionPerformed(ActionEvent e) {
                operations.removeDatabase(databaseUniqueIdHolder.get());
            }
        };
        // A connected server database gets only the toggle. A connected normal database gets 6
        // entries: Disconnect, divider, Edit, Remove, divider, toggle. A disconnected one gets 4
        // entries: Connect, divider, Edit, Remove.
        if(connected) {
            GeneiousAction.ToggleAction action = createShowInaccessibleToggle();
            if(serverConnected) {
                return Collections.<GeneiousAction>singletonList(action);
            }
            GeneiousAction disconnectAction = new GeneiousAction("Disconnect", "Disconnects this database account") {
                public void actionPerformed(ActionEvent e) {
                    // Disconnecting runs on a WorkerThread named after the database id rather than
                    // on the thread that fired the action.
                    new WorkerThread(this, "Disconnect " + getDatabaseId()).start();
                }
            };
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
            result.add(disconnectAction);
            result.add(new GeneiousAction.Divider());
            result.add(editAction);
            result.add(removeAction);
            result.add(new GeneiousAction.Divider());
            result.add(action);
        }
        else {
            result.add(new GeneiousAction("Connect", "Attempts to connect this database account") {
                public void actionPerformed(ActionEvent e) {
                    operations.connect(getDatabaseId());
                }
            });
            result.add(new GeneiousAction.Divider());
            result.add(editAction);
            result.add(removeAction);
        }
        return result;
    }

    private GeneiousAction.ToggleAction createShowInaccessibleToggle() {
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Show Inaccessible Folders", "Shows folders that you lack the necessary privileges to view the contents of")) {
            @Override
            public void actionToggled(ActionEvent e, boolean newState) {
                String messagePrefix = newState ? "Showing" : "Hiding";
                String message = messagePrefix + " inaccessible folders";
                ProgressFrame progressFrame = new ProgressFrame(message, message + "...");
                progressFrame.setIndeterminateProgress();
                // The folder change runs in a ToggleFoldersTask, and the progress frame shows
                // indeterminate progress until that task handles it.
                new ToggleFoldersTask(this, message, newState, progressFrame).start();
            }
        };
        // The toggle's initial state is taken from the session's current show-inaccessible
        // setting.
        action.setSelected(session.isShowInaccessibleFolders());
        return action;
    }


    DocumentCountCache getContentManager() {
        return contentManager;
    }

    /**
     * Whether the folder can be read, written or deleted is decided entirely by the session
     * permissions for that folder id.
     */
    boolean isReadable(int folderId) {
        return session.canView(folderId);
    }

    boolean isWritable(int folderId) {
        return session.canEdit(folderId);
    }

    boolean isDeletable(int folderId) {
        return session.isAdmin(folderId);
    }

    /**
     * True when the session holds at least one admin id.
     */
    boolean hasLoadedItems() {
        return !session.getAdminIds().isEmpty();
    }

    boolean showsInaccessibleFolders() {
        return session.isShowInaccessibleFolders();
    }

    private final AtomicBoolean loading = new AtomicBoolean(false);

    void load() throws DatabaseServiceException {
        // Fills in the user name only when it is empty and the connector is a DatabaseServiceImpl
        // that can report it.
        if(session.getName().isEmpty() && connector instanceof DatabaseServiceImpl) {
            session.setName(((DatabaseServiceImpl)connector).getDatabaseUserName());
        }

        // getAndSet lets only the first caller run refresh. Later callers poll once a second until
        // the session reports it is loaded. The flag is not reset here, so later calls never
        // refresh through this path.
        if(loading.getAndSet(true)) {
            while(!session.isLoaded()) {
                ThreadUtilities.sleep(1000);
            }
        } else {
            session.refresh();
        }
    }

    /**
     * Throws IllegalStateException unless a test is running, and otherwise refreshes permissions
     * directly, skipping the loading flag.
     */
    void loadForTestOnly() throws SQLException, DatabaseServiceException {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Should only be called from a test");
        }
        synchronized(loading) {
            session.refresh();
        }
    }

    private final Object lock = new Object();

    /**
     * Returns the same lock object on every call, and the method itself synchronizes on this
     * instance.
     */
    public synchronized Object getLock() {
        return lock;
    }
}
