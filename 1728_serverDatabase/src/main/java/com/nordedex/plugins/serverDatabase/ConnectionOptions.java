/*
 * Builds an options page that holds two connection-method child pages, direct SQL and server, plus
 * a page chooser whose value is the key of the active child. Queries for id, name, value, host and
 * vendor, as well as connect and validation, are all passed to whichever child the chooser
 * currently selects. The two static factories build administrator-configured instances from
 * settings objects and mark them admin-created, which locks the chooser. Equality and hashing look
 * only at the selected method's id.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.utilities.Checker;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

public class ConnectionOptions extends Options {

    /**
     * Its string value is one of the two child keys, and getConnectionMethodOptions uses it to
     * look up the active child page.
     */
    final Option methodChooser;
    private final BooleanOption connectOnStartupOption;
    private final BooleanOption adminCreatedOption;

    public static final String SERVER_CHILD_KEY = "server";
    public static final String DIRECT_CHILD_KEY = "direct";
    public static final String CONNECT_ON_STARTUP_KEY = "connectOnStartup";
    public static final String ADMIN_DATABASE_CONFIG_KEY = "adminDatabaseConfiguration@ANY_CONNECTION";
    public static final String ADMIN_GS_CONFIG_KEY = "adminGSConfiguration@ANY_CONNECTION";

    ConnectionOptions(String databaseKey, File driverDirectory) {
        this(databaseKey, driverDirectory, null);
    }

    ConnectionOptions(String databaseKey, File driverDirectory, Checker<String> uniqueIdChecker) {
        // With a fresh direct page, adminCreated false and direct preselected, the user can still
        // switch methods.
        this(databaseKey, new DirectConnectionOptions(databaseKey, driverDirectory, uniqueIdChecker), null, null, false, DIRECT_CHILD_KEY);
    }

    ConnectionOptions(String databaseKey, ServerConnectionOptions serverConnectionOptions, File driverDirectory) {
        // The direct page is built from driverDirectory in the private constructor, and
        // adminCreated true disables the chooser.
        this(databaseKey, null, driverDirectory, serverConnectionOptions, true, SERVER_CHILD_KEY);
    }

    ConnectionOptions(String databaseKey, DirectConnectionOptions driverDirectOptions) {
        this(databaseKey, driverDirectOptions, null, null, true, DIRECT_CHILD_KEY);
    }

    /**
     * Either direct or driverDirectory must be non-null. The assert is only checked when
     * assertions are enabled, so otherwise a null directory reaches DirectConnectionOptions. Both
     * children are always added, so switching pages always has a target.
     */
    private ConnectionOptions(String databaseKey, DirectConnectionOptions direct, File driverDirectory, ServerConnectionOptions server, boolean adminCreated, String selected) {
        super(ServerDatabasePlugin.class, databaseKey);
        DirectConnectionOptions direct1;
        if (direct != null) {
            direct1 = direct;
        } else {
            assert driverDirectory != null;
            direct1 = new DirectConnectionOptions(databaseKey, driverDirectory);
        }
        addChildOptions(DIRECT_CHILD_KEY, "Direct SQL Connection", "", direct1);
        ServerConnectionOptions server1;
        if (server != null) {
            server1 = server;
        } else {
            server1 = new ServerConnectionOptions(databaseKey);
        }
        addChildOptions(SERVER_CHILD_KEY, "Geneious Server Database", "", server1);
        methodChooser = addChildOptionsPageChooser("method", "Connection Method:", Collections.emptyList(), PageChooserType.BUTTONS, false);
        // Any selected value other than the two child keys, including null, falls back to the
        // direct page.
        if(Objects.equals(selected, DIRECT_CHILD_KEY) || Objects.equals(selected, SERVER_CHILD_KEY)) {
            methodChooser.setValueFromString(selected);
        } else {
            methodChooser.setValueFromString(DIRECT_CHILD_KEY);
        }
        // Admin-created instances cannot switch connection method.
        methodChooser.setEnabled(!adminCreated);

        connectOnStartupOption = addBooleanOption(CONNECT_ON_STARTUP_KEY, "Connect account on start up", true);

        // The flag is hidden, and its listener reacts only to true. Setting it back to false does
        // not re-enable the chooser or clear its description.
        adminCreatedOption = addBooleanOption("adminCreated", "Created by an Administrator", false);
        adminCreatedOption.setVisible(false);
        adminCreatedOption.addChangeListener(() -> {
                    if (adminCreatedOption.getValue()) {
                        methodChooser.setEnabled(false);
                        methodChooser.setDescription("Configured by an administrator using 'geneious.properties'");
                    }
                }
        );
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the database type string is not exactly a
     * DatabaseVendor constant name. The resulting options use an empty database key and do not
     * connect on startup.
     */
    public static ConnectionOptions fromConnectionSettings(DatabaseConnectionSettings connectionSettings, File driverDirectory) throws DriverLoadException {
        DatabaseVendor vendor = DatabaseVendor.valueOf(connectionSettings.getDatabaseType());
        DirectConnectionOptions direct = new DirectConnectionOptions("", driverDirectory);
        if (connectionSettings.hasUser()) {
            direct.setUser(connectionSettings.getUser(), true);
        }
        direct.setAdminCreated(true);
        direct.setDatabaseName(connectionSettings.getDatabaseName());
        direct.setHost(connectionSettings.getHost());
        direct.setPortAdminProvided(connectionSettings.getPort());
        direct.setDatabaseVendor(vendor);
        if (connectionSettings.hasPassword()) {
            direct.setVendorWithDriverLocation(vendor, connectionSettings.getPassword());
            direct.setDriverAdminProvided(true);
        }
        // This constructor already disables the chooser. setAdminCreated then fires the listener,
        // which also sets the explanatory description.
        ConnectionOptions options = new ConnectionOptions("", direct);
        options.setAdminCreated(true);
        options.connectOnStartupOption.setValue(false);
        return options;
    }

    /**
     * Always preselects the server page through the server constructor, with an empty database key
     * and connect-on-startup set to true.
     */
    public static ConnectionOptions fromServerConnectionSettings(ServerConnectionSettings serverSettings, File directory) {
        ServerConnectionOptions serverOptions = new ServerConnectionOptions("");
        serverOptions.setHost(serverSettings.getHost());
        serverOptions.setHostAdminProvided(true);
        serverOptions.setAdminCreated(true);
        if(serverSettings.hasPort()) {
            serverOptions.setPort(serverSettings.getPort(), true);
        } else {
            serverOptions.setSslAdminProvided(false);
        }
        if (serverSettings.hasContext()) {
            serverOptions.setContext(serverSettings.getContext(), true);
        } else {
            serverOptions.setContextAdminProvided(false);
        }
        if (serverSettings.hasSsl()) {
            serverOptions.setSslSettings(serverSettings.isSsl(), true);
        } else {
            serverOptions.setPortAdminProvided(false);
        }
        ConnectionOptions options = new ConnectionOptions("", serverOptions, directory);
        options.setAdminCreated(true);
        options.connectOnStartupOption.setValue(true);
        return options;
    }

    /**
     * The chooser value is turned into a string and used as the child key. An
     * IllegalStateException is thrown if that key does not map to a ConnectionMethodOptions.
     */
    ConnectionMethodOptions getConnectionMethodOptions() {
        Options options = getChildOptions().get(methodChooser.getValue().toString());
        if (options instanceof ConnectionMethodOptions) {
            return (ConnectionMethodOptions) options;
        }
        throw new IllegalStateException("At least one ConnectionMethodOptions should have been chosen");
    }

    /**
     * Two instances with the same method id are equal even when their hosts or other settings
     * differ. The null check and class check run first, so comparing with null or a subclass gives
     * false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionOptions that = (ConnectionOptions) o;
        if (!getMethodId().equals(that.getMethodId())){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single value that equals compares, which keeps equal instances in the
        // same hash bucket.
        return Objects.hash(getMethodId());
    }

    String getMethodId() {
        return getConnectionMethodOptions().getId();
    }

    String getMethodName() {
        return getConnectionMethodOptions().getDisplayName();
    }

    /**
     * The cast throws ClassCastException if the active child's value option holds something other
     * than a String.
     */
    String getMethodValue() {
        return (String) getConnectionMethodOptions().valueOption.getValue();
    }

    String getMethodHost() {
        return getConnectionMethodOptions().getHost();
    }

    String getMethodVendor() {
        return getConnectionMethodOptions().getVendor();
    }

    /**
     * This is a string comparison of the chooser value against the server key, so any value other
     * than exactly that key means direct.
     */
    boolean isServerSelected() {
        return methodChooser.getValueAsString().equals(SERVER_CHILD_KEY);
    }

    boolean isConnectOnStartup() {
        return connectOnStartupOption.getValue();
    }

    DatabaseAccessor connect(ConnectionSettings connectionSettings) throws DatabaseServiceException {
        return getConnectionMethodOptions().connect(connectionSettings);
    }

    /**
     * Changing the hidden option triggers the listener registered in the constructor.
     */
    private void setAdminCreated(boolean adminCreated) {
        adminCreatedOption.setValue(adminCreated);
    }

    @Override
    public String verifyOptionsAreValid() {
        return getConnectionMethodOptions().verifyOptionsAreValid();
    }

}
