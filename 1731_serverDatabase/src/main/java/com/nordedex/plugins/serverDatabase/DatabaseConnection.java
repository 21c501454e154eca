package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;

/**
 * Groups up data for an individual database connection.
 */

public final class DatabaseConnection {


    /**
     * Status reads and writes both lock on this reference as well as using the atomic, so a set
     * and a get never interleave.
     */
    private final AtomicReference<ConnectionStatus> status = new AtomicReference<ConnectionStatus>(ConnectionStatus.Disconnected);

    private final DatabaseSettings settings;
    private final DatabaseSynchronizer synchronizer;
    private final DocumentCache documentCache;
    private final ExceptionHandler exceptionHandler;
    /**
     * Not final: only this field of the connection can be swapped after construction; every other
     * collaborator is built from the accessor given at construction.
     */
    Accessor accessor;
    private final String databaseId;

    final FastSaxBuilder xmlBuilder = new SafeSaxBuilder();

    private boolean managed = false;
    boolean isManaged() {
        return managed;
    }

    private boolean webService;
    public boolean isWebService() {
        return webService;
    }

    /**
     * @param options           Connection details for the database
     * @param accountOperations Object which operates on the host and database id (E.g. Connects, removes, shows dialogs)
     * @param exceptionHandler  A class that will be called by default with any {@link DatabaseServiceException}s thrown by the accessor.
     * @throws DatabaseServiceException Thrown if there was an error with this constructor.
     */
    DatabaseConnection(ConnectionOptions options, AccountOperations accountOperations, ExceptionHandler exceptionHandler) throws DatabaseServiceException {
        databaseId = options.getDatabaseId();
        webService = options.isWebService();
        // A null handler falls back to the default one bound to this connection, so the accessor
        // always gets a handler.
        this.exceptionHandler = (exceptionHandler != null ? exceptionHandler : new DefaultExceptionHandler(this));
        accessor = options.createAccessor(this.exceptionHandler);
        settings = new DatabaseSettings(options.getUsername(), accessor, webService);
        documentCache = new DocumentCache(accessor, options.getDatabaseId(), settings);
        this.accounts = accountOperations;
        synchronizer = new DatabaseSynchronizer(accessor, settings);
    }

    public DatabaseConnection(String databaseId, String username, Accessor accessor, ExceptionHandler exceptionHandler, AccountOperations accounts) {
        this.databaseId = databaseId;
        // Web-service mode is inferred from the accessor's type rather than passed in.
        webService = accessor instanceof WebServiceClient;
        this.exceptionHandler = exceptionHandler;
        this.accessor = accessor;
        // Web-service settings come from the client itself; direct connections build settings from
        // the username and accessor.
        if(webService) {
            settings = new DatabaseSettings((WebServiceClient)accessor);
        } else {
            settings = new DatabaseSettings(username, accessor, webService);
        }
        documentCache = new DocumentCache(accessor, databaseId, settings);
        this.accounts = accounts;
        synchronizer = new DatabaseSynchronizer(accessor, settings);
    }

    public DatabaseConnection(GeneiousServerService service, WebServiceClient accessor) {
        // Managed connections are always web-service connections, and getActions gives them no
        // menu actions while the service is attached.
        managed = true;
        webService = true;
        databaseId = databaseIdFor(service);

        this.accessor = accessor;
        exceptionHandler = accessor.getExceptionHandler();
        settings = new DatabaseSettings(accessor);
        documentCache = new DocumentCache(accessor, databaseId, settings);
        this.accounts = new AccountOperations() {
            @Override
            public void connect(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public String editAccount(final String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public void disconnect(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }

            @Override
            public void connectWithTimeout(String databaseId, long timeoutMillis) {

            }

            @Override
            public void removeAccount(String databaseId) {
                throw new UnsupportedOperationException("Operation not availabe for Geneious Server connected database");
            }
        };

        synchronizer = new DatabaseSynchronizer(accessor, settings);
    }

    public static String databaseIdFor(GeneiousServerService service) {
        // For example, a service whose unique id is "abc" gives "abc_Database".
        return service.getUniqueID() + "_Database";
    }

    /**
     * Sets the status to one of connected, disconnected, or connecting.
     *
     * @param status Status to set. Must be one of the options in {@link ConnectionStatus}
     */
    public void setStatus(ConnectionStatus status) {
        synchronized (this.status) {
            this.status.set(status);
        }
    }

    /**
     * Retrieves the current status of this connection as one of connected, disconnected, or connecting.
     *
     * @return the status of this connection. One of the options set by the {@link ConnectionStatus} enum
     */
    public ConnectionStatus getStatus() {
        synchronized (status) {
            return status.get();
        }
    }

    /**
     * Called after necessary settings are set and the Accessor is initialized.
     *
     */
    public void setService(ServerDatabaseService service) {
        // The cache and the synchronizer get the same service, so all three must be set together
        // before use.
        this.service = service;
        documentCache.setService(service);
        synchronizer.setService(service);
    }

    /**
     * must be called to release the cache resources before discarding this connection
     *
     */
    public void detachService() throws DatabaseServiceException{
        accessor.setService(null);
    }

    public DocumentCache getDocumentCache() {
        return documentCache;
    }

    private ServerDatabaseService service;

    public ServerDatabaseService getService() {
        return service;
    }

    /**
     * Gets the Database ID associated with this connection.
     *
     * @return A string that uniquely identifies this connection for save purposes (normally in the preferences). In the case of connections created by Geneious Server
     * it is the server's unique id followed by "_Database".
     */
    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * Gets the maximum number of results that should be returned by this database
     *
     * @return The search limit.
     */
    public int getSearchLimit() {
        return settings.getSearchLimit();
    }

    public String getUsername() {
        // Falls back to the saved username when settings have none or an empty one.
        String connectedUsername = settings.getUsername();
        if (connectedUsername == null || connectedUsername.isEmpty()) {
            connectedUsername = loadSavedUsername();
        }
        return connectedUsername;
    }

    private final AtomicReference<String> cachedUsername = new AtomicReference<String>();

    private String loadSavedUsername() {
        // Reads the preference at most once per connection; later changes to the stored value are
        // not seen.
        synchronized (cachedUsername) {
            if (cachedUsername.get() == null) {
                cachedUsername.set(getPreferences().get(savedUsernameKey, ""));
            }
        }
        return cachedUsername.get();
    }

    private static final String savedUsernameKey = "savedUsername";

    private static final String showUserKey = "SharedDatabase.showUser";

    private Preferences getPreferences() {
        // Each database id gets its own child preference node, so saved usernames don't collide
        // between connections.
        return Preferences.userNodeForPackage(DatabaseConnection.class).node(databaseId);
    }

    /**
     * Given a name, qualify it with the database user's name if required.
     * <p/>
     * The user's name is only prepended if allowSkips is true, the "SharedDatabase.showUser" setting is turned on
     * and the user's name is not empty.
     *
     * @param name        The name of the object to prepend the user's name to
     * @param allowSkips Denotes if the user's name may be prepended based on the preferences set
     * @return The given name with the user's name prepended, based on the logic described in the function overview
     */
    public String qualifyName(String name, boolean allowSkips) {
        String blockUserName = getUsername();
        // The user prefix is added only when skips are allowed, the shared setting is on and the
        // username is non-empty; for example "bob" and "Seq1" give "bob@Seq1".
        if (allowSkips && UserEditablePreferences.getBooleanSettingIfNotPresent(showUserKey, false)) {
            if (blockUserName != null && !blockUserName.isEmpty()) {
                name = blockUserName + "@" + name;
            }
        }
        return name;
    }

    public int getRetryCount() {
        return settings.getRetryCount();
    }

    AccountOperations accounts;

    public void disconnect() {
        accounts.disconnect(databaseId);
    }

    /**
     * Attempts to connect for one minute
     */
    public void connectTimed() {
        // Sixty seconds, given in milliseconds.
        final int millisecondsToWaitForConnect = 60 * 1000;
        accounts.connectWithTimeout(databaseId, millisecondsToWaitForConnect);
    }

    public void connect() {
        accounts.connect(databaseId);
    }

    public void editAccount() {
        accounts.editAccount(databaseId);
    }

    public void removeAccount() {
        accounts.removeAccount(databaseId);
    }

    List<GeneiousAction> getActions(boolean hasService) {
        // The remove action uses the id as last returned by editing the account.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseId());

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        final GeneiousAction editAction = new GeneiousAction("Edit Account Details...", "Edit Account Details") {
            public void actionPerformed(ActionEvent e) {
                databaseUniqueIdHolder.set(accounts.editAccount(getDatabaseId()));
            }
        };
        final GeneiousAction removeAction = new GeneiousAction("Remove Database", "Removes this remote database from your service tree") {
            public void actionPerformed(ActionEvent e) {
                accounts.removeAccount(databaseUniqueIdHolder.get());
            }
        };

        if (hasService) {
            // Managed connections offer no actions while connected.
            if (managed) {
                return Collections.emptyList();
            }

            GeneiousAction.ToggleAction showEverything = createShowInaccessibleAction();
            GeneiousAction disconnectAction = new DisconnectAction(this, "Disconnect", "Disconnects this database account");
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
            actions.add(disconnectAction);
            actions.add(new GeneiousAction.Divider());
            actions.add(editAction);
            actions.add(removeAction);
            actions.add(new GeneiousAction.Divider());
            // The inaccessible-folders toggle is offered only for direct (non-web-service)
            // databases.
            if (!webService) {
                actions.add(showEverything);
            }
        } else {
            actions.add(new GeneiousAction("Connect", "Attempts to connect this database account") {
                public void actionPerformed(ActionEvent e) {
                    accounts.connect(getDatabaseId());
                }
            });
            actions.add(new GeneiousAction.Divider());
            actions.add(editAction);
            actions.add(removeAction);
        }

        return actions;
    }

    private GeneiousAction.ToggleAction createShowInaccessibleAction() {
        GeneiousAction.ToggleAction showEverything = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Show Inaccessible Folders", "Shows folders that you lack the necessary privileges to view the contents of")) {
            @Override
            public void actionToggled(ActionEvent e, boolean isSelected) {
                setShowInaccessible(isSelected);
            }
        };
        showEverything.setSelected(settings.isShowingInaccessibleFolders());
        return showEverything;
    }

    private void setShowInaccessible(final boolean showInaccessible) {
        String title = (showInaccessible ? "Showing" : "Hiding") + " inaccessible folders";
        final ProgressFrame frame = new ProgressFrame(title, title + "...");
        frame.setIndeterminateProgress();
        // Runs off the calling thread because storing the setting and refreshing folders can
        // block.
        new Thread(title) {
            public void run() {
                try {
                    settings.setShowInaccessibleFolders(showInaccessible);
                    service.refreshFolders();
                } catch (DatabaseServiceException e) {
                    // On failure the folder refresh is skipped, but the progress frame is still
                    // completed below.
                    ErrorUtilities.a("Unable to store your preference for showing inaccessible folders.  It will be reset when you start up", e);
                }
                frame.setComplete();
            }
        }.start();
    }

    DatabaseSynchronizer getSynchronizer() {
        return synchronizer;
    }

    boolean canViewFolder(int folderSeqId) {
        return settings.canViewFolder(folderSeqId);
    }

    boolean canModifyFolder(int folderSeqId) {
        return settings.canModifyFolder(folderSeqId);
    }

    boolean canCreateIn(int folderSeqId) {
        return settings.canCreateIn(folderSeqId);
    }

    boolean isAuthenticated() {
        return settings.isAuthenticated();
    }

    boolean isShowingInaccessibleFolders() {
        return settings.isShowingInaccessibleFolders();
    }

    private final AtomicBoolean connecting = new AtomicBoolean(false);

    void connectAndLoad(@Nullable GeneiousServiceListener guiTreeModelListener) throws DatabaseServiceException {
        // Only direct connections record the username; it is saved to preferences so that
        // getUsername can fall back to it later.
        if (settings.getUsername().isEmpty() && accessor instanceof DirectAccessor) { //Don't store this info if this is Geneious Server
            settings.setUsername(((DirectAccessor)accessor).getUsername());
            try {
                Preferences preferences = getPreferences();
                preferences.put(savedUsernameKey, settings.getUsername());
                preferences.flush();
            } catch (BackingStoreException e) {
            }
            if (guiTreeModelListener != null) {
                guiTreeModelListener.nameChanged();
            }
        }
        // Only the first caller loads the settings; later callers poll every second until loading
        // finishes, and they wait forever if it never does.
        boolean allreadyConnecting = connecting.getAndSet(true);
        if (allreadyConnecting) {
            while (!settings.isLoaded()) {
                ThreadUtilities.sleep(1000);
            }
        } else {
            settings.load();
        }
    }

    void connectForTest() throws SQLException, DatabaseServiceException {
        if (!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Should only be called from a test");
        }
        // Locks on the connecting flag, so test loads don't overlap each other.
        synchronized (connecting) {
            settings.load();
        }
    }

    private final Object lock = new Object();

    public synchronized Object getLock() {
        return lock;
    }

    private final List<GeneiousServiceListener> listeners = new ArrayList<GeneiousServiceListener>();
    private final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    public void addNameChangeListener(GeneiousServiceListener listener) {
        synchronized (listenerRegistered) {
            // Registers a single global preference listener per connection, however many listeners
            // are added.
            if (!listenerRegistered.getAndSet(true)) {
                UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(new PreferenceChangeListener() {
                    public void preferenceChange(PreferenceChangeEvent evt) {
                        // Only changes to the show-user setting change displayed names.
                        if (evt.getKey().equals(showUserKey)) {
                            for (GeneiousServiceListener listener : listeners) {
                                listener.nameChanged();
                            }
                        }
                    }
                });
            }
        }
        // The list is not synchronized; adding to it while a preference event is iterating over it
        // may fail.
        listeners.add(listener);
    }
}
