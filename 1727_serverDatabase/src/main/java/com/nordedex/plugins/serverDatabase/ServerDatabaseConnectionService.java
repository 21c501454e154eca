package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ResultListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

/**
 * This services manages multiple connections to server databases.  It manages the connection services
 * associated with each connection.  Those connection services allow other plugins to execute operations on
 * the documents in the database.  This service however is responsible for creating the connections.  It displays
 * an options panel with the main panel and then when the user accepts the dialog it will show a progress bar while it
 * tries to connect.  The connection is then registered as a service with Geneious.
 * <p/>
 * This service will also catalogue existing connections and make sure that Geneious brings up connections
 * to existing databases each time Geneious is started.
 */
final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    private GeneiousServiceListener listener;
    private final Preferences preferences;
    private final File dataFolder;
    private final File setupScriptsFolder;
    /**
     * This is used when the user is creating new connections so that we know whether the identifier he selected
     * for the new service is already being used
     */
    private final ResultListener<String> uniqueIdValidator = new ResultListener<String>() {
        @Override
        public boolean resultAccepted(String uniqueId) {
            // A new connection is accepted only if no child service already uses its identifier,
            // so two accounts never share an ID.
            return !hasChildService(uniqueId);
        }
    };

    private SettingsStore serviceCallbacks = new SettingsStore() {
        public void store(String uniqueId) {
            // The progress frame is handed to the thread so the connect work runs off the calling
            // thread while showing progress.
            ProgressFrame progressFrame = new ProgressFrame("Connecting to Server Database", "Connecting...", 1000, true);
            new ConnectAccountThread(this, "Connecting " + uniqueId, progressFrame, uniqueId).start();
        }

        public String load(String uniqueId) {
            return editAccount(uniqueId);
        }

        public void delete(String uniqueId) {
            disconnect(uniqueId);
        }

        public void storeLong(String uniqueId, long longValue) {
            retryConnection(uniqueId, longValue);
        }

        public void clearKey(String uniqueId) {
            try {
                removeAccount(uniqueId);
            } catch (BackingStoreException e) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Could not remove database");
            }
        }

    };

    /**
     * Attempts to recreate a database connection
     *
     * @param uniqueId
     * @see #disconnect(String)
     * @see #retryConnection(String, long)
     */
     final String reconnect(String uniqueId) {
        // The options are restored only as part of reconnecting; the account used to connect comes
        // from the disconnected service.
        ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder);
        options.restorePreferences(toPreferenceKey(uniqueId), true);
        // Throws ClassCastException unless the child with this ID is currently a
        // DisconnectedServerDatabaseService.
        DisconnectedServerDatabaseService disconnectedService = (DisconnectedServerDatabaseService) getChildService(uniqueId);
        DatabaseAccount account = disconnectedService.serverDatabase;
        // The disconnected placeholder is removed before connect, which always adds a fresh
        // connected or disconnected service.
        listener.childServiceRemoved(disconnectedService);
        return connect(disconnectedService.getFolderName(), account);
    }

    final void disconnect(String uniqueId) {
        // Only valid while the child with this ID is a connected ServerDatabaseService; otherwise
        // the cast fails.
        ServerDatabaseService serverDatabaseService = (ServerDatabaseService) getChildService(uniqueId);
        DatabaseAccount account = serverDatabaseService.context;
        // Locking the account keeps status change, flush and service swap together, so other code
        // synchronizing on the account never sees a half-disconnected state.
        synchronized(account) {
            account.setStatus(ConnectionStatus.Disconnecting);
            serverDatabaseService.flushDatabase();
            DisconnectedServerDatabaseService disconnected = new DisconnectedServerDatabaseService(account, serverDatabaseService.getFolderName(), "This account is currently disconnected.");
            listener.childServiceRemoved(serverDatabaseService);
            listener.childServiceAdded(disconnected);
        }
    }

    private void retryConnection(final String uniqueId, final long longValue) {
        // Disconnect happens on the caller's thread so the connected service is replaced before
        // retries begin.
        disconnect(uniqueId);

        new Thread("Connection retry for server database: " + uniqueId) {
            @Override
            public void run() {
                String message;
                do {
                    // Retrying stops as soon as the child is no longer disconnected, for example
                    // after it was edited, removed or reconnected elsewhere.
                    if(getChildService(uniqueId) instanceof DisconnectedServerDatabaseService) {
                        message = reconnect(uniqueId);
                        if(message != null) {
                            // Waits longValue milliseconds between failed attempts; with no
                            // success this loop never ends.
                            ThreadUtilities.sleep(longValue);
                        }
                    }else {
                        message = null;
                    }
                }while(message != null);
            }
        }.start();
    }

    /**
     * @param settings         The settings for this service
     * @param dataFolder       The directory in which to store data about databases connected as an account.
     * @param setupScriptsFolder
     */
    public ServerDatabaseConnectionService(Preferences settings, final File dataFolder, File setupScriptsFolder) {
        this.preferences = settings;
        this.dataFolder = dataFolder;
        this.setupScriptsFolder = setupScriptsFolder;
    }

    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }

    /**
     * @return An iterable list of all the unique identifiers for databases that are registered with the preferences
     *         store
     * @see #registerIdentifier(String)
     * @see #toPreferenceKey(String)
     */
    private List<String> getExistingIdentifiers() {
        // Identifiers are stored as one comma-separated string, which is why
        // saveExistingIdentifiers rejects IDs containing commas.
        synchronized(preferences) {
            String ids = preferences.get("existing_identifiers", "");
            // An empty stored value means no accounts; splitting it would give one empty
            // identifier instead.
            if(ids.equals("")) {
                return Collections.emptyList();
            } else {
                // Arrays.asList gives a fixed-size list, so callers copy it into a set before
                // changing it.
                return Arrays.asList(ids.split(Pattern.quote(",")));
            }
        }
    }

    private void saveExistingIdentifiers(Iterable<String> identifiers) {
        for (String identifier : identifiers) {
            if (identifier.contains(",")) {
                throw new IllegalArgumentException("Identifier must not contain ,, but got " + identifier);
            }
        }
        synchronized(preferences) {
            preferences.put("existing_identifiers", StringUtilities.join(",", identifiers));
        }
    }

    /**
     * Get the prefix to use for storing the details of the given server.  Currently this is the database's
     * unique identifier itself.
     *
     * @param key The unique identifier of the database.  This is the return value of {@link ServerDatabaseConnectionOptions#getDatabaseUniqueId()}.
     */
    private String toPreferenceKey(String key) {
        return key;
    }

    private String registerIdentifier(String uniqueId) {
        synchronized (preferences) {
            // LinkedHashSet keeps registration order and drops duplicates, so each ID is stored
            // once.
            Set<String> oldIds = new LinkedHashSet<String>(getExistingIdentifiers());
            if (!oldIds.contains(uniqueId)) {
                oldIds.add(uniqueId);
                saveExistingIdentifiers(oldIds);
            }
        }
        return uniqueId;
    }

    private List<ServerDatabaseConnectionOptions> loadAllOptions() {
        List<ServerDatabaseConnectionOptions> optionsList;
        synchronized (preferences) {
            // Identifiers whose stored options no longer report the same unique ID are dropped and
            // the list is rewritten.
            Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            optionsList = new LinkedList<ServerDatabaseConnectionOptions>();
            List<String> invalidIdentifiers = new LinkedList<String>();
            for (String identifier : existingIdentifiers) {
                String key = toPreferenceKey(identifier);
                if (key == null) {
                    invalidIdentifiers.add(identifier);
                    continue;
                }
                ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions(key, dataFolder);
                options.restorePreferences();
                // Keeps only entries whose saved options still report the identifier they were
                // registered under.
                if (options.getDatabaseUniqueId().equals(identifier)) {
                    optionsList.add(options);
                } else {
                    invalidIdentifiers.add(identifier);
                }
            }
            // Writes back only when something was removed, avoiding a needless preferences write.
            if (existingIdentifiers.removeAll(invalidIdentifiers)) {
                saveExistingIdentifiers(existingIdentifiers);
            }
        }
        return optionsList;
    }

    private void saveOptions(ServerDatabaseConnectionOptions options) {
        String uniqueId = options.getDatabaseUniqueId();
        synchronized (preferences) {
            // The ID is registered before its options are saved under that same key.
            options.savePreferences(registerIdentifier(uniqueId));
        }
        try {
            // A failed flush is only reported; the connection made in this session still works.
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(Program.name() + " was unable to save the details of the " +
                    "database.  This will mean that you will have to enter these details in again the next time " +
                    "you wish to use this database, however you can still use it now without any problems.",
                    "Could not save database details", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
    }

    protected void initialize(GeneiousServiceListener listener2) {
        this.listener = listener2;
        List<ServerDatabaseConnectionOptions> optionsForConnectionsToMake = loadAllOptions();
        for (ServerDatabaseConnectionOptions options : optionsForConnectionsToMake) {
            try {
                // Each saved account is connected in turn; a driver failure for one is reported
                // and the rest continue.
                connectService(options, options.getDriver());
            } catch (DriverLoadException e) {
                Dialogs.showMessageDialog("Error loading driver: " + e.getMessage(), "Error initializing database", null, Dialogs.DialogIcon.WARNING);
            }
        }
    }

    /**
     * Sets up a service on top of the given connection pool in the user interface.  The connection specified
     * by the options must already exist before this method is called.
     *
     * @param options The options used to create the connection
     * @param driver  The driver used to connect to the database.
     * @return An error message if there was a problem or null if there was no problem.
     */
    private String connectService(ServerDatabaseConnectionOptions options, Driver driver) {
        String m = null;
        //initialise the context
        DatabaseAccount dbAccount = new DatabaseAccount(options, driver, serviceCallbacks);
        // Accounts not set to connect on start still appear, but as disconnected services.
        if (options.isConnectOnInitialisation()) {
            m = connect(options.getDatabaseName(), dbAccount);
        } else {
            DisconnectedServerDatabaseService service = new DisconnectedServerDatabaseService(dbAccount, options.getDatabaseName(), "This account isn't configured to connect on startup.");
            listener.childServiceAdded(service);
        }
        return m;
    }

    /**
     * Create a GeneiousService on top of the given database account and connect the GeneiousService to the Geneious
     * GUI.  This method will also make sure that the database has been upgraded to the latest version.  If there
     * is any problem connecting the GeneiousService will still be registered, but as a disconnected service.
     *
     * @param databaseName - The name to give the connected service
     * @param dbAccount    - The database account on which the GeneiousService will be based.
     * @return A message explaining the problem that kept the service from connecting, or null if it connected.
     */
    private String connect(String databaseName, DatabaseAccount dbAccount) {
        ManagedConnection connection = null;
        String m;
        try {
            // The connection is always released in finally, even when getConnection or schema
            // checks throw.
            connection = dbAccount.getConnectionPool().getConnection();
            //verify or initialise the schema
            if (!verifySchema(databaseName, dbAccount.getVendor(), connection, setupScriptsFolder)) {
                m = "Your database " + databaseName + " is not set up correctly for use with " + Program.nameAndVersion() + ".";
            } else {
                // A null message from the version check means the database is usable and the
                // service is registered as connected.
                m = SchemaUpgrader.getVersionMessage(connection, databaseName);
            }
        } catch (SQLException e) {
            m = "An error occurred while connecting this account: " + e.getMessage();
        } finally {
            dbAccount.getConnectionPool().releaseConnection(connection);
        }
        // A service is added either way; any message makes it a disconnected service showing that
        // message.
        GeneiousService service = (m == null) ?
                (new ServerDatabaseService(dbAccount, databaseName)) : (new DisconnectedServerDatabaseService(dbAccount, databaseName, m));
        listener.childServiceAdded(service);
        return m;
    }

    /**
     * @param databaseName      The pretty name for the database.  Used in error messages.
     * @param vendor            The vendor of the database.  Determines the script for setting up the database.
     * @param connection        The connection to the database
     * @return True if the database's schema was correctly set up.  False if there was a problem setting up the database.
     * @throws SQLException If there was a problem querying the database that made a setup impossible.
     */
    private static boolean verifySchema(String databaseName, DatabaseVendor vendor, ManagedConnection connection, File setupScriptsFolder) throws SQLException {
        try {
            String version = SchemaUpgrader.getSchemaVersion(connection);
            // A null schema version is taken to mean an empty database, which is set up from the
            // vendor script.
            if(version == null) {
                Dialogs.showMessageDialog(Program.name() + " has detected that the database you are connecting to " +
                        "is empty.  " +
                        "The database will now be set up for use with " + Program.name() + ".",
                        Program.name() + " Server Database Setup", null, Dialogs.DialogIcon.QUESTION);
                return setUpDatabase(vendor, connection);    //We have created this database
            }
            SchemaUpgrader.upgradeDatabase(databaseName, version, vendor, connection);
            return true;
        } catch (UnknownSchemaVersionException e) {
            Dialogs.showMessageDialog("Unknown Schema: The following required tables are missing from your database: " + StringUtilities.humanJoin(e.namesOfMissingTables) + ". This should never happen. If it is " +
                    "acceptable to you to lose your data, you can let the administrator reset the database. Otherwise, contact " + Program.errorEmail() + " for help, specifying this error " +
                    "message and the versions of " + Program.name() + " from which you have recently upgraded.",
                    "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            return false;
        }
    }

    private static boolean setUpDatabase(DatabaseVendor vendor, ManagedConnection connection) throws SQLException {
        try {
            String filename = getSetupScriptName(vendor);
            // The script is read from the plugin's setup scripts folder, not the
            // setupScriptsFolder argument passed to verifySchema.
            File file = new File(ServerDatabasePlugin.getSetupScriptsFolder(), filename);
            SqlScriptRunner.runScript(connection, file, false);
            return true;
        } catch (IOException e) {
            // A missing script shows its own message; other read errors get a general retry
            // message.
            Dialogs.showMessageDialog((e instanceof FileNotFoundException ? e.getMessage() : "There was a problem while reading the database setup scripts.  Please try again.")
                    + "  Contact " + Program.supportEmail() + " for help resolving this issue.",
                    "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    static String getSetupScriptName(DatabaseVendor vendor) {
        String filename;
        if(vendor.equals(DatabaseVendor.MYSQL)) {
            filename = "db_mysql.sql";
        } else if (vendor.equals(DatabaseVendor.POSTGRESQL)) {
            filename = "db_postgresql.sql";
        } else if (vendor.equals(DatabaseVendor.SQL_SERVER)) {
            filename = "db_sqlServer.sql";
        } else if (vendor.equals(DatabaseVendor.ORACLE)) {
            filename = "db_oracle.sql";
        } else
            throw new RuntimeException("Unsupported vendor selected");
        return filename;
    }

    @Override
    public String getUniqueID() {
        return "ServerDatabaseConnectionService";
    }

    public String getName() {
        return "Server Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    String getSetupInstructions() {
        List<String> databaseVendorNames = new LinkedList<String>();
        for (DatabaseVendor databaseVendor : DatabaseVendor.values()) {
            databaseVendorNames.add(databaseVendor.description);
        }
        return "<ol>" +
                "<li>Install your desired database system; " + Program.name() + " supports " + StringUtilities.humanJoin(databaseVendorNames) + " database systems.</li>" +
                "<li>Create your database using the database system you installed. The charset used by the database must be UTF-8.</li>" +
                "<li>You can now use the \"Connect to a database\" button and " +
                "enter your details to start using the database.  If your database has not been set up, " +
                Program.name() + " will ask if you want to set up the database.  In order for this to succeed you must have CREATE rights on the database." +
                "<li>The database is now set up for your own use.  However if you want other users to use it to you will need to " +
                "set up a database user account for each person who should get access to your database.  " +
                "Each user must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    public String getHelp() {
        return "Server Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " + Program.name() + " to use a relational database follow these steps:" +
                getSetupInstructions() + "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Tries to connect the specified options to create a new account.  On failure it shows an error dialog.
     *
     * @param options  The options to use to create the connection
     * @param listener The progress listener to report progress to.  It will be set to indeterminate.
     * @return True if the connection succeeded.
     * @throws IllegalStateException if there is already an account registered for the same database name.
     */
    private boolean connectWithProgress(ServerDatabaseConnectionOptions options, ProgressListener listener) {
        listener.setIndeterminateProgress();
        String identifier = options.getDatabaseUniqueId();
        // Checked before connecting so a second account with the same ID is never added.
        if (hasChildService(identifier)) {
            throw new IllegalStateException("Duplicate account " + identifier);
        }
        String warning;
        try {
            warning = connectService(options, options.getDriver());
        } catch (DriverLoadException e) {
            warning = "Error loading driver: " + e.getMessage();
        }
        // Progress is completed before any error dialog so the progress frame finishes first.
        listener.setProgress(1.0);
        if (warning != null) {
            Dialogs.showMessageDialog(warning, "Error Connecting to Database", null, Dialogs.DialogIcon.WARNING);
        }
        return warning == null;
    }

    private boolean hasChildService(String name) {
        for (GeneiousService service : getChildServices()) {
            if (service.getUniqueID().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new GeneiousAction("Connect to a set up database", "Create a connection to a new relational database", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent e) {
                showNewConnectionDialog();
            }
        });
        return actions;
    }

    /**
     * Brings up a dialog so the user can edit the connection details for the specified account and attempt to connect again.
     * Note: This method will remove the old account, save the new details and attempt to connect, showing an error if necessary.
     *
     * @param idToEdit The unique identifier of the account to edit
     * @return The unique ID that the account used (which may be different to the one that identified the old account)
     */
    String editAccount(final String idToEdit) {
        ResultListener<String> ids = new ResultListener<String>() {
            @Override
            public boolean resultAccepted(String result) {
                // The account's current ID stays allowed, so editing without renaming isn't
                // rejected as a duplicate.
                return idToEdit.equals(result) || uniqueIdValidator.resultAccepted(result);
            }
        };
        final ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder, ids);
        options.restorePreferences(toPreferenceKey(idToEdit), true);
        if (Dialogs.showOptionsDialog(options, "Server Database Account", false)) {
            try {
                // The old account is removed before the new details are saved, since the unique ID
                // may change.
                removeAccount(idToEdit);
                saveOptions(options);
                final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getDatabaseName() + " with edited details", "Connecting with edited details...", 1000, true);
                new Thread("Connecting server database with new details") {
                    @Override
                    public void run() {
                        connectWithProgress(options, progressFrame);
                    }
                }.start();

            } catch (BackingStoreException e) {
                ErrorUtilities.displayExceptionMessage("Error saving account details to preferences.", e);
            }
        }
        // Returned even when the dialog is cancelled; then it is the ID restored from the old
        // account.
        return options.getDatabaseUniqueId();
    }

    /**
     * @param accountId The unique key that identifies the account
     * @return The GeneiousService for the server account specified by the user or null if it couldn't be found
     */
    private GeneiousService getChildService(String accountId) {
        GeneiousService toReturn = null;
        for (GeneiousService service : getChildServices()) {
            if (service.getUniqueID().equals(accountId)) {
                toReturn = service;
                break;
            }
        }
        return toReturn;
    }

    public void removeAccount(String uniqueId) throws BackingStoreException {
        GeneiousService service = getChildService(uniqueId);
        if (service == null) {
            // Removing an unknown ID is a caller error, not a no-op.
            throw new IllegalArgumentException("Tried to remove nonexistent child service with unique ID " + uniqueId);
        }
        synchronized (preferences) {
            Set<String> oldIds = new LinkedHashSet<String>(getExistingIdentifiers());
            oldIds.remove(uniqueId);
            saveExistingIdentifiers(oldIds);
            // Flushed while still holding the lock, so the removed ID is persisted before the
            // service disappears.
            preferences.flush();
            if (service instanceof ServerDatabaseService) {
                ((ServerDatabaseService) service).flushDatabase();
            }
            listener.childServiceRemoved(service);
        }
    }

    /**
     * Shows a dialog to the user so that he may define a new database connection.  Once the dialog is completed
     * another progress dialog is shown while the plugin attempts to connect and test the connection.
     */
    void showNewConnectionDialog() {
        final ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder, uniqueIdValidator);
        if (Dialogs.showOptionsDialog(options, "Set up a new database connection", true)) {
            final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getDatabaseName(), "Connecting...", 1000, true);
            new Thread("Create new server database") {
                @Override
                public void run() {
                    // Options are saved after the attempt whatever its result, so a failed account
                    // is still remembered.
                    connectWithProgress(options, progressFrame);
                    saveOptions(options);
                }
            }.start();
        }
    }
}
