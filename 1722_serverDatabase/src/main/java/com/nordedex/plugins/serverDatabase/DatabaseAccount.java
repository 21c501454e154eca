/*
 * Holds the state of one remote database account: its id, folder permissions, folder tree,
 * document count cache and connection status, all built on a single backend accessor. Three
 * constructors set these up from connection options, from a supplied accessor, or from a Geneious
 * Server client that makes the account read-only. Connect, disconnect, edit and remove requests
 * are forwarded with the account id to a DatabaseAccountOperations object, which also backs the
 * folder menu actions built by getActions. Permissions are loaded lazily through ensureLoaded.
 * setService must be called before the inaccessible-folders toggle is used, since that toggle
 * refreshes the stored service.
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
import com.nordedex.plugins.serverDatabase.webservice.client.ServerClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DatabaseAccount {
    /**
     * Every account command is delegated to this; DisconnectThread reads it directly through the
     * account.
     */
    DatabaseAccountOperations operations;
    private ServerDatabaseService service;
    private final String databaseId;
    private final FolderPermissions settings;
    private final DatabaseTree folderTree;
    private final DocumentCountCache documentCache;
    /**
     * Starts as Disconnected; setStatus and getStatus also synchronize on this reference around
     * the atomic set and get.
     */
    private final AtomicReference<ConnectionStatus> status = new AtomicReference<ConnectionStatus>(ConnectionStatus.Disconnected);

    private final DatabaseExceptionHandler listener;
    ServerDatabaseBackend accessor;
    final FastSaxBuilder xmlBuilder = new SafeSaxBuilder();

    private boolean geneiousServer = false;
    private boolean readOnly = false;

    boolean isGeneiousServer() {
        return geneiousServer;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    DatabaseAccount(ConnectionOptions options, DatabaseAccountOperations operations, DatabaseExceptionHandler exceptionHandler) throws DatabaseServiceException {
        this.databaseId = options.getDatabaseId();

        this.readOnly = options.isReadOnly();

        // When no handler is given, a ConnectionErrorHandler for this account is used, and the
        // accessor is created with whichever handler results.
        this.listener = exceptionHandler != null ? exceptionHandler : new ConnectionErrorHandler(this);
        this.accessor = options.createAccessor(listener);
        // The accessor must exist before the permissions, tree and cache are built, since all
        // three are constructed on it.
        this.settings = new FolderPermissions(options.getSchema(), accessor, readOnly);

        this.folderTree = new DatabaseTree(accessor, options.getDatabaseId(), settings);

        this.operations = operations;

        this.documentCache = new DocumentCountCache(accessor, settings);
    }


    public DatabaseAccount(String databaseId, String schema, ServerDatabaseBackend accessor,
                           DatabaseExceptionHandler listener,
                           DatabaseAccountOperations operations)
    {
        this.databaseId = databaseId;
        // Read-only is inferred from the accessor type: a ServerClient gets permissions built from
        // the client, and any other accessor gets permissions built from the schema.
        this.readOnly = accessor instanceof ServerClient;
        this.listener = listener;

        this.accessor = accessor;
        if(readOnly) {
            this.settings = new FolderPermissions((ServerClient)accessor);
        }
        else {
            this.settings = new FolderPermissions(schema, accessor, readOnly);
        }
        this.folderTree = new DatabaseTree(accessor, databaseId, settings);

        this.operations = operations;

        this.documentCache = new DocumentCountCache(accessor, settings);
    }

    public DatabaseAccount(GeneiousServerService service, final ServerClient accessor) {
        this.geneiousServer = true;
        this.readOnly = true;
        this.databaseId = databaseIdFor(service);
        this.accessor = accessor;
        this.listener = accessor.getExceptionHandler();
        this.settings = new FolderPermissions(accessor);
        this.folderTree = new DatabaseTree(accessor, databaseId, settings);
        // Each command except setTimeout throws UnsupportedOperationException; setTimeout does
        // nothing, so setDefaultTimeout returns normally for this kind of account.
        this.operations = new DatabaseAccountOperations() {
            public void connect(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            public String editAccount(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            public void disconnect(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            public void setTimeout(String databaseId, long timeout) {
                // no op
            }

            public void removeDatabase(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
        };
        this.documentCache = new DocumentCountCache(accessor, settings);
    }

    public static String databaseIdFor(GeneiousServerService service) {
        // For a service whose unique id is abc this yields abc_Database.
        return service.getUniqueID() + "_Database";
    }


    public void setStatus(ConnectionStatus status) {
        synchronized(this.status) {
            this.status.set(status);
        }
    }

    public ConnectionStatus getStatus() {
        ConnectionStatus s;
        synchronized(status) {
            s = status.get();
        }
        return s;
    }

    /**
     * The service is passed on to the folder tree and the count cache, so all three share it.
     */
    public void setService(ServerDatabaseService service) {
        this.service = service;
        folderTree.setService(service);
        documentCache.setService(service);
    }

    /**
     * Only the accessor is told, by passing null; the service field keeps its value.
     */
    public void disconnectService() throws DatabaseServiceException {
        accessor.notifyServiceChanged(null);
    }

    public DatabaseTree getFolderTree() {
        return folderTree;
    }

    public ServerDatabaseService getService() {
        return service;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public int getFolderCount() {
        return settings.getUserId();
    }

    public int getTotalCount() {
        return settings.getFolderId();
    }

    public void disconnect() {
        operations.disconnect(databaseId);
    }

    public void setDefaultTimeout() {
        // A timeout of 60000 ms, that is one minute.
        operations.setTimeout(databaseId, 60000L);
    }

    public void connect() {
        operations.connect(databaseId);
    }

    public void editDetails() {
        operations.editAccount(databaseId);
    }

    public void remove() {
        operations.removeDatabase(databaseId);
    }

    /**
     * @param connected Whether database is connected
     * @return A list of actions for the Database folder
     */
    List<GeneiousAction> getActions(boolean connected) {

        // Editing the account may change its id; removal uses the latest one
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseId());

        List<GeneiousAction> list = new ArrayList<GeneiousAction>();
        final GeneiousAction disconnectAction;
        // The edit call passes getDatabaseId(), and whatever id editAccount returns is stored in
        // the holder that removeAction reads.
        final GeneiousAction editAction = new GeneiousAction("Edit Account Details...", "Edit Account Details") {
            public void actionPerformed(ActionEvent e) {
                databaseUniqueIdHolder.set(operations.editAccount(getDatabaseId()));
            }
        };
        final GeneiousAction removeAction = new GeneiousAction("Remove Database", "Removes this remote database from your service tree") {

            public void actionPerformed(ActionEvent e) {
                operations.removeDatabase(databaseUniqueIdHolder.get());
            }
        };
        // Connected gives Disconnect, divider, Edit, Remove, divider, and Show Inaccessible
        // Folders unless read-only; a connected Geneious Server account gets an empty list.
        // Disconnected gives Connect, divider, Edit, Remove.
        if (connected) {
            if (geneiousServer) {
                return Collections.emptyList();
            }
            final GeneiousAction.ToggleAction showInaccessibleAction;
            showInaccessibleAction = createShowInaccessibleAction();

            // The action starts a DisconnectThread instead of disconnecting on the caller's
            // thread.
            disconnectAction = new DisconnectAction(this, "Disconnect", "Disconnects this database account");
            disconnectAction.getOptions().setToolbarName("Disconnect Database");

            list.add(disconnectAction);

            list.add(new GeneiousAction.Divider());
            list.add(editAction);
            list.add(removeAction);

            list.add(new GeneiousAction.Divider());
            if (!readOnly) {
                list.add(showInaccessibleAction);
            }

        } else {
            list.add(new GeneiousAction("Connect", "Attempts to connect this database account") {
                public void actionPerformed(ActionEvent e) {
                    operations.connect(getDatabaseId());
                }
            });
            list.add(new GeneiousAction.Divider());
            list.add(editAction);
            list.add(removeAction);
        }
        return list;
    }

    private GeneiousAction.ToggleAction createShowInaccessibleAction() {
        final GeneiousAction.ToggleAction showInaccessibleAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Show Inaccessible Folders", "Shows folders that you lack the necessary privileges to view the contents of")) {
            public void actionToggled(ActionEvent e, boolean selected) {
                setShowInaccessible(selected);
            }
        };
        // The toggle starts in the state currently held by the folder permissions.
        showInaccessibleAction.setSelected(settings.isShowInAccessibleFolders());
        return showInaccessibleAction;
    }

    private void setShowInaccessible(final boolean show) {
        final String message = (show ? "Showing" : "Hiding") + " inaccessible folders";
        final ProgressFrame progressFrame = new ProgressFrame(message, message + "...");
        progressFrame.setIndeterminateProgress();
        // Storing the preference and refreshing the service run on a new thread. The progress
        // frame is completed after either outcome of the DatabaseServiceException handling.
        new Thread(message) {
            public void run() {
                try {
                    settings.setShowInAccessibleFolders(show);
                    service.refresh();
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.a("Unable to store your preference for showing inaccessible folders.  It will be reset when you start up", e);
                }
                progressFrame.setComplete();
            }
        }.start();
    }

    DocumentCountCache getDocumentCache() {
        return documentCache;
    }

    boolean canRead(int folder) {
        return settings.canRead(folder);
    }

    boolean canWrite(int folder) {
        return settings.canView(folder);
    }

    boolean canDelete(int folder) {
        return settings.isAdmin(folder);
    }

    boolean isInitialised() {
        return settings.hasAdminGroup();
    }

    boolean isShowingInaccessible() {
        return settings.isShowInAccessibleFolders();
    }


    /**
     * getAndSet lets only the first caller start the load; later callers poll isLoaded once a
     * second until it reports true.
     */
    private final AtomicBoolean loadStarted = new AtomicBoolean(false);
    void ensureLoaded() throws DatabaseServiceException {
        // The name is copied from a DirectAccessor only while the permissions name is empty.
        if(settings.getName().isEmpty() && accessor instanceof DirectAccessor) {
            settings.setName(((DirectAccessor)accessor).getName());
        }
        if(loadStarted.getAndSet(true)) {
            while(!settings.isLoaded()) {
                // Load already in progress; wait for it to finish
                ThreadUtilities.sleep(1000);
            }
        }
        else {
            settings.load();
        }
    }

    /**
     * Loads without checking or setting loadStarted, and throws IllegalStateException outside a
     * test run; loadStarted serves here only as a lock object.
     */
    void loadForTest() throws SQLException, DatabaseServiceException {
        if(!TestGeneious.isRunningTest()) {
            throw  new IllegalStateException("Should only be called from a test");
        }
        synchronized (loadStarted) {
            settings.load();
        }
    }

    /**
     * Returns one fixed object per account for callers to synchronize on; the method itself also
     * locks the account.
     */
    public synchronized Object getLock() {
        return lock;
    }

    private final Object lock = new Object();
}
