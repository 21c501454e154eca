/*
 * Keeps the set of shared-database accounts shown under this parent service. It saves their
 * identifiers as one comma-joined list in Java Preferences, and it rebuilds each account's
 * ConnectionOptions in initialize, along with any database or Geneious Server account set in the
 * application properties. Accounts marked to connect on startup are connected at once, and the
 * rest are added as DisconnectedServerDatabaseService placeholders. Later, connected
 * ServerDatabaseService children and placeholders are swapped through serviceListener, which
 * initialize must set before any child can be added or removed. The static lock guards the saved
 * identifier list, and the identifierFilter monitor keeps each duplicate check together with its
 * add.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.LogUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceClient;
import com.nordedex.utilities.GeneiousProperties;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.xml.ws.BindingProvider;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * Set only by initialize and used by every child add or remove below, so none of those paths
     * may run before initialize.
     */
    GeneiousServiceListener serviceListener;
    /**
     * Handed to every ConnectionOptions and DirectConnectionOptions built here.
     */
    private final File dataDirectory;
    /**
     * Accepts an identifier only while no current child has that unique ID. The object is also the
     * monitor held around each remove/add pair on serviceListener, so the duplicate check and the
     * add that follows cannot interleave with another swap.
     */
    final com.nordedex.utilities.Filter<String> identifierFilter = new com.nordedex.utilities.Filter<String>() {
        @Override
        public boolean accept(String identifier) {
            return !hasService(identifier);
        }
    };
    /**
     * Identifiers may not contain this separator, because getExistingIdentifiers splits the saved
     * string on it and would turn such an identifier into two entries.
     */
    public static final String IDENTIFIER_SEPARATOR = ",";

    /**
     * The identifier list and every flush use the node for this class's package, so all accounts
     * share one node.
     */
    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(getClass());
    }

    /**
     * Tries to reconnect a disconnected server database.
     * @param identifier the database identifier
     * @return an error message if the connection failed, or null if the connection succeeded
     */
    final String reconnect(String identifier) {
        GeneiousService database = findService(identifier);
        if (database == null) {
            return "Database for ID " + identifier + " does not exist.";
        }
        if (!(database instanceof DisconnectedServerDatabaseService)) {
            return "Database for ID " + identifier + " is not disconnected";
        }
        
        DisconnectedServerDatabaseService disconnectedDB = (DisconnectedServerDatabaseService)database;
        DatabaseConnection dc = disconnectedDB.connection;
        // Reuses the placeholder's own DatabaseConnection, which disconnectService stored there,
        // so the same connection details are tried again.
        String error = addService(disconnectedDB.getFolderName(), dc, true, disconnectedDB);
        return error;
    }

    /**
     * Disconnects a server database from Geneious.  If the service was not a ServerDatabaseService (ie can not be disconnected),
     * nothing will occur.  A {@link DisconnectedServerDatabaseService} will be added as a child service so the user knows that
     * a shared database exists but they must enter the connection details.
     * @param identifier the identifier for the database, as would be passed to {@link #findService(String)}
     * @param retry if true, this is due to a connection failure and will be retried automatically.
     * @return true if a connected server database service was disconnected because of this call
     * @throws IllegalStateException if the service is not a ServerDatabaseService or a DisconnectedServerDatabaseService
     */
    private boolean disconnectService(String identifier, boolean retry) {
        GeneiousService database = findService(identifier);
        if(database instanceof ServerDatabaseService) {
            ServerDatabaseService serverDatabaseService = (ServerDatabaseService) database;
            // The status test and the switch to Disconnecting happen under the connection's
            // monitor. If two calls race, only one sees a live status, and the other returns
            // false, so retryConnection starts at most one retry thread per disconnect.
            synchronized(serverDatabaseService.connection) {
                if(serverDatabaseService.connection.getStatus() == ConnectionStatus.Disconnected || serverDatabaseService.connection.getStatus() == ConnectionStatus.Disconnecting) {
                    return false;
                }
                serverDatabaseService.connection.setStatus(ConnectionStatus.Disconnecting);
            }

            // The old service is shut down before its placeholder appears, so the two never run
            // side by side.
            serverDatabaseService.shutdown();

            // Starts as the folder name, which only the retry message uses; the non-retry message
            // replaces it completely.
            String errorMessage = serverDatabaseService.getFolderName();
            if(retry) {
                errorMessage = "<b>You have been disconnected from " + errorMessage + ".</b><br><br>" +
                    "Geneious will automatically reconnect when the connection becomes available.";
            }
            else {
                errorMessage = "This account is currently disconnected.";
            }
            // The placeholder keeps the same connection object, which reconnect later reads back
            // from its connection field.
            DisconnectedServerDatabaseService repalcementService = new DisconnectedServerDatabaseService(serverDatabaseService.connection, serverDatabaseService.getFolderName(), errorMessage);
            // Holding the identifierFilter monitor keeps addService from adding a service with
            // this ID between the remove and the add.
            synchronized(identifierFilter) {
                serviceListener.childServiceRemoved(serverDatabaseService);
                serviceListener.childServiceAdded(repalcementService);
            }

            return true;
        }
        else if(database instanceof DisconnectedServerDatabaseService || database == null) {
            // Ignore, nothing to do
            return false;
        }
        // Reached only when the child is some other kind of service; a missing child is treated
        // like a placeholder and ignored.
        throw new IllegalStateException("Service should have been a ServerDatabaseService or a DisconnectedServerDatabaseService");
    }

    /**
     * Reports a failed connection, or asks for new login details when they are missing or were rejected.
     */
    private void promptForCredentials(String errorMessage, final ConnectionOptions connectionOptions) {
        ConnectionMethodOptions options = connectionOptions.getMethodOptions();
        final Options.StringOption userNameOption = options.userNameOption;
        final PasswordOption passwordOption = options.passwordOption;
        // Assumes the option named connectOnStartup is a BooleanOption; the cast fails otherwise.
        final Options.BooleanOption connectOnStartupOption = (Options.BooleanOption) connectionOptions.getOption("connectOnStartup");
        String userName = userNameOption.getValue();
        String password = passwordOption.getPassword();
        boolean showPrompt = userName == null || password == null || userName.isEmpty() || password.isEmpty()
                || errorMessage.toLowerCase().contains("authentication failed") || errorMessage.toLowerCase().contains("access denied")
                || errorMessage.toLowerCase().contains("login failed") || errorMessage.toLowerCase().contains("logon denied");
        if(!showPrompt) {
            Dialogs.showMessageDialog("Could not connect account: " + errorMessage, "Could not connect", null, Dialogs.DialogIcon.WARNING);
            return;
        }
        String title = null;
        final BasicConnectionOptions basicConnectionOptions;
        // A direct connection that uses integrated security has no username or password to ask
        // for, so it falls through to the plain warning.
        if(options instanceof DirectConnectionOptions) {
            DirectConnectionOptions directOptions = (DirectConnectionOptions)options;
            if(directOptions.usesIntegratedSecurity()) {
                basicConnectionOptions = null;
            } else {
                // The disabled field shows the database name for direct connections; the server
                // branch below shows the server location instead.
                basicConnectionOptions = new BasicConnectionOptions(userName, password, true, "Database Name:", directOptions.resolveDatabaseName());
                title = "Connect to Shared Database";
            }

        } else if(options instanceof ServerConnectionOptions) {
            ServerConnectionOptions serverOptions = (ServerConnectionOptions)options;
            title = "Connect to Geneious Server Database";
            basicConnectionOptions = new BasicConnectionOptions(userName, password, true, "Database Location:", serverOptions.getServerLocation());
        } else {
            basicConnectionOptions = null;
        }
        final String finalTitle = title;
        if(basicConnectionOptions != null) {
            // The dialog runs later on the event thread. Only on OK are the entered values copied
            // into the account's own options before reconnecting.
            ThreadUtilities.invokeLater(() -> {
                boolean ok = Dialogs.showOptionsDialog(basicConnectionOptions, finalTitle, false);
                if(!ok) {
                    return;
                }

                userNameOption.setValue(basicConnectionOptions.getUserName());
                passwordOption.setPassword(basicConnectionOptions.getPassword());
                connectOnStartupOption.setValue(basicConnectionOptions.isConnectOnStartup());
                boolean usernameEmpty = basicConnectionOptions.getUserName() == null || basicConnectionOptions.getUserName().isEmpty();
                String warningMsg = String.format("<html><center>Could not connect to the Shared Database " +
                        "with the user <i>%s</i> and the password provided. Right click the Shared Database " +
                        "and use Edit Account Details to correct the information.</center><br />" +
                        "<center><font color='gray'><i>Please contact your organisation's database " +
                        "administrator if you need help with this database connection.</i>" +
                        "</font></center></html>", usernameEmpty ? "[empty]" : basicConnectionOptions.getUserName());

                // reconnectWithDetails replaces the current child with these options. Because
                // prompt is true it always tries to connect, and if that attempt fails the handler
                // shows the warning naming the user, or "[empty]" when no username was entered.
                reconnectWithDetails(connectionOptions.getIdentifier(), connectionOptions, true, (Runnable)() -> Dialogs.showMessageDialog(warningMsg, "Could not connect to Shared Database", null, Dialogs.DialogIcon.WARNING));
            });
        } else {

            Dialogs.showMessageDialog("Could not connect account: " + errorMessage, "Could not connect", null, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Starts a retry thread only when this call itself moved a live service to a placeholder. The
     * thread retries while the child with this ID is still a placeholder and sleeps waitTime
     * milliseconds after each failed try. For example, with waitTime 5000 it tries about every 5 s
     * plus connect time. It stops on success, or once the child is removed or replaced by
     * something else.
     */
    private void retryConnection(final String identifier, final long waitTime) {
        boolean disconnectSucceeded = disconnectService(identifier, true);
        if(disconnectSucceeded) {
            new Thread("Connection retry for shared database: " + identifier) {
                @Override
                public void run() {
                    String message;
                    do {
                        GeneiousService service = findService(identifier);
                        if(service instanceof DisconnectedServerDatabaseService) {
                            message = reconnect(identifier);
                            if(message != null) {
                                ThreadUtilities.sleep(waitTime);
                            }
                        } else {
                            break;
                        }
                    } while(message != null);
                }
            }.start();
        }
    }

    /**
     * Stores only the data directory; no child services exist until initialize runs.
     */
    public ServerDatabaseConnectionService(File dataDirForUser) {
        this.dataDirectory = dataDirForUser;
    }
    
    /**
     * Builds a new panel on every call, each bound to this service.
     */
    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }
    
    /**
     * Static, so every instance serialises reads and writes of the identifier list on the same
     * lock. Methods that already hold it can call the others because Java monitors are reentrant.
     */
    private static final Object lock = new Object();

    /**
     * Gets the existing identifiers by loading them from preferences.
     * @return The saved identifiers.
     */
    private List<String> getExistingIdentifiers() {
        synchronized(lock) {
            String existingString = getPreferences().get("existing_identifiers", "");
            if(existingString.equals("")) {
                return Collections.emptyList();
            }
            return Arrays.asList(existingString.split(Pattern.quote(IDENTIFIER_SEPARATOR)));
        }
    }

    /**
     * REPLACES the existing identifiers saved in the preferences with the given identifiers.
     * @param identifiers The identifiers to save.
     */
    private void saveExistingIdentifiers(Iterable<String> identifiers) {
        for(String identifier : identifiers) {
            if(identifier.contains(IDENTIFIER_SEPARATOR)) {
                throw new IllegalArgumentException("Identifier must not contain " + IDENTIFIER_SEPARATOR + ", but got " + identifier);
            }
        }
        synchronized(lock) {
            getPreferences().put("existing_identifiers", StringUtilities.join(IDENTIFIER_SEPARATOR, identifiers));
        }
    }

    /**
     * Appends the identifier only when it is absent. The LinkedHashSet keeps the saved order, and
     * the identifier is returned unchanged.
     */
    private String registerIdentifier(String newIdentifier) {
        synchronized(lock) {
	        Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
	        if(!existingIdentifiers.contains(newIdentifier)) {
	            existingIdentifiers.add(newIdentifier);
	            saveExistingIdentifiers(existingIdentifiers);
	        }
        }
        return newIdentifier;
    }

    /**
     * Loads the stored ConnectionOptions from the preferences.
     *
     * @return The previously saved options.  May be empty but never null.
     */
    private List<ConnectionOptions> loadConnectionOptions() {
        List<ConnectionOptions> options;
        synchronized(lock) {
            Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            options = new LinkedList<ConnectionOptions>();
            List<String> toRemove = new LinkedList<String>();
            for(String identifier : existingIdentifiers) {
                ConnectionOptions restored = restoreConnectionOptions(identifier, (com.nordedex.utilities.Filter<String>)null);
                if(restored.getIdentifier().equals(identifier)) {
                    options.add(restored);
                }
                else {
                    toRemove.add(identifier);
                }
            }
            // removeAll returns true only when something was actually removed, so the preference
            // is rewritten only then.
            boolean identifiersChanged = existingIdentifiers.removeAll(toRemove);
            if(identifiersChanged) {
                // remove all bad identifiers
                saveExistingIdentifiers(existingIdentifiers);
            }
        }

        return options;
    }

    /**
     * Saves the given options to preferences
     * @param options The options to save.
     */
    private void saveConnectionOptions(ConnectionOptions options) {
        String identifier = options.getIdentifier();

        synchronized(lock) {
            identifier = registerIdentifier(identifier);
            options.savePreferences(identifier);
        }

        try {
            getPreferences().flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(ApplicationInfo.getApplicationName() + " was unable to save the details of the database.  " +
                    "This will mean that you will have to enter these details in again the next time you wish to " +
                    "use this database, however you can still use it now without any problems.", "Could not save database details", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Any of the six properties may be absent; DatabaseConfig decides whether the set is complete.
     */
    private DatabaseConfig getDatabaseConfig() {
        String host = GeneiousProperties.getProperty("database-host");
        String dbName = GeneiousProperties.getProperty("database-dbname");
        String dbType = GeneiousProperties.getProperty("database-type");
        String username = GeneiousProperties.getProperty("database-user");
        String driverLocation = GeneiousProperties.getProperty("database-driver");
        String windowsAuthentication = GeneiousProperties.getProperty("database-windows-auth");
        return new DatabaseConfig(host, dbName, dbType, username, driverLocation, windowsAuthentication);
    }

    /**
     * Restores preferences under the fixed admin key. The options are returned only when the
     * restored identifier equals that key; any other result gives null, and the caller then builds
     * fresh options from the config.
     */
    private ConnectionOptions getAdminDatabaseOptions() {
        DirectConnectionOptions methodOptions = new DirectConnectionOptions("", dataDirectory);
        ConnectionOptions connectionOptions = new ConnectionOptions(null, methodOptions);
        connectionOptions.restorePreferences("adminDatabaseConfiguration@ANY_CONNECTION", true);
        return "adminDatabaseConfiguration@ANY_CONNECTION".equals(connectionOptions.getIdentifier()) ? connectionOptions : null;
    }

    /**
     * The driver wanted is the config's location if it has one, else the option's current
     * location. Vendor and driver are reset when the current vendor name differs from the config
     * type (ignoring case) or the driver locations differ, with null counting as a difference. For
     * example, vendor MYSQL, type "mysql" and equal locations leave everything as is.
     */
    private void applyDatabaseConfig(ConnectionOptions options, DatabaseConfig config) throws DriverLoadException {
	    DirectConnectionOptions directConnectionOptions = (DirectConnectionOptions) options.getMethodOptions();
        String desiredDriverLocation = config.hasDriverLocation() ? config.getDriverLocation() : (String) directConnectionOptions.driverLocationOption.getValue();
        boolean needToSetDriver = !directConnectionOptions.getVendor().name().equalsIgnoreCase(config.getDatabaseType()) ||
                !Objects.equals(directConnectionOptions.driverLocationOption.getValue(), config.getDriverLocation());
        if (needToSetDriver) {
            // Enum.valueOf needs the type written exactly as a DatabaseVendor constant name;
            // case-insensitive equality above does not carry over to this lookup.
            DatabaseVendor vendor = DatabaseVendor.valueOf(config.getDatabaseType());
            directConnectionOptions.applyVendorAndDriver(vendor, desiredDriverLocation);
        }
    }

    /**
     * With a complete config, the saved admin copy is updated in place, or fresh options are built
     * when no copy exists. A DriverLoadException is logged and returns null, so initialize skips
     * this account. An incomplete config also returns null, logging only when DatabaseConfig
     * reports missing properties.
     */
    private ConnectionOptions getDatabaseConnectionOptions() {
        DatabaseConfig dbConfig = getDatabaseConfig();
        if(dbConfig.isComplete()) {
            ConnectionOptions options;
            try {
                options = getAdminDatabaseOptions();
                if(options == null) {
                    options = ConnectionOptions.fromDatabaseConfig(dbConfig, dataDirectory);
                } else {
                    DirectConnectionOptions methodOptions = (DirectConnectionOptions)options.getMethodOptions();
                    methodOptions.setHost(dbConfig.getHost());
                    methodOptions.setDatabaseNameFromUrl(dbConfig.getDatabaseName());
                    // A configured username is marked admin-provided; without one only the flag is
                    // cleared, and the saved username stays.
                    if (dbConfig.hasUsername()) {
                        methodOptions.setUsername(dbConfig.getUsername(), true);
                    }
                    else {
                        methodOptions.setUserAdminProvided(false);
                    }
                    DatabaseVendor vendor = DatabaseVendor.valueOf(dbConfig.getDatabaseType());
                    methodOptions.setVendor(vendor);
                    // The Windows-authentication setting is applied only for SQL Server.
                    if (vendor == DatabaseVendor.SQL_SERVER) {
                        methodOptions.setWindowsAuthentication(dbConfig.isWindowsAuthentication());
                    }

                    // A configured driver location triggers the vendor/driver update only when it
                    // differs from the saved one, and then it is marked admin-provided.
                    if (dbConfig.hasDriverLocation()) {
                        if (!Objects.equals(dbConfig.getDriverLocation(), (String) methodOptions.driverLocationOption.getValue())) {
                            applyDatabaseConfig(options, dbConfig);
                            methodOptions.setDriverLocationAdminProvided(true);
                        }
                    } else {
                        // Without a configured location, the vendor and driver are still brought
                        // in line with a non-empty database type, and the admin flag on the driver
                        // is cleared.
                        if(dbConfig.getDatabaseType() != null && !dbConfig.getDatabaseType().isEmpty()) {
                            applyDatabaseConfig(options, dbConfig);
                        }
                        methodOptions.setDriverLocationAdminProvided(false);
                    }
                }

            } catch (DriverLoadException driverLoadException) {
                // Chooses the log wording by whether the properties gave any driver location.
                String driverLocation = dbConfig.getDriverLocation() == null || dbConfig.getDriverLocation().isEmpty() ? "there is no driver location (uncomment and provide a value for 'database-driver' in geneious property)" : "the driver location is '" + dbConfig.getDriverLocation() + "'";
                LogUtilities.log("The driver could not be loaded with the current configuration in the geneious.properties file." +
                        " The database type is '" + dbConfig.getDatabaseType() + "' and " + driverLocation);
                return null;
            }
            return options;
        }
        else {
            if(dbConfig.hasMissingProperties()) {
                LogUtilities.log("Missing properties to configure database: dbHost='" + dbConfig.getHost() + "'; dbName='" + dbConfig.getDatabaseName() + "'; dbType=" + dbConfig.getDatabaseType());
            }
            return null;
        }
    }

    /**
     * Reads the four server properties; any may be absent, and ServerConfig decides completeness.
     */
    private ServerConfig getServerConfig() {
        String host = GeneiousProperties.getProperty("gserver-host");
        String ssl = GeneiousProperties.getProperty("gserver-ssl");
        String context = GeneiousProperties.getProperty("gserver-context");
        String port = GeneiousProperties.getProperty("gserver-port");
        return new ServerConfig(host, ssl, context, port);
    }

    /**
     * Same pattern as getAdminDatabaseOptions: the options are kept only when the restored
     * identifier equals the fixed server admin key.
     */
    private ConnectionOptions getAdminServerOptions() {
        ServerConnectionOptions methodOptions = new ServerConnectionOptions("");

        ConnectionOptions connectionOptions = new ConnectionOptions("", methodOptions, dataDirectory);
        connectionOptions.restorePreferences("adminGSConfiguration@ANY_CONNECTION", true);
        return "adminGSConfiguration@ANY_CONNECTION".equals(connectionOptions.getIdentifier()) ? connectionOptions : null;
    }

    /**
     * When an admin supplied the context, it is copied into the context field as both its disabled
     * and its actual value, so the edit dialog shows and keeps the admin context. Other options
     * are left as they are.
     */
    private void applyAdminContext(ConnectionOptions options) {
        ConnectionMethodOptions connectionMethodOptions = options.getMethodOptions();
        if(connectionMethodOptions instanceof ServerConnectionOptions) {
            ServerConnectionOptions sco = (ServerConnectionOptions)connectionMethodOptions;
            if((Boolean)((Options.BooleanOption)sco.getOption("contextAdminProvided")).getValue()) {
                Options.Option contextName = sco.getOption("contextName");
                Options.Option fromAdmin = sco.getOption("contextFromAdmin");
                contextName.setDisabledValue(fromAdmin.getValue());
                contextName.setValue(fromAdmin.getValue());
            }
        }

    }

    /**
     * Returns null unless the server config is complete. On an existing admin copy, each optional
     * setting (SSL, context, port) is either set and marked admin-provided, or only has its flag
     * cleared, leaving the saved value. The host is always marked admin-provided.
     */
    private ConnectionOptions getServerConnectionOptions() {
        ServerConfig gsConfig = getServerConfig();
        ConnectionOptions options = null;
        if(gsConfig.isComplete()) {
            options = getAdminServerOptions();
            if(options == null) {
                options = ConnectionOptions.fromServerConfig(gsConfig, dataDirectory);
            } else {
                ServerConnectionOptions methodOptions = (ServerConnectionOptions)options.getMethodOptions();
                methodOptions.setHost(gsConfig.getHost());
                if (gsConfig.hasSsl()) {
                    methodOptions.setSsl(gsConfig.getSsl(), true);
                }
                else {
                    methodOptions.setSslAdminProvided(false);
                }
                if (gsConfig.hasContext()) {
                    methodOptions.setContext(gsConfig.getContext(), true);
                }
                else {
                    methodOptions.setContextAdminProvided(false);
                }
                if (gsConfig.hasPort()) {
                    methodOptions.setPort(gsConfig.getPort(), true);
                }
                else {
                    methodOptions.setPortAdminProvided(false);
                }
                methodOptions.setHostAdminProvided(true);
            }
        }

        return options;
    }

    /**
     * This connects the ServerDatabaseService to the database specified in the users preferences.
     */
    protected void initialize(GeneiousServiceListener callback) {
        this.serviceListener = callback;
        List<ConnectionOptions> connectionOptions = loadConnectionOptions();
        List<String> toRemove = new ArrayList<String>();
        List<ConnectionOptions> connectLater = new ArrayList<ConnectionOptions>();

        //a database configured via geneious.properties replaces any saved copy of it
        ConnectionOptions dbOptions = getDatabaseConnectionOptions();
        if(dbOptions != null) {
            saveConnectionOptions(dbOptions);

            // Removing the first equal entry and then appending these options makes the freshly
            // configured copy the one that gets connected, not a stale saved one.
            connectionOptions.remove(dbOptions);
            connectionOptions.add(dbOptions);
        }

        //a server database configured via geneious.properties replaces any saved copy of it
        ConnectionOptions gsOptions = getServerConnectionOptions();
        if (gsOptions != null) {
            saveConnectionOptions(gsOptions);

            connectionOptions.remove(gsOptions);
            connectionOptions.add(gsOptions);
        }
        // Accounts not marked to connect on startup are added at once as placeholders. One that
        // throws is reported and queued for removal from the saved list.
        if(!connectionOptions.isEmpty()) {
            for (ConnectionOptions options : connectionOptions) {
                if (options.isConnectOnStartup()) {
                    connectLater.add(options);
                    continue;
                }
                try {
                    connect(options, false);
                } catch(DatabaseServiceException e) {
                    ErrorUtilities.showError("Could not set up Shared Database for " + options.getDisplayName() + ".  This will be removed.\n\nReason: " + e.getMessage(), e);
                    toRemove.add(options.getIdentifier());
                }
            }
            // The progress window is created on a separate thread, once the main frame is visible
            // (polled every 500 ms; no wait if there is no frame). It gets one subtask per startup
            // account and is advanced by the number already started. For example, with 3 to
            // connect and 1 already started, it begins one subtask, and the loop's next
            // beginSubtask moves to the second.
            final int numberToConnect = connectLater.size();
            final AtomicReference<CompositeProgressListener> progressListenerReference = new AtomicReference<CompositeProgressListener>();
            final AtomicInteger connected = new AtomicInteger(0);

            new Thread() {
                @Override
                public void run() {
                    if(numberToConnect > 0) {
                        AbstractFrame frame = GuiUtilities.getMainFrame();
                        while(frame != null && !frame.isVisible()) {
                            ThreadUtilities.sleep(500L);
                        }
                        synchronized(connected) {
                            if(connected.get() < numberToConnect) {
                                ProgressFrame progressFrame = new ProgressFrame("Connecting to Shared Databases", "");
                                CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, numberToConnect);
                                for(int i = 0; i < connected.get(); i++) {
                                    progressListener.beginSubtask();
                                }
                                progressListenerReference.set(progressListener);
                            }
                        }
                    }
                }
            }.start();

            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            for (final ConnectionOptions connectLater1 : connectLater) {
                // The reference stays null until the thread above publishes the window, so early
                // connections run without progress. Cancelling the window stops any accounts not
                // yet started.
                CompositeProgressListener progressListener = progressListenerReference.get();
                if(progressListener != null) {
                    if(progressListener.isCanceled()) {
                        break;
                    }
                    progressListener.beginSubtask("Connecting to " + connectLater1.getDisplayName());
                }
                // Counts started connections so that a progress window created later can catch up.
                connected.incrementAndGet();

                try {
                    // connect with the JAX-WS class loader as the context class loader
                    Thread.currentThread().setContextClassLoader(BindingProvider.class.getClassLoader());
                    final String errorMessage = connect(connectLater1, true);
                    // The Thread object is used only as a Runnable, so its run executes on the
                    // event thread and no thread is started. Credentials are asked for only when
                    // connecting returned an error.
                    ThreadUtilities.invokeLater(new Thread("Asking info for " + connectLater1.getIdentifier()) {
                        @Override
                        public void run() {
                            if(errorMessage != null) {
                                promptForCredentials(errorMessage, connectLater1);
                            }
                        }
                    });
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.showError("Could not set up Shared Database for " + connectLater1.getDisplayName() + ".  This will be removed.\n\nReason: " + e.getMessage(), e);
                    toRemove.add(connectLater1.getIdentifier());
                } finally {
                    // Restored in finally so a failed connect does not leave the JAX-WS loader as
                    // this thread's context loader.
                    Thread.currentThread().setContextClassLoader(currentClassLoader);
                }
            }

            // The list is reread rather than reused, and failed accounts are dropped from it. It
            // is rewritten even when nothing failed.
            List<String> existingIdentifiers = new ArrayList<String>(getExistingIdentifiers());
            existingIdentifiers.removeAll(toRemove);
            saveExistingIdentifiers(existingIdentifiers);

            if(progressListenerReference.get() != null) {
                progressListenerReference.get().setComplete();
            }
        }

        // Accounts tied to a Geneious Server login are handled here and never saved to the
        // identifier list. On login, a server that supports shared databases gets a connected
        // child built from its URL. On logout, that child is shut down and removed.
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            @Override
            public void initialized(GeneiousServerService geneiousServerService) {
                // do nothing
            }

            @Override
            public void loggedIn(GeneiousServerService geneiousServerService, String serverUrl) {
                if (!geneiousServerService.supportsSharedDatabase()) {
                    return;
                }
                ServerConnectionOptions gsConnectionOptions = new ServerConnectionOptions("");
                gsConnectionOptions.urlOption.setValue(serverUrl);
                WebServiceClient serverClient;
                try {
                    serverClient = (WebServiceClient) gsConnectionOptions.createClient(new SilentExceptionHandler(this));
                    DatabaseConnection dbConnection = new DatabaseConnection(geneiousServerService, serverClient);
                    // prompt is true and nothing is replaced, so a connection is tried now, and a
                    // failure leaves a placeholder carrying the server's error.
                    String error = addService(geneiousServerService.getName(), dbConnection, true, null);
                    if (error == null) {
                        return;
                    }
                    // During tests the error is printed instead of shown in a modal dialog.
                    if (!TestGeneious.isRunningTest()) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                                Dialogs.OK_ONLY, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION);
                        options.setMoreOptionsButtonText("Show Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(options, getUnavailableMessage(), "<strong>Message from Geneious Server</strong>:\n" + error);
                    }else {
                        System.out.println("Database Unavailable, message from Geneious Server: " + error);
                    }
                } catch (DatabaseServiceException e) {
                    // During tests a connection exception becomes an IllegalStateException, so the
                    // test sees it rather than a dialog.
                    if (TestGeneious.isRunningTest()) {
                        throw new IllegalStateException("Database Unavailable, DatabaseServiceException: " + e.getMessage());
                    }
                    ErrorUtilities.showErrorMessage(getUnavailableMessage(), e, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION, false);
                }

            }

            @Override
            public void loggedOut(GeneiousServerService geneiousServerService) {
                // The child is found through the ID DatabaseConnection derives for this server;
                // nothing happens when no such child exists.
                GeneiousService activeChild = findService(DatabaseConnection.databaseIdFor(geneiousServerService));
                if (activeChild != null) {
                    activeChild.shutdown();
                    serviceListener.childServiceRemoved(activeChild);
                }
            }
        });

    }

    /**
     * Common helper method for the message that occurs when a connection has failed because of the Geneious Server service.
     * @return the failed connection message.
     */
    final String getUnavailableMessage() {
        return "The Geneious Shared Database is unavailable.  You will be unable to access shared documents.  However " +
                "other operations and functions will behave as normal.\n\n" +
                "Reconnect to Geneious Server to try again.";
    }

    /**
     * Makes a database connection.  This method adds the resulting DatabaseService as a child service to this service.
     *
     * @param connectionOptions The options of the database to add
     * @param prompt True to connect now, false to add the database as disconnected
     * @return the error message if connecting failed, otherwise null
     * @throws DatabaseServiceException If the database connection could not be created.
     */
    private synchronized String connect(ConnectionOptions connectionOptions, boolean prompt) throws DatabaseServiceException {
        String identifier = connectionOptions.getIdentifier();
        if(!"adminDatabaseConfiguration@ANY_CONNECTION".equals(identifier) && !"adminGSConfiguration@ANY_CONNECTION".equals(identifier) && hasService(identifier)) {
            return null;
        }

        // Every connection gets the shared callbacks, so its account actions are routed back into
        // this service.
        DatabaseConnection connection = new DatabaseConnection(connectionOptions, callbacks, null);
        return addService(connectionOptions.getDisplayName(), connection, prompt, null);
    }

    /**
     * Picks the placeholder message first: a replaced placeholder's message is kept, and otherwise
     * the not-on-startup text is used. When prompt is true and tryConnect fails, the error becomes
     * the message, unless a placeholder is being replaced. Returns the tryConnect error, "Database
     * already exists", or null.
     */
    private String addService(String name, DatabaseConnection connection, boolean prompt, GeneiousService serviceToReplace) {
        String error = null;
        GeneiousService newService;

        String disconnectedMessage = null;

        if(serviceToReplace instanceof DisconnectedServerDatabaseService) {
            DisconnectedServerDatabaseService disconnectedDBService = (DisconnectedServerDatabaseService)serviceToReplace;
            disconnectedMessage = disconnectedDBService.getDisconnectedMessage();
        }
        else {
            disconnectedMessage = "This account isn't configured to connect on startup.";
        }

        if(prompt) {
            error = connection.accessor.tryConnect();
            if(error == null) {
                newService = new ServerDatabaseService(connection, name);
            }
            else {
                if(!(serviceToReplace instanceof DisconnectedServerDatabaseService)) {
                    disconnectedMessage = error;
                }
                newService = new DisconnectedServerDatabaseService(connection, name, disconnectedMessage);
            }
        }
        else {
            newService = new DisconnectedServerDatabaseService(connection, name, disconnectedMessage);
        }
        synchronized(identifierFilter) {
            // The replaced child is removed before the filter check, so its own unique ID no
            // longer blocks the service that replaces it.
            if(serviceToReplace != null) {
                serviceListener.childServiceRemoved(serviceToReplace);
            }
            if(identifierFilter.accept(newService.getUniqueID())) {
                serviceListener.childServiceAdded(newService);
            }
            else {
                return "Database already exists";
            }
        }
        return error;
    }

    @Override
    public String getUniqueID() {
        // The simple class name serves as this parent service's unique ID.
        return ServerDatabaseConnectionService.class.getSimpleName();
    }

    @Override
    public String getName() {
        return "Shared Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    /**
     * Lists every vendor not marked experimental, plus MariaDB when the
     * SharedDatabase.enableMariaDb preference is set (default false).
     */
    String getSetupInstructions() {
        List<String> availableVendors_ = new LinkedList<String>();
        boolean mariaDbEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            if (!vendor.experimental || (vendor == DatabaseVendor.MARIADB && mariaDbEnabled)) {
                availableVendors_.add(vendor.description);
            }
        }
        return "<ol>" +
                "<li>Install your desired database system; " + ApplicationInfo.getApplicationName() + " supports " + StringUtilities.humanJoin(availableVendors_) + " database systems.</li>" +
                "<li>Create your database using the database system you installed. The charset used by the database must be UTF-8.</li>" +
                "<li>You can now use the \"" + "New database connection" + "\" button and enter your details to start using the database.  " +
                "If your database has not been set up, " + ApplicationInfo.getApplicationName() + " will ask if you want to set up the database.  In order for this to succeed you must have CREATE " +
                "rights on the database." +
                "<li>The database is now set up for your own use.  However if you want other users to use it to you will " +
                "need to set up a database user account for each person who should get access to your database.  Each user " +
                "must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    public String getHelp() {
        return "Shared Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " +
                ApplicationInfo.getApplicationName() + " to use a relational database follow these steps:"+
                getSetupInstructions() +
                "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    /**
     * Exceptions are shown as an error dialog in the client and only logged otherwise. Progress is
     * set to complete either way. Returns true only when connect returned null, which includes
     * skipping an identifier that is already present.
     */
    private boolean connectWithProgress(ConnectionOptions connectionOptions, boolean prompt, ProgressListener progress) {
        progress.setIndeterminateProgress();
        String result;
        try {
            result = connect(connectionOptions, prompt);
        } catch (DatabaseServiceException e) {
            if(Geneious.isClient()) {
                ErrorUtilities.showError(e.getMessage(), e);
            }
            else {
                LogUtilities.log(e.getMessage());
            }
            result = e.getMessage();
        }
        progress.setProgress(1.0);
        return result == null;
    }

    /**
     * Linear scan of the current children by unique ID; the filter and connect use it as the
     * duplicate test.
     */
    private boolean hasService(String identifier) {
        for (GeneiousService service : getChildServices()) {
            if (service.getUniqueID().equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new GeneiousAction("New database connection...", "Create a connection to a new relational database", null, null, null, true, false, null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createNewConnection();
            }
        });
        return actions;
    }

    /**
     * Shows the options for this service so the user can edit them.
     * @param identifier the identifier for this service
     * @return a new identifier for the service if it was changed
     */
    String editConnection(final String identifier) {
        ConnectionOptions options = restoreConnectionOptions(identifier, new com.nordedex.utilities.Filter<String>() {
            @Override
            public boolean accept(String other) {
                return identifier.equals(other) || identifierFilter.accept(other);
            }
        });
        applyAdminContext(options);

        boolean ok = Dialogs.showOptionsDialog(options, "Shared Database Account", false);
        if(!ok) {
            return options.getIdentifier();
        }

        reconnectWithDetails(identifier, options, false, null);

        return options.getIdentifier();
    }

    /**
     * removeService reports whether the old child was connected, and that decides, together with
     * prompt, whether the new details connect now. The old identifier is dropped and the options'
     * identifier registered, so a renamed account replaces the old entry. If no child has this
     * identifier, removeService throws, and nothing is saved or connected.
     */
    private void reconnectWithDetails(final String identifier, final ConnectionOptions options, boolean prompt, final Runnable errorHandler) {
        boolean reconnect = false;
        try {
            reconnect = removeService(identifier);
            saveConnectionOptions(options);
            final ProgressFrame editProgress = new ProgressFrame("Connecting to " + options.getDisplayName() + " with edited details", "Connecting with edited details...");

            final boolean finalReconnect = reconnect;
            new Thread("Connecting shared database with new details") {
                @Override
                public void run() {
                    // Runs off the calling thread; errorHandler runs on this background thread,
                    // and only after a failed connect.
                    boolean success = connectWithProgress(options, prompt || finalReconnect, editProgress);
                    if (!success && errorHandler != null) {
                        errorHandler.run();
                    }
                }
            }.start();
        } catch (BackingStoreException e1) {
            ErrorUtilities.showError("Error saving account details to preferences.", e1);
        } catch (DatabaseServiceException e1) {
            Dialogs.showMessageDialog("Failed to edit database details: " + e1.getMessage(), "Failed to Edit Database Details");
        }
    }

    /**
     * The returned options may carry a different identifier from the one asked for;
     * loadConnectionOptions uses that difference to drop broken entries. When no method name was
     * restored, the method options are restored directly under the same identifier.
     */
    private ConnectionOptions restoreConnectionOptions(String identifier, com.nordedex.utilities.Filter<String> identifierFilter) {
        ConnectionOptions options = new ConnectionOptions("", dataDirectory, identifierFilter);
        options.restorePreferences(identifier, true);
        if(options.getMethodName().length() == 0) {
            options.getMethodOptions().restorePreferences(identifier, true);
        }
        return options;
    }

    /**
     * Finds the child service with the given identifier.
     * @param identifier the unique ID of the service
     * @return the service, or null if it can't be found
     */
    final GeneiousService findService(String identifier) {
        GeneiousService service = null;
        for (GeneiousService activeChild : getChildServices()) {
            if (activeChild.getUniqueID().equals(identifier)) {
                service = activeChild;
                break;
            }
        }
        return service;
    }

    /**
     * Removes the service from this {@link com.nordedex.plugins.serverDatabase.ServerDatabaseConnectionService},
     * as well as from the preferences.
     * @param identifier the {@link GeneiousService#getUniqueID()} of the service to remove
     * @return true if the service was connected to before it was removed, false otherwise.
     */
    boolean removeService(String identifier) throws BackingStoreException, DatabaseServiceException {
        GeneiousService serviceToRemove = findService(identifier);
        if(serviceToRemove == null) {
            throw new DatabaseServiceException("Service does not exist for unique ID: " + identifier, false);
        }
        synchronized(lock) {
            Set<String> identifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            identifiers.remove(identifier);
            saveExistingIdentifiers(identifiers);
            getPreferences().flush();
            serviceToRemove.shutdown();
            serviceListener.childServiceRemoved(serviceToRemove);
        }
        return !(serviceToRemove instanceof DisconnectedServerDatabaseService);
    }

    /**
     * The dialog uses identifierFilter, so a new account must have an unused identifier. The
     * options are saved after the connect attempt whether or not it succeeded, so a failed new
     * account is kept and reloaded on the next start.
     */
    void createNewConnection() {
        final ConnectionOptions options = new ConnectionOptions("", dataDirectory, identifierFilter);
        boolean ok = Dialogs.showOptionsDialog(options, toTitleCase("New database connection"), true);
        if(!ok) {
            return;
        }
        final ProgressFrame progressFrame = new ProgressFrame("Connecting to ", "Connecting...");

        new Thread("Create new shared database") {
            @Override
            public void run() {
                connectWithProgress(options, true, progressFrame);
                saveConnectionOptions(options);
            }
        }.start();
    }

    /**
     * Upper-cases the first character and each character that follows whitespace, leaving the rest
     * untouched. For example, "New database connection" becomes "New Database Connection", and an
     * empty string gives an empty result.
     */
    private static String toTitleCase(String string) {
        StringBuilder bob = new StringBuilder();
        char[] chars = string.toCharArray();

        boolean charIsFirst = true;
        for (char aChar : chars) {
            if (charIsFirst) {
                bob.append(Character.toUpperCase(aChar));
            } else {
                bob.append(aChar);
            }
            charIsFirst = Character.isWhitespace(aChar);
        }

        return bob.toString();
    }

    /**
     * Built when the instance is constructed, before initialize, so connect can hand it to each
     * DatabaseConnection. Connect and remove run on their own threads with a progress window.
     * Disconnect is the non-retrying kind, and connectWithTimeout disconnects and then starts the
     * retry loop.
     */
    private AccountOperations callbacks = new AccountOperations() {
        @Override
        public void connect(final String databaseId) {
            ProgressFrame progressFrame = new ProgressFrame("Connecting to Shared Database", "Connecting...");
            new ConnectThread(this, "Connecting " + databaseId, databaseId, progressFrame).start();
        }

        @Override
        public String editAccount(String databaseId) {
            return editConnection(databaseId);
        }

        @Override
        public void disconnect(String databaseId) {
            disconnectService(databaseId, false);
        }

        @Override
        public void connectWithTimeout(String databaseId, long waitTime) {
            retryConnection(databaseId, waitTime);
        }

        @Override
        public void removeAccount(String databaseId) {
            ProgressFrame progressFrame = new ProgressFrame("Removing Shared Database", "Removing...");
            new RemoveDatabaseThread(this, "Disconnecting " + databaseId, progressFrame, databaseId).start();
        }
    };

    /**
     * Login form used by promptForCredentials. The first field only displays the database name or
     * location and cannot be edited. Username, password and connect-on-startup are read back
     * through the getters after the dialog closes.
     */
    class BasicConnectionOptions extends Options {
        private final Options.StringOption identifyingField;
        protected final Options.StringOption userNameOption;
        protected final PasswordOption passwordOption;
        protected final Options.BooleanOption connectOnStartupOption;

        protected BasicConnectionOptions(String username, String password, boolean connectOnStartup, String databaseNameLabel, String databaseName) {
            super();
            addLabel("<html><center>Enter your login details to connect to the Geneious Shared Database.</center><br/>" +
                    "<center><font color='gray'><i>Please contact your organisation's database administrator if you need help<br/>" +
                    "with this database connection.</i></font></center><br /></html>", true, true);
            identifyingField = addStringOption("identifyingOption", databaseNameLabel, "");
            userNameOption = addStringOption("userName", "Username:", "");
            passwordOption = (PasswordOption)addCustomOption(new PasswordOption("password", "Password:", false));
            connectOnStartupOption = addBooleanOption("connectOnStartup", "Connect account on start up", true);
            // The disabled value is what the field shows while it is disabled, so the name appears
            // without being editable.
            identifyingField.setDisabledValue(databaseName);
            identifyingField.setEnabled(false);

            userNameOption.setValue(username);
            passwordOption.setPassword(password);
            connectOnStartupOption.setValue(connectOnStartup);
        }

        String getUserName() {
            return userNameOption.getValue();
        }

        String getPassword() {
            return passwordOption.getPassword();
        }

        boolean isConnectOnStartup() {
            return connectOnStartupOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            String username = userNameOption.getValue();
            if (username.isEmpty()) {
                return "The following required field is missing: Username";
            }
            return null;
        }
    }
}
