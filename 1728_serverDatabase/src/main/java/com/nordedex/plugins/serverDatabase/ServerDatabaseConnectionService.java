/*
 * Manages the top-level shared-database node. It keeps a comma-separated list of connection
 * identifiers in Java user preferences and restores each connection's options from it at startup.
 * It also merges admin settings read from application properties, and registers one child service
 * per connection, either a connected root service or a disconnected placeholder. initialize builds
 * that list, connects startup accounts on the calling thread while a helper thread shows progress,
 * and follows server login and logout. The edit, new-connection, reconnect and login paths all end
 * in registerService, which swaps child services while holding the uniqueIdFilter lock, so a
 * unique ID is added only while no child holds it. A connection that becomes unavailable starts a
 * background loop that retries once a minute while the service stays disconnected.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceConnection;
import com.nordedex.utilities.Filter;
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

/**
 * The top level service, which contains all the account nodes underneath it.
 *
 */
final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * A single node is shared by every instance of this class, because it is keyed on the package.
     * The identifier list lives there under the key existing_identifiers, and saveConnection
     * flushes this node after writing.
     */
    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(getClass());
    }

    /**
     * Accepts an ID only when no current child service uses it. registerService checks it before
     * adding a child, new-connection dialogs get it for validation, and editConnection wraps it so
     * a connection may keep its own ID. The object is also the lock held whenever children are
     * removed and added.
     */
    final Filter<String> uniqueIdFilter = new Filter<String>(){

        @Override
        public boolean accept(String uniqueID) {
            return !containsServiceWithId(uniqueID);
        }
    };

    /**
     * Joins identifiers into one preference string. saveIdentifiers rejects any ID containing it,
     * because "a,b" would come back from getExistingIdentifiers as two IDs, a and b.
     */
    public static final String identifierSeparator = ",";

    /**
     * Assigned at the start of initialize. Every childServiceAdded or childServiceRemoved call
     * goes through it, so those paths need initialize to have run first.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Passed into every ConnectionOptions and DirectConnectionOptions built here.
     */
    private final File dataDirectory;

    /**
     * A small login form shown by handleConnectionFailure when credentials are missing or were
     * rejected. It shows the database name or host read-only, then username, password and the
     * connect-on-startup flag, all prefilled from the failed connection.
     */
    class BasicConnectionOptions extends Options {
        private final StringOption identifyingOptionField;
        protected final StringOption userNameOption;
        protected final PasswordOption passwordOption;
        protected final BooleanOption connectOnStartupOption;

        protected BasicConnectionOptions(
                String userName,
                String password,
                boolean connectOnStartup,
                String identifyingLabel,
                String identifyingValue
        ) {
            addLabel("""
                    <html><center>\
                    Enter your login details to connect to the Geneious Shared Database.\
                    </center><br/><center>\
                    <font color='gray'><i>Please contact your organisation's database administrator if you need help\
                    <br/>with this database connection.</i></font></center><br /></html>""", true, true);
            identifyingOptionField = addStringOption("identifyingOption", identifyingLabel, "");
            userNameOption  = addStringOption("userName", "Username:", "");
            passwordOption  = addCustomOption(new PasswordOption("password", "Password:", false));
            connectOnStartupOption = addBooleanOption("connectOnStartup", "Connect account on start up", true);
            // While the field is disabled it displays identifyingValue rather than its empty
            // default, so the user can see which database the login is for but cannot edit it.
            identifyingOptionField.setDisabledValue(identifyingValue);
            identifyingOptionField.setEnabled(false);
            userNameOption.setValue(userName);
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

        /**
         * Null means the form is valid. Only the username is required, so an empty password passes
         * and is copied back as it is.
         */
        @Override
        public String verifyOptionsAreValid() {
            if(userNameOption.getValue().isEmpty()) {
                return "The following required field is missing: Username";
            }
            return null;
        }
    }

    /**
     * Passed into every ServerAccount that connect builds. When an account reports that it is
     * unavailable, its service is swapped for a disconnected placeholder and retried every 60 *
     * 1000 = 60000 ms.
     */
    private ConnectionListener connectionListener = new ConnectionListener.Adapter() {
        public void serviceUnavailable(final ConnectionSettings settings, String reason) {
            scheduleReconnect(settings.getMethodId(), 60 * 1000);
        }
    };

    /**
     * Returns null on success, otherwise a reason. Only a disconnected placeholder can be
     * reconnected. Its account and folder name are reused, and the placeholder itself is passed on
     * so registerService removes it before adding the new service under the same ID.
     */
    final String reconnect(final String serviceId) {
        GeneiousService existingService = getServiceById(serviceId);
        if(existingService == null) {
            return "Database for ID " + serviceId + " does not exist.";
        }
        if(!(existingService instanceof DisconnectedServerDatabaseService)) {
            return "Database for ID " + serviceId + " is not disconnected";
        }
        DisconnectedServerDatabaseService disconnectedService = (DisconnectedServerDatabaseService) existingService;
        ServerAccount account = disconnectedService.account;
        return registerService(disconnectedService.getFolderName(), account, true, disconnectedService);
    }

    /**
     * Returns true only when a connected service was replaced by a placeholder. Reading the status
     * and setting Disconnecting under the account's lock lets just one of several concurrent
     * callers go on. The others see Disconnecting and return false, which keeps scheduleReconnect
     * to one retry thread per account.
     */
    private boolean disconnectService(String serviceId, boolean autoReconnect) {
        GeneiousService existingService = getServiceById(serviceId);
        if(existingService instanceof ServerDatabaseService) {
            ServerDatabaseService serverDatabaseService = (ServerDatabaseService) existingService;
            synchronized (serverDatabaseService.account) {
                ConnectionStatus status = serverDatabaseService.account.getConnectionStatus();
                if (status == ConnectionStatus.Disconnected || status == ConnectionStatus.Disconnecting) {
                    return false;
                }
                serverDatabaseService.account.setConnectionStatus(ConnectionStatus.Disconnecting);
            }
            // shutdown runs outside the account lock, after the status has already been claimed.
            serverDatabaseService.shutdown();

            String folderName = serverDatabaseService.getFolderName();
            String reasonNotConnected;
            // The autoReconnect text tells the user a retry is running. The other text is the
            // plain state shown for a manual disconnect.
            if(autoReconnect) {
                reasonNotConnected = "<b>You have been disconnected from " + folderName + ".</b><br>" +
                        "<br>Geneious will automatically reconnect when the connection becomes available.";
            }
            else {
                reasonNotConnected = "This account is currently disconnected.";
            }
            DisconnectedServerDatabaseService disconnectedService = new DisconnectedServerDatabaseService(
                    serverDatabaseService.account,
                    folderName,
                    reasonNotConnected);
            // Removal and addition happen together under the same lock as registerService's
            // check-and-add, so a concurrent registration cannot see the ID missing halfway
            // through the swap.
            synchronized (uniqueIdFilter) {
                serviceListener.childServiceRemoved(serverDatabaseService);
                serviceListener.childServiceAdded(disconnectedService);
            }
            return true;
        }
        else if(!(existingService instanceof DisconnectedServerDatabaseService) && existingService != null) {
            throw new IllegalStateException("Service should have been a ServerDatabaseService or a DisconnectedServerDatabaseService");
        }

        return false;
    }

    /**
     * Chooses between a plain warning and a credential prompt. A prompt is used when the username
     * or password is empty, or when the reason looks like an authentication failure. Direct
     * connections without integrated security, and server connections, get a
     * BasicConnectionOptions form. Integrated security and other connection types fall back to a
     * warning with the raw reason.
     */
    private void handleConnectionFailure(String reason, final ConnectionOptions connectionOptions) {

        final ConnectionMethodOptions todoRename = connectionOptions.getConnectionMethodOptions();
        final Options.StringOption userNameOption = todoRename.userNameOption;
        final PasswordOption passwordOption = todoRename.passwordOption;
        // The connect-on-startup option is found by name on the outer ConnectionOptions, not on
        // the method options like username and password.
        final Options.BooleanOption connectOnStartupOption = (Options.BooleanOption)connectionOptions.getOption("connectOnStartup");
        String username = userNameOption.getValue();
        String password = passwordOption.getPassword();
        // The match is a case-insensitive substring test. For example "Login failed for user 'x'"
        // is lowercased, contains "login failed", and so leads to the prompt even when both fields
        // are filled.
        boolean isPasswordIssue = reason.toLowerCase().contains("authentication failed") || reason.toLowerCase().contains("access denied") || reason.toLowerCase().contains("login failed") || reason.toLowerCase().contains("logon denied");

        if(username != null && password != null && !username.isEmpty() && !password.isEmpty() && !isPasswordIssue) {
            Dialogs.showMessageDialog(reason, "Could not connect to shared database", null, Dialogs.DialogIcon.WARNING);
        }
        else {
            final BasicConnectionOptions connectionOptions2;
            final String dialogTitle;

            if(todoRename instanceof DirectConnectionOptions) {
                DirectConnectionOptions directConnectionOptions = (DirectConnectionOptions) todoRename;
                // Integrated security has no username and password form, so both values stay null
                // and the plain warning branch below runs.
                if(directConnectionOptions.usesIntegratedSecurity()) {
                    connectionOptions2 = null;
                    dialogTitle = null;
                }
                else {
                    connectionOptions2 = new BasicConnectionOptions(username, password, true, "Database Name:", directConnectionOptions.resolveDatabaseName());
                    dialogTitle = "Connect to Shared Database";
                }
            }
            else if(todoRename instanceof ServerConnectionOptions) {
                connectionOptions2 = new BasicConnectionOptions(username, password, true, "Database Location:", ((ServerConnectionOptions)todoRename).getHost());
                dialogTitle = "Connect to Geneious Server Database";
            }
            else {
                connectionOptions2 = null;
                dialogTitle = null;
            }

            if(connectionOptions2 != null) {
                // The dialog is opened through ThreadUtilities.invokeLater. A Cancel leaves the
                // original options and service untouched.
                ThreadUtilities.invokeLater(new Runnable() {

                    public void run() {
                        if(Dialogs.showOptionsDialog(connectionOptions2, dialogTitle, false)) {
                            // The edited values are copied into the original options so that
                            // reconnectWithDetails saves them. connectNow is true, so it tries
                            // immediately. If that fails, the callback names the user, or shows
                            // "[empty]" when the username is blank.
                            userNameOption.setValue(connectionOptions2.getUserName());
                            passwordOption.setPassword(connectionOptions2.getPassword());
                            connectOnStartupOption.setValue(connectionOptions2.isConnectOnStartup());
                            boolean usernameEmpty = connectionOptions2.getUserName() == null || connectionOptions2.getUserName().isEmpty();
                            reconnectWithDetails(connectionOptions.getMethodId(), connectionOptions, true, () ->
                                Dialogs.showMessageDialog(String.format("""
                                        \
                                        <html>\
                                        <center>Could not connect to the Shared Database with the user <i>%s</i> and the \
                                        password provided. Right click the Shared Database and use Edit Account Details \
                                        to correct the information.\
                                        </center><br />\
                                        <center><font color='gray'><i>Please contact your organisation's database administrator \
                                        if you need help with this database connection.</i></font></center>\
                                        </html>""", usernameEmpty ? "[empty]" : connectionOptions2.getUserName()),
                                    "Could not connect to Shared Database", null, Dialogs.DialogIcon.WARNING
                                ));
                        }
                    }
                });
            }
            else {
                Dialogs.showMessageDialog("Could not connect account: " + reason, "Could not connect to shared database", null, Dialogs.DialogIcon.WARNING);
            }
        }
    }

    /**
     * The thread starts only if disconnectService actually replaced a connected service, so
     * repeated unavailable events give one loop. Each pass looks up the ID again. The loop stops
     * when reconnect returns null or when the child is no longer a placeholder (removed, or
     * reconnected elsewhere). Otherwise it sleeps for delay ms and tries again.
     */
    private void scheduleReconnect(final String connectionId, final long delay) {
        if(disconnectService(connectionId, true)) {
            new Thread("Connection retry for shared database: " + connectionId) {
                public void run() {
                    String reasonNotConnected;
                    do {
                        reasonNotConnected = null;
                        GeneiousService service = getServiceById(connectionId);

                        if (service instanceof DisconnectedServerDatabaseService) {
                            reasonNotConnected = reconnect(connectionId);
                            if (reasonNotConnected != null) {
                                ThreadUtilities.sleep(delay);
                            }

                        }
                        else {
                            break;
                        }
                    } while(reasonNotConnected != null);
                }
            }.start();
        }
    }

    public ServerDatabaseConnectionService(File dataDirForUser) {
        this.dataDirectory = dataDirForUser;
    }

    /**
     * Each call builds a new panel bound to this service.
     */
    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }

    /**
     * Static because the preferences node is shared by every instance. It guards the
     * read-modify-write of the identifier list, and the methods here re-enter it freely since Java
     * monitors are reentrant.
     */
    private static final Object preferencesLock = new Object();

    /**
     * A missing or empty key gives an empty list. Otherwise the string is split on the literal
     * separator, so "a,b" becomes [a, b]. Arrays.asList is fixed-size, so callers copy the result
     * before changing it.
     */
    private List<String> getExistingIdentifiers() {
        synchronized (preferencesLock) {
            String ids = getPreferences().get("existing_identifiers", "");
            if (ids.equals("")) {
                return Collections.emptyList();
            }
            return Arrays.asList(ids.split(Pattern.quote(identifierSeparator)));
        }
    }

    /**
     * Every ID is checked before anything is written, so one bad ID leaves the stored list
     * unchanged.
     */
    private void saveIdentifiers(Iterable<String> identifiers) {

        for (String id : identifiers) {
            if (id.contains(identifierSeparator)) {
                throw new IllegalArgumentException("Identifier must not contain " + identifierSeparator + ", but got " + id);
            }
        }
        synchronized (preferencesLock) {
            getPreferences().put("existing_identifiers", StringUtilities.join(identifierSeparator, identifiers));
        }

    }

    /**
     * The LinkedHashSet keeps the stored order and drops duplicates, and preferences are rewritten
     * only when the ID is new. The ID is returned so saveConnection can use it directly as the key
     * for the options.
     */
    private String addIdentifier(String identifier) {
        synchronized (preferencesLock) {
            Set<String> allIds = new LinkedHashSet<String>(getExistingIdentifiers());
            if (!allIds.contains(identifier)) {
                allIds.add(identifier);
                saveIdentifiers(allIds);
            }
        }
        return identifier;
    }

    /**
     * Restores options for each stored ID. When the restored method ID does not match the stored
     * ID, the options are treated as deleted and the ID is dropped from the list. Also sets
     * showInTree and asks the tree to refresh its label.
     */
    private List<ConnectionOptions> loadConnectionOptions() {
        synchronized (preferencesLock) {
            Set<String> identifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            List<ConnectionOptions> options = new LinkedList<ConnectionOptions>();
            List<String> idsWithoutOptions = new LinkedList<String>(); //need to do this because nodes may have been deleted
            for (String identifier : identifiers) {
                ConnectionOptions connectionOptions = createConnectionOptions(identifier, null);
                //there's a possibility that it has been deleted.
                if (connectionOptions.getMethodId().equals(identifier)) {
                    //not deleted
                    options.add(connectionOptions);
                } else {
                    idsWithoutOptions.add(identifier);
                }
            }

            // removeAll reports whether anything was removed, so preferences are rewritten only
            // when at least one stale ID existed.
            if (identifiers.removeAll(idsWithoutOptions)) {
                saveIdentifiers(identifiers);
            }
            showInTree = !options.isEmpty();
            getGeneiousServiceListener().serviceTreeLabelChanged();
            return options;
        }
    }

    /**
     * The ID is added to the list and the options are saved under it while holding the lock, then
     * the node is flushed. A failed flush only produces an information dialog, and the connection
     * stays usable for this session.
     */
    private void saveConnection(ConnectionOptions options) {
        String methodId = options.getMethodId();
        synchronized (preferencesLock) {
            options.savePreferences(addIdentifier(methodId));
        }
        try {
            getPreferences().flush();
        }
        catch (BackingStoreException bse) {
            bse.printStackTrace();
            Dialogs.showMessageDialog(ProductInfo.getProductName() + " was unable to save " +
                    "the details of the database.  This will mean that you will have to enter these details in again the next time " +
                    "you wish to use this database, however you can still use it now without any problems.", "Could not save database details", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Static, so it is shared by every instance. It is true while at least one connection is
     * known, and is set by loadConnectionOptions, reconnectWithDetails, removeConnection and
     * createNewConnection.
     */
    private static boolean showInTree = false;

    @Override
    public boolean showInServiceTree() {
        return showInTree;
    }

    /**
     * Reads the database-* application properties. The database-driver value goes into the
     * password slot, and this class reads it back through hasPassword and getPassword as the
     * driver location.
     */
    private DatabaseConnectionSettings readDatabaseProperties() {
        String dbHost = GeneiousProperties.getProperty("database-host");
        String dbPort = GeneiousProperties.getProperty("database-port");
        String dbName = GeneiousProperties.getProperty("database-dbname");
        String dbType = GeneiousProperties.getProperty("database-type");
        String dbUser = GeneiousProperties.getProperty("database-user");
        String dbPass = GeneiousProperties.getProperty("database-driver");
        String dbWin = GeneiousProperties.getProperty("database-windows-auth");
        String options = GeneiousProperties.getProperty("database-connection-security");
        return new DatabaseConnectionSettings(dbHost, dbName, dbType, dbUser, dbPass, dbWin, dbPort, options);
    }

    /**
     * Looks for saved admin options under the fixed admin key. The restored method ID equals that
     * key only when such options were stored before, otherwise null tells the caller to build
     * fresh options from the properties.
     */
    private ConnectionOptions restoreAdminDatabaseOptions() {
        DirectConnectionOptions connectionMethodOptions = new DirectConnectionOptions("", dataDirectory);
        ConnectionOptions options = new ConnectionOptions(null, connectionMethodOptions);
        options.restorePreferences("adminDatabaseConfiguration@ANY_CONNECTION", true);

        if("adminDatabaseConfiguration@ANY_CONNECTION".equals(options.getMethodId())) {
            return options;
        }

        return null;
    }

    /**
     * Uses the driver location from the settings when one is given, otherwise the current original
     * location. Vendor and driver are reset only when the vendor name differs, compared without
     * case, or the stored driver location differs from the settings. Otherwise nothing changes.
     * DatabaseVendor.valueOf throws for a type that names no constant.
     */
    private void applyDatabaseProperties(ConnectionOptions options, DatabaseConnectionSettings settings) throws DriverLoadException {
        DirectConnectionOptions connectionMethodOptions = (DirectConnectionOptions) options.getConnectionMethodOptions();
        String driverLocation = settings.hasPassword()
                                ? settings.getPassword()
                                : (String) connectionMethodOptions.originalDriverLocationOption.getValue();
        if(! connectionMethodOptions.getDatabaseVendor().name().equalsIgnoreCase(settings.getDatabaseType()) ||
                !Objects.equals(connectionMethodOptions.originalDriverLocationOption.getValue(), settings.getPassword()))
        {
            connectionMethodOptions.setVendorWithDriverLocation(DatabaseVendor.valueOf(settings.getDatabaseType()), driverLocation);
        }
    }

    /**
     * Has four outcomes. Valid settings give options, either restored and overwritten or built
     * fresh. A DriverLoadException is logged and gives null. Partly set properties are logged and
     * give null. No properties at all give null silently.
     */
    private ConnectionOptions createDatabaseOptionsFromProperties() {
        DatabaseConnectionSettings settings = readDatabaseProperties();

        if(settings.isValid()) {
            try {
                ConnectionOptions options = restoreAdminDatabaseOptions();

                if(options == null) {
                    options = ConnectionOptions.fromConnectionSettings(settings, dataDirectory);
                }
                else {
                    final DirectConnectionOptions connectionMethodOptions = (DirectConnectionOptions) options.getConnectionMethodOptions();
                    // Restored admin options are overwritten from the properties on every startup,
                    // so property values replace earlier edits to host, name, port and user.
                    connectionMethodOptions.setHost(settings.getHost());

                    // The port is only overwritten when the property exists, otherwise the
                    // restored port stays.
                    if(settings.getPort() != null) {
                        connectionMethodOptions.setPortAdminProvided(settings.getPort());
                    }
                    connectionMethodOptions.setDatabaseNameText(settings.getDatabaseName());

                    // A user taken from properties is marked admin-provided. Without one the flag
                    // is cleared so the user can be edited.
                    if(settings.hasUser()) {
                        connectionMethodOptions.setUser(settings.getUser(), true);
                    }
                    else {
                        connectionMethodOptions.setUserAdminProvided(false);
                    }

                    DatabaseVendor vendor = DatabaseVendor.valueOf(settings.getDatabaseType());
                    connectionMethodOptions.setDatabaseVendor(vendor);
                    // For SQL Server, settings.isSsl() sets the Windows authentication flag.
                    if(vendor == DatabaseVendor.SQL_SERVER) {
                        connectionMethodOptions.setUseWindowsAuthentication(settings.isSsl());
                    }
                    // Connection security applies only to these three vendors. An empty value
                    // keeps the current setting. An unknown name makes valueOf throw
                    // IllegalArgumentException, which is logged, and the current setting is kept.
                    if(vendor == DatabaseVendor.SQL_SERVER || vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB){
                        try {
                            if(!settings.getOptions().isEmpty()) {
                                connectionMethodOptions.setConnectionSecurity(ConnectionSecurity.valueOf(settings.getOptions()));
                            }
                        } catch (IllegalArgumentException e) {
                            Logs.warning("Connection Security String does not match any enum values. Connection String from geneious.properties = " +  settings.getOptions());
                        }
                    }
                    // With a driver property that differs from the stored original location,
                    // vendor and driver are applied and marked admin-provided. An equal value
                    // changes nothing. With no driver property, vendor changes are still applied
                    // when a type is given, and the admin-provided flag is cleared.
                    if(settings.hasPassword()) {

                        if(!Objects.equals(settings.getPassword(), (String) connectionMethodOptions.originalDriverLocationOption.getValue())) {
                            applyDatabaseProperties(options, settings);
                            connectionMethodOptions.setDriverAdminProvided(true);
                        }
                    }
                    else {
                        if(settings.getDatabaseType() != null && !settings.getDatabaseType().isEmpty()) {
                            applyDatabaseProperties(options, settings);
                        }
                        connectionMethodOptions.setDriverAdminProvided(false);
                    }

                }
                return options;
            } catch (DriverLoadException e) {
                String driverProblem;
                if (settings.getPassword() == null || settings.getPassword().isEmpty()) {
                    driverProblem = "there is no driver location (uncomment and provide a value for 'database-driver' in geneious property)";
                } else {
                    driverProblem = "the driver location is '" + settings.getPassword() + "'";

                }
                Logs.info( "The driver could not be loaded with the current configuration in the geneious.properties file. The database type is '" + settings.getDatabaseType() + "' and " + driverProblem);
                return null;
            }
        }
        else if(settings.isAnySet()) {
            Logs.info("Missing properties to configure database: dbHost='" + settings.getHost() + "'; dbName='" + settings.getDatabaseName() + "'; dbType=" + settings.getDatabaseType());
        }

        return null;
    }

    /**
     * Reads the four gserver-* application properties into one settings object for
     * createServerOptionsFromProperties.
     */
    private ServerConnectionSettings readServerProperties() {
        String host = GeneiousProperties.getProperty("gserver-host");
        String innerPort = GeneiousProperties.getProperty("gserver-ssl");
        String port = GeneiousProperties.getProperty("gserver-context");
        String context = GeneiousProperties.getProperty("gserver-port");
        return new ServerConnectionSettings(host, innerPort, port, context);
    }

    /**
     * Same pattern as restoreAdminDatabaseOptions, using the admin server key. A matching method
     * ID means admin options were saved before.
     */
    private ConnectionOptions restoreAdminServerOptions() {
        ServerConnectionOptions connectionMethodOptions = new ServerConnectionOptions("");
        ConnectionOptions options = new ConnectionOptions("", connectionMethodOptions, dataDirectory);
        options.restorePreferences("adminGSConfiguration@ANY_CONNECTION", true);
        if("adminGSConfiguration@ANY_CONNECTION".equals(options.getMethodId())) {
            return options;
        }

        return null;
    }

    /**
     * Acts only on server options whose contextAdminProvided flag is set. It copies
     * contextFromAdmin into contextName as both the disabled and the current value, so the edit
     * dialog shows the admin context and keeps it.
     */
    private void applyContextFromAdmin(ConnectionOptions connectionOptions) {

        if(!(connectionOptions.getConnectionMethodOptions() instanceof ServerConnectionOptions)) {
            return;
        }
        ServerConnectionOptions serverOptions = (ServerConnectionOptions)connectionOptions.getConnectionMethodOptions();
        Options.BooleanOption contextAdminProvided = (Options.BooleanOption)serverOptions.getOption("contextAdminProvided");
        if(!contextAdminProvided.getValue()) {
            return;
        }
        Options.Option contextOption = serverOptions.getOption("contextName");
        Options.Option contextFromAdmin = serverOptions.getOption("contextFromAdmin");
        contextOption.setDisabledValue(contextFromAdmin.getValue());
        contextOption.setValue(contextFromAdmin.getValue());
    }

    /**
     * Returns null when the server properties are invalid. Otherwise it restores the saved admin
     * options or builds new ones. Each optional setting is either applied with its admin flag set
     * or has that flag cleared, and the result is marked admin-created.
     */
    private ConnectionOptions createServerOptionsFromProperties() {
        ServerConnectionSettings info = readServerProperties();
        ConnectionOptions options;

        if(info.isValid()) {
            options = restoreAdminServerOptions();

            if(options == null) {
                options = ConnectionOptions.fromServerConnectionSettings(info, dataDirectory);
            }
            else {
                ServerConnectionOptions connectionMethodOptions = (ServerConnectionOptions) options.getConnectionMethodOptions();
                connectionMethodOptions.setHost(info.getHost());

                if(info.hasSsl()) {
                    connectionMethodOptions.setSslSettings(info.isSsl(), true);
                }
                else {
                    connectionMethodOptions.setSslAdminProvided(false);
                }

                if(info.hasContext()) {
                    connectionMethodOptions.setContext(info.getContext(), true);
                }
                else {
                    connectionMethodOptions.setContextAdminProvided(false);
                }

                if(info.hasPort()) {
                    connectionMethodOptions.setPort(info.getPort(), true);
                }
                else {
                    connectionMethodOptions.setPortAdminProvided(false);
                }
                connectionMethodOptions.setAdminCreated(true);
            }
        }
        else {
            options = null;
        }

        return options;
    }


    /**
     * Listed under the File menu and the add toolbar by initialize. It runs createNewConnection.
     */
    private GeneiousAction newConnectionAction = new GeneiousAction(
            "New database connection...",
            "Create a connection to a new relational database",
            null,
            null,
            null,
            true,
            false,
            null
    ) {
        @Override
        public void actionPerformed(ActionEvent event) {
            createNewConnection();
        }
    };

    /**
     * Steps must run in order. The listener is stored first, because loading and connecting report
     * children through it. Stored options are loaded next. Options built from properties are then
     * saved and replace any equal stored entry. Accounts not set to connect on startup become
     * disconnected placeholders at once. The others connect one by one on this thread. Finally,
     * the IDs that failed setup are pruned and a server login listener is registered.
     */
    @Override
    protected void initialize(GeneiousServiceListener gsl) {
        this.serviceListener = gsl;



        newConnectionAction.setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Add_Other), 0.75);

        List<ConnectionOptions> connectionsToSetUp = loadConnectionOptions();
        List<String> toRemove = new ArrayList<String>();
        List<ConnectionOptions> lazyConnect = new ArrayList<ConnectionOptions>();

        ConnectionOptions dbOptions = createDatabaseOptionsFromProperties();

        if(dbOptions != null) {
            // Saving first puts the property-based ID into the stored list before the final
            // pruning rewrites it.
            saveConnection(dbOptions);
            connectionsToSetUp.remove(dbOptions); // Use the one created from config
            connectionsToSetUp.add(dbOptions);
        }

        ConnectionOptions gsOptions = createServerOptionsFromProperties();

        if(gsOptions != null) {
            saveConnection(gsOptions);
            connectionsToSetUp.remove(gsOptions); // Use the one created from config
            connectionsToSetUp.add(gsOptions);
        }

        if (!connectionsToSetUp.isEmpty()) {
            for (ConnectionOptions connectionOption : connectionsToSetUp) {
                if(connectionOption.isConnectOnStartup()) {
                    lazyConnect.add(connectionOption);
                }
                else {
                    // Registering without connecting can still throw. The error is shown and the
                    // ID is queued for removal from the stored list.
                    try {
                        connect(connectionOption, false);
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.showError("Could not set up Shared Database for " + connectionOption.getMethodHost() + ".  This will be removed.\n\nReason: " + e.getMessage(), e);
                        toRemove.add(connectionOption.getMethodId());
                    }
                }
            }

            // A helper thread polls every 500 ms until the main frame is visible. If connections
            // are still left to start, it builds a progress frame with one subtask per connection
            // and skips the ones already begun. For example, with 3 connections and 1 already
            // started, it creates a listener of 3 and calls beginSubtask once. If all have
            // started, no frame appears.
            final int connectingCount = lazyConnect.size();
            final AtomicReference<CompositeProgressListener> progressListenerRef = new AtomicReference<CompositeProgressListener>();
            final AtomicInteger startedCount = new AtomicInteger(0);

            new Thread() {
                @Override
                @SuppressWarnings({"unchecked"})
                public void run() {
                    if (connectingCount > 0) {
                        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
                        // With no main frame the wait is skipped and the progress frame is built
                        // straight away.
                        while(mainFrame != null && !mainFrame.isVisible()) {
                            ThreadUtilities.sleep(500);
                        }
                        synchronized(startedCount) {
                            if (startedCount.get() < connectingCount) {
                                ProgressFrame progressFrame = new ProgressFrame("Connecting to Shared Databases", "");
                                CompositeProgressListener listener = new CompositeProgressListener(progressFrame, connectingCount);
                                for (int i = 0; i < startedCount.get(); i++) {
                                    listener.beginSubtask();
                                }
                                progressListenerRef.set(listener);
                            }
                        }
                    }
                }
            }.start();

            // Each connect runs with BindingProvider's class loader as the thread's context
            // loader. The finally block restores the previous loader even when connect throws.
            ClassLoader restore = Thread.currentThread().getContextClassLoader();
            for (final ConnectionOptions connectionOption : lazyConnect) {
                CompositeProgressListener currentProgress = progressListenerRef.get();
                if (currentProgress != null) {
                    // Cancelling the progress frame stops the loop, so the remaining startup
                    // connections are not attempted in this session.
                    if (currentProgress.isCanceled()) {
                        break;
                    }
                    currentProgress.beginSubtask("Connecting to " + connectionOption.getMethodHost());
                }
                startedCount.incrementAndGet();
                try {
                    Thread.currentThread().setContextClassLoader(BindingProvider.class.getClassLoader());
                    // A non-null reason means the account was registered but not connected. The
                    // object passed to invokeLater is only run, never started as a thread, and it
                    // hands the reason to handleConnectionFailure.
                    final String reason = connect(connectionOption, true);
                    ThreadUtilities.invokeLater(new Thread("Asking info for " + connectionOption.getMethodId()) {
                        public void run() {
                            if (reason != null) {
                                handleConnectionFailure(reason, connectionOption);
                            }
                        }
                    });
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.showError("Could not set up Shared Database for " + connectionOption.getMethodHost() + ".  This will be removed.\n\nReason: " + e.getMessage(), e);
                    toRemove.add(connectionOption.getMethodId());
                } finally {
                    Thread.currentThread().setContextClassLoader(restore);
                }
            }
            // Reads the current list from preferences, which includes IDs added by saveConnection
            // above, then removes the failed ones.
            List<String> identifiersToSave = new ArrayList<String>(getExistingIdentifiers());
            identifiersToSave.removeAll(toRemove);
            saveIdentifiers(identifiersToSave);
            // The listener exists only if the helper thread created it before this point.
            if (progressListenerRef.get() != null) {
                progressListenerRef.get().setComplete();
            }
        }

        // On login to a server that supports shared databases, a web-service connection is built
        // from the URL and registered under the server's name with an immediate connect. A
        // non-null message means the service was added disconnected or refused as a duplicate, and
        // it is shown as a dialog, or printed during tests. On logout, the child matching the
        // server's account ID is shut down and removed.
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            @Override
            public void loggedIn(GeneiousServerService service, String url) {
                if (!service.supportsSharedDatabase()) {
                    return;
                }

                ServerConnectionOptions options = new ServerConnectionOptions("");
                options.hostOption.setValue(url);
                try {
                    WebServiceConnection connection = (WebServiceConnection) options.createServiceAccessor(new ConnectionSettings() {
                        public void handleException(DatabaseServiceException throwable) {}
                    });
                    ServerAccount account = new ServerAccount(service, connection);
                    String message = registerService(service.getName(), account, true, null);
                    if (message == null) {
                        return; // We could connect
                    }
                    if (!TestGeneious.isRunningTest()) {
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION);
                        dialogOptions.setMoreOptionsButtonText("Technical Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(dialogOptions, getUnavailableMessage(), "<strong>Message from Geneious Server</strong>:\n" + message);
                    } else {
                        System.out.println("Database Unavailable, message from Geneious Server: " + message);
                    }
                } catch (DatabaseServiceException e) {
                    if (!TestGeneious.isRunningTest()) {
                        ErrorUtilities.showErrorWithDetails(getUnavailableMessage(), e, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION, false);
                    } else {
                        throw new IllegalStateException("Database Unavailable, DatabaseServiceException: " + e.getMessage());
                    }
                }
            }

            @Override
            public void loggedOut(GeneiousServerService service) {
                GeneiousService s = getServiceById(ServerAccount.getAccountId(service));
                if (s != null) {
                    s.shutdown();
                    serviceListener.childServiceRemoved(s);
                }
            }

            @Override
            public void initialized(GeneiousServerService service) {
            }
        });
    }

    private String getUnavailableMessage() {
        return "The Geneious Shared Database is unavailable.  You will be unable to access " +
                "shared documents.  However other operations and functions will behave as normal.\n\n" +
                "Reconnect to Geneious Server to try again.";
    }

    /**
     * Synchronized, so the startup loop and the edit and new-connection threads cannot both pass
     * the containsServiceWithId check for one ID. The admin IDs skip that check, leaving
     * duplicates to registerService, which reports "Database already exists". It returns null when
     * it succeeds or skips an existing ID, and otherwise a reason.
     */
    private synchronized String connect(ConnectionOptions options, boolean attemptConnect) throws DatabaseServiceException {
        String id = options.getMethodId();
        if("adminDatabaseConfiguration@ANY_CONNECTION".equals(id) || "adminGSConfiguration@ANY_CONNECTION".equals(id) || !containsServiceWithId(id)) {
            ServerAccount result = new ServerAccount(options, connectionListener, null);
            return registerService(options.getMethodHost(), result, attemptConnect, null);
        }
        return null;
    }

    /**
     * Returns null on success, otherwise the failure or duplicate reason. When replacing a
     * disconnected placeholder, its old reason text is kept for the new placeholder. Otherwise a
     * failed connect shows the connection's own reason. The existing service is removed before the
     * uniqueness check, so reconnecting ID x first drops placeholder x, the filter then accepts x,
     * and the root service is added.
     */
    private String registerService(String serviceName, ServerAccount account, boolean attemptConnect, GeneiousService existingService) {
        String result = null;
        boolean removeExistingFirst = existingService instanceof DisconnectedServerDatabaseService;
        String notConnectedReason = removeExistingFirst ? ((DisconnectedServerDatabaseService)existingService).getReasonNotConnected() : "This account isn't configured to connect on startup.";
        GeneiousService service;
        if(attemptConnect) {
            String connectionFailureReason = account.connection.getReasonNotConnected();
            if(connectionFailureReason == null) {
                service = new RootServerDatabaseService(account, serviceName);
            }
            else {
                result = connectionFailureReason;
                service = new DisconnectedServerDatabaseService(account, serviceName, removeExistingFirst ? notConnectedReason : connectionFailureReason);
            }
        }
        else {
            service = new DisconnectedServerDatabaseService(account, serviceName, notConnectedReason);
        }

        synchronized (uniqueIdFilter) {
            if(existingService != null) {
                serviceListener.childServiceRemoved(existingService);
            }
            if(uniqueIdFilter.accept(service.getUniqueID())) {
                serviceListener.childServiceAdded(service);
            }
            else {
                result = "Database already exists";
            }
        }
        return result;
    }

    @Override
    public String getUniqueID() {
        return "ServerDatabaseConnectionService";
    }

    @Override
    public String getName() {
        return "Shared Databases";
    }

    @Override
    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    /**
     * Lists each vendor that is neither experimental nor SQL_SERVER_LEGACY, and adds MariaDB when
     * the SharedDatabase.enableMariaDb preference is true (it defaults to false). The HTML ordered
     * list it returns is inserted into getHelp.
     */
    String getSetupInstructions() {

        final List<String> vendors = new LinkedList<String>();
        boolean includeMariaDb = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            if((!vendor.experimental && vendor != DatabaseVendor.SQL_SERVER_LEGACY) || (vendor == DatabaseVendor.MARIADB && includeMariaDb)) {
                vendors.add(vendor.description);
            }
        }

        final String databaseString = ProductInfo.getProductName();
        return "<ol>" + "<li>Install your desired database vendor; " + databaseString + " supports " + StringUtilities.humanJoin(vendors) + " database vendors.</li>" +
                "<li>Create your database using the database vendor you installed. The charset used by the database must be UTF-8, or UCS-2 for MS SQL.</li>" +
                "<li>You can now use the \"New database connection\" button and enter your details to start using the database.  If your database has not been set up, " +
                databaseString + " will ask if you want to set up the database.  In order for this to succeed you must have CREATE rights on the database.</li>" +
                "<li>The database is now set up for your own use.  However if you want other users to use it to you will need to set up " +
                "a database user account for each person who should get access to your database.  Each user must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    @Override
    public String getHelp() {
        return "Shared Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " +
                ProductInfo.getProductName() + " to use a relational database follow these steps:" + getSetupInstructions() + "For more information on " +
                "how to use the various features of this plugin please see the manual.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    /**
     * Returns true only when connect returned null. An exception is shown to the user on a client
     * and logged otherwise. Either way the progress moves from indeterminate to 1.0 so the frame
     * can finish.
     */
    private boolean connectWithProgress(final ConnectionOptions newOptions, final boolean connectNow, final ProgressListener progress) {
        progress.setIndeterminateProgress();
        String reason;
        try {
            reason = connect(newOptions, connectNow);
        } catch (DatabaseServiceException e) {
            if(Geneious.isClient()) {
                ErrorUtilities.showError(e.getMessage(), e);
            }
            else {
                Logs.info(e.getMessage());
            }
            reason = e.getMessage();
        }
        progress.setProgress(1.0);
        return reason == null;
    }

    /**
     * Scans the child services in a linear pass, comparing unique IDs exactly.
     */
    private boolean containsServiceWithId(String uniqueId) {
        for (GeneiousService service : getChildServices()) {
            if (service.getUniqueID().equals(uniqueId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(newConnectionAction);
        return actions;
    }

    /**
     * The filter also accepts the connection's own ID, so leaving the identity unchanged is not
     * flagged as a duplicate. On OK the old service is replaced without forcing a connect. The
     * method ID is read from the options and returned even when the dialog is cancelled.
     */
    String editConnection(final String connectionId) {

        final ConnectionOptions options = createConnectionOptions(connectionId, new Filter<String>() {
            @Override
            public boolean accept(String serviceId) {
                return connectionId.equals(serviceId) || uniqueIdFilter.accept(serviceId);
            }
        });

        applyContextFromAdmin(options);

        if (Dialogs.showOptionsDialog(options, "Shared Database Account", false)) {
            reconnectWithDetails(connectionId, options, false, null);
        }
        return options.getMethodId();
    }

    /**
     * Removes the old service and its ID, saves the new options, then connects on a worker thread.
     * The connect happens when it is forced, or when the removed service was connected, since
     * removeConnection returns true then. onFailure runs on that worker thread. If
     * removeConnection throws, for example because the old ID has no service, nothing is saved and
     * an error is shown instead.
     */
    private void reconnectWithDetails(
            String oldId,
            final ConnectionOptions options,
            final boolean connectNow,
            final Runnable onFailure
    ) {
        try {
            boolean removed = removeConnection(oldId);
            saveConnection(options);
            showInTree = true;
            getGeneiousServiceListener().serviceTreeLabelChanged();

            final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getMethodHost() + " with edited details", "Connecting with edited details...");
            new Thread("Connecting shared database with new details") {
                @Override
                public void run() {
                    boolean connectNow2 = connectNow || removed;

                    if (!connectWithProgress(options, connectNow2, progressFrame)) {
                        if(onFailure != null) {
                            onFailure.run();
                        }
                    }
                }
            }.start();
        } catch (final BackingStoreException e) {
            ErrorUtilities.showError("Error saving account details to preferences.", e);
        } catch (final DatabaseServiceException e) {
            Dialogs.showMessageDialog("Failed to edit database details: " + e.getMessage(), "Failed to Edit Database Details");
        }
    }

    /**
     * Restores the options saved under connectionId. When no vendor comes back, the method options
     * are restored directly from the same key. loadConnectionOptions treats a method ID that
     * differs from connectionId as deleted options.
     */
    private ConnectionOptions createConnectionOptions(String connectionId, Filter<String> uniqueIdFilter) {

        ConnectionOptions connectionOptions = new ConnectionOptions("", dataDirectory, uniqueIdFilter);
        connectionOptions.restorePreferences(connectionId, true);
        if (connectionOptions.getMethodVendor().isEmpty()) {
            //backward compatability hack
            connectionOptions.getConnectionMethodOptions().restorePreferences(connectionId, true);
        }
        return connectionOptions;
    }

    /**
     * Returns the first child with a matching unique ID, or null when there is none.
     */
    private GeneiousService getServiceById(String connectionId) {
        GeneiousService serviceToRemove = null;
        for (GeneiousService candidate : getChildServices()) {
            if (candidate.getUniqueID().equals(connectionId)) {
                serviceToRemove = candidate;
                break;
            }
        }
        return serviceToRemove;
    }

    /**
     * Throws when no service has the ID. Under the preferences lock the ID is dropped, saved and
     * flushed; a BackingStoreException from the flush propagates before the service is touched.
     * The service is then shut down, removed, and showInTree updated. Returns true when the
     * removed service was not a disconnected placeholder.
     */
    boolean removeConnection(String connectionId) throws BackingStoreException, DatabaseServiceException {
        GeneiousService service = getServiceById(connectionId);
        if (service == null) {
            throw new DatabaseServiceException("Service does not exist for unique ID: " + connectionId, false);
        }

        synchronized (preferencesLock) {
            Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            existingIdentifiers.remove(connectionId);
            saveIdentifiers(existingIdentifiers);
            getPreferences().flush();

            service.shutdown();
            serviceListener.childServiceRemoved(service);
            showInTree = !existingIdentifiers.isEmpty();
            getGeneiousServiceListener().serviceTreeLabelChanged();
        }
        return !(service instanceof DisconnectedServerDatabaseService);
    }


    /**
     * The dialog uses the shared uniqueIdFilter, so an ID already in use is rejected. After OK a
     * worker thread connects and then saves the options whether or not connecting succeeded, so a
     * failed attempt that left a placeholder is still remembered.
     */
    void createNewConnection() {
        final ConnectionOptions connectionOptions = new ConnectionOptions("", dataDirectory, this.uniqueIdFilter);
        String title = capitalizeWords("New database connection");
        if (Dialogs.showOptionsDialog(connectionOptions, title, true)) {
            final ProgressFrame progressFrame = new ProgressFrame("Connecting to ", "Connecting...");
            new Thread("Create new shared database") {
                @Override
                public void run() {
                    connectWithProgress(connectionOptions, true, progressFrame);
                    saveConnection(connectionOptions);
                    showInTree = true;
                    getGeneiousServiceListener().serviceTreeLabelChanged();
                }
            }.start();
        }
    }

    /**
     * Uppercases the first character and each character that follows whitespace, so "New database
     * connection" becomes "New Database Connection". Other characters keep their case.
     */
    private static String capitalizeWords(String title) {
        StringBuilder sb = new StringBuilder();
        boolean uppercase = true;
        for (char c : title.toCharArray()) {
            if (uppercase) {
                sb.append(Character.toUpperCase(c));
            }
            else {
                sb.append(c);
            }
            uppercase = Character.isWhitespace(c);
        }
        return sb.toString();
    }

}
