/*
 * Builds and reads the settings form for a direct JDBC connection to a shared database: vendor,
 * host, port, database or instance name, optional schema, a user-supplied driver jar, a
 * hand-written connection URL and the transaction isolation level. The constructor lays out the
 * options and wires two listeners that re-derive defaults, labels, visibility and enabled state
 * when the vendor or the driver and URL choices change. It runs each listener once at the end so
 * the first form state matches the current values. Getters such as getConnectionUrl, getServerName
 * and getDatabaseName read those options, with URL parsing when SQL Server integrated security is
 * detected. createBackend gets a driver from loadDriver, which checks and copies the jar into the
 * data directory through prepareDriverFile and caches drivers in a static map, then builds a
 * connection pool.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Branding;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.UniqueIdChecker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options for enabling a connection to the database.
 */

final class DirectConnectionOptions extends ConnectionMethodOptions {

    /**
     * Each entry is the one shared DatabaseVendorOptionValue for its vendor; getDatabaseVendor
     * casts the selected value back to read its vendor.
     */
    private final Options.ComboBoxOption<DatabaseVendorOptionValue> databaseVendorOption;
    final Options.StringOption hostOption;
    private final Options.StringOption databaseNameOption;
    /**
     * Blank label that indents the schema row; it is shown and hidden together with the schema
     * fields.
     */
    private final Options.Option<String, ? extends JComponent> spacerLabel;
    private final Options.StringOption schemaOption;
    private final Options.BooleanOption customSchemaOption;
    private final Options.IntegerOption portOption;
    private final Options.BooleanOption customPortOption;
    private final Options.BooleanOption useOwnDriverOption;
    private final Options.BooleanOption useCustomClassOption;
    private final Options.StringOption connectionPrefixOption;
    private final Options.StringOption driverClassNameOption;
    private final Options.FileSelectionOption driverFileOption;
    private final Options.BooleanOption useCustomUrlOption;
    private final Options.StringOption customUrlOption;
    private final Options.BooleanOption serializableOption;
    /**
     * Folder under which HSQL databases are created and into which custom driver jars are copied.
     */
    private final File dataDirectory;
    /**
     * May be null, in which case verifyOptionsAreValid skips the duplicate-account check.
     */
    private final UniqueIdChecker<String> uniqueIdChecker;

    public DirectConnectionOptions(String preferenceNameSuffix, File dataDirectory) {
        this(preferenceNameSuffix, dataDirectory, null);
    }

    public DirectConnectionOptions(String preferenceNameSuffix, File dataDir, UniqueIdChecker<String> uniqueIdChecker) {
        super(preferenceNameSuffix);
        this.dataDirectory = dataDir;
        this.uniqueIdChecker = uniqueIdChecker;

        // Added first so the integrated-security notice sits above the other fields;
        // windowsAuthenticationChecker controls its visibility.
        LabelOption windowsAuthenticationLabel = addLabelWithIcon("<html><i>User credentials will be provided by Windows</i><html>", IconUtilities.getIcons("info16.png"));

        hostOption = addStringOption("host", "Host:", "");
        databaseNameOption = addStringOption("databaseName", "Database Name:", "");


        Option hsqlRemoteLabel;
        Option hsqlLabel;

        // The spacer, schema field and Custom checkbox share one row; the schema field can be
        // edited only while Custom is ticked and otherwise shows Default schema.
        beginAlignHorizontally(null, false);
        spacerLabel = addLabel("           ");
        schemaOption = addStringOption("schema", "Schema Name:", "");
        schemaOption.setDisabledValue("Default schema");
        schemaOption.setFillHorizontalSpace(false);
        customSchemaOption = addBooleanOption("customSchema", "Custom", false);
        //noinspection unchecked
        customSchemaOption.addDependent((Option) schemaOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // The 0 to 65535 range is the TCP port range; while Custom is unticked the field is
        // disabled and vendorChangedListener sets its disabled value to the vendor's default port.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        endAlignHorizontally();
        //noinspection unchecked
        customPortOption.addDependent((Option) portOption, true);

        // Preference that lets the experimental MariaDB vendor appear in the list.
        boolean showMariaDb = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);

        List<DatabaseVendorOptionValue> vendorOptionValues = new ArrayList<DatabaseVendorOptionValue>();
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            // Parsed as !experimental || (showMariaDb && MARIADB): non-experimental vendors always
            // appear, and of the experimental ones only MariaDB, and only when the preference is
            // on.
            if(!vendor.experimental || showMariaDb && vendor == DatabaseVendor.MARIADB) {
                vendorOptionValues.add(DatabaseVendorOptionValue.of(vendor));
            }
        }
        databaseVendorOption = addComboBoxOption("databaseVendor", "Database Type:", vendorOptionValues, DatabaseVendorOptionValue.of(DatabaseVendor.getDefault()));
        // Notice shown only while the local HSQL vendor is selected; the remote HSQL notice below
        // follows the same rule for HSQL_REMOTE.
        hsqlLabel = addLabel("<html>If it does not already exist, this database will be created in<br> your Geneious data directory.<br><br>" +
                "<b>Note</b>: Other users are able to connect and share documents if<ol><li>Your database is connected.</li>" +
                "<li>They specify the same username/password.</li></ol><html>");

        hsqlRemoteLabel = addLabel("<html><i>" + DatabaseVendor.HSQL_REMOTE.description + "</i> connects to another user's shared<br> database" +
                " that has been created using the <i>" + DatabaseVendor.HSQL.description + "</i> option.<br><br>" +
                "<b>Note</b>: Connections are only possible if the user<br>has Geneious running and connected to the database.<html>");

        beginAlignHorizontally("", false);

        // The disabled value of true pairs with vendorChangedListener disabling this checkbox for
        // vendors that require a custom driver, so for those vendors the option reads as ticked.
        useOwnDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useOwnDriverOption.setAdvanced(true);
        useOwnDriverOption.setDisabledValue(true);

        JButton helpButton = createHelpButton("Custom driver required for MySQL", DRIVER_HELP_TEXT);
        addCustomComponent(helpButton).setAdvanced(true);
        endAlignHorizontally();

        driverFileOption = addFileSelectionOption("customDriverLocation", "Driver .jar file:", "");
        driverFileOption.setSelectionType(JFileChooser.FILES_ONLY);
        driverFileOption.setAdvanced(true);
        driverFileOption.setDisabledValue("");

        useCustomClassOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        useCustomClassOption.setAdvanced(true);
        //noinspection unchecked
        useOwnDriverOption.addDependent((Option) useCustomClassOption, true);

        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name:", "");
        driverClassNameOption.setAdvanced(true);

        connectionPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix:", "");
        connectionPrefixOption.setAdvanced(true);
        //noinspection unchecked
        useCustomClassOption.addDependent((Option) driverClassNameOption, true);
        //noinspection unchecked
        useCustomClassOption.addDependent((Option) connectionPrefixOption, true);
        // When disabled this checkbox reads false, and its class name and prefix fields then show
        // the vendor defaults set as their disabled values.
        useCustomClassOption.setDisabledValue(false);

        // Re-derives everything tied to the vendor: default port, driver class and URL prefix as
        // disabled values, whether a custom driver is optional, the schema row and instance-name
        // label when isBoracle is true, and the HSQL-specific fields and notices.
        SimpleListener vendorChangedListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseVendor vendor = getDatabaseVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                connectionPrefixOption.setDisabledValue(vendor.defaultPrefix);
                useOwnDriverOption.setEnabled(!vendor.requiresCustomDriver);
                boolean isBoracle = vendor == DatabaseVendor.ORACLE;
                spacerLabel.setVisible(isBoracle);
                schemaOption.setVisible(isBoracle);
                customSchemaOption.setVisible(isBoracle);
                databaseNameOption.setLabelComponent(new JLabel(isBoracle ? "Instance Name:" : "Database Name:"));

                // HSQL databases are local files under the data directory, so host and custom port
                // are disabled for that vendor.
                hostOption.setEnabled(vendor != DatabaseVendor.HSQL);
                customPortOption.setEnabled(vendor != DatabaseVendor.HSQL);

                hsqlLabel.setVisible(vendor == DatabaseVendor.HSQL);

                hsqlRemoteLabel.setVisible(vendor == DatabaseVendor.HSQL_REMOTE);
            }
        };
        databaseVendorOption.addChangeListener(vendorChangedListener);
        // Run once now because the listener fires only on later changes; without this the form
        // would not match the default vendor.
        vendorChangedListener.objectChanged();
        //noinspection unchecked
        useOwnDriverOption.addDependent((Option) driverFileOption, true);

        beginAlignHorizontally("", false);

        useCustomUrlOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
        useCustomUrlOption.setAdvanced(true);
        useCustomUrlOption.setDisabledValue(false);
        //noinspection unchecked
        useOwnDriverOption.addDependent((Option) useCustomUrlOption, true);

        helpButton = createHelpButton("Using a custom connection string", CUSTOM_URL_HELP_TEXT);
        addCustomComponent(helpButton).setAdvanced(true);
        endAlignHorizontally();

        customUrlOption = addStringOption("customUrl", "Connection URL:", "");
        customUrlOption.setAdvanced(true);
        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) customUrlOption, true);

        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) connectionPrefixOption, false);
        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) hostOption, false);
        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) portOption, false);
        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) customPortOption, false);
        //noinspection unchecked
        useCustomUrlOption.addDependent((Option) databaseNameOption, false);

        serializableOption = addBooleanOption("serializable", "Use serializable transactions", false);
        serializableOption.setAdvanced(true);
        serializableOption.setDisabledValue(false);
        serializableOption.setDescription("Most users will not need to change this.  It may be required if your server uses a bin logging level of STATEMENT.");

        // Blank disabled values for the credentials, which windowsAuthenticationChecker disables
        // under integrated security.
        usernameOption.setDisabledValue("");
        passwordOption.setDisabledValue("");

        // Recomputes the integrated-security state and the MySQL and MariaDB-only visibility of
        // the serializable option; it is registered on every option that isIntegratedSecurity or
        // the vendor check reads.
        SimpleListener windowsAuthenticationChecker = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean integratedSecurity = isIntegratedSecurity();

                usernameOption.setEnabled(!integratedSecurity);
                passwordOption.setEnabled(!integratedSecurity);
                windowsAuthenticationLabel.setVisible(integratedSecurity);

                serializableOption.setVisible(getDatabaseVendor() == DatabaseVendor.MYSQL || getDatabaseVendor() == DatabaseVendor.MARIADB);
            }
        };

        databaseVendorOption.addChangeListener(windowsAuthenticationChecker);
        useOwnDriverOption.addChangeListener(windowsAuthenticationChecker);
        useCustomClassOption.addChangeListener(windowsAuthenticationChecker);
        driverClassNameOption.addChangeListener(windowsAuthenticationChecker);
        useCustomUrlOption.addChangeListener(windowsAuthenticationChecker);
        customUrlOption.addChangeListener(windowsAuthenticationChecker);

        // Applied once immediately so the initial enabled and visible state matches the current
        // option values.
        windowsAuthenticationChecker.objectChanged();
    }

    /**
     * True only when all five hold: SQL Server vendor, own driver, custom class set to the
     * Microsoft JDBC driver class, custom URL, and the URL containing integratedsecurity=t in any
     * letter case, so ;integratedSecurity=true matches.
     */
    private boolean isIntegratedSecurity() {
        return getDatabaseVendor() == DatabaseVendor.SQL_SERVER &&
                useOwnDriverOption.getValue() && useCustomClassOption.getValue() &&
                "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driverClassNameOption.getValue()) &&
                useCustomUrlOption.getValue() &&
                customUrlOption.getValue().toLowerCase().contains("integratedsecurity=t");
    }

    private JButton createHelpButton(String title, final String text) {
        return GuiUtilities.createHelpButton(title, text);
    }

    private boolean isUsingCustomDriver() {
        return useOwnDriverOption.getValue();
    }

    String getUsername() {
        return usernameOption.getValue();
    }

    /**
     * All three arguments must be non-null to turn the custom driver on; if any is null both
     * checkboxes are unticked and the stored class, prefix and file are left as they were. The
     * driver is loaded at once, so a bad jar surfaces here as DriverLoadException.
     */
    void setCustomDriver(String className, String connectionPrefix, String driverLocation) throws DriverLoadException {
        boolean customDriver = className != null && connectionPrefix != null && driverLocation != null;
        useOwnDriverOption.setValue(customDriver);
        useCustomClassOption.setValue(customDriver);
        if (customDriver) {
            connectionPrefixOption.setValue(connectionPrefix);
            driverClassNameOption.setValue(className);
            driverFileOption.setValue(driverLocation);
            loadDriver();
        }
    }

    /**
     * Ticks the custom URL checkbox unconditionally; it does not tick Use your own driver, on
     * which that checkbox depends.
     */
    void setCustomUrl(String url) {
        useCustomUrlOption.setValue(true);
        customUrlOption.setValue(url);
    }

    void setUsername(String username) {
        usernameOption.setValue(username);
    }

    String getPassword() {
        return passwordOption.getPassword();
    }

    void setPassword(String password) {
        passwordOption.setPassword(password);
    }

    DatabaseVendor getDatabaseVendor() {
        return ((DatabaseVendorOptionValue) databaseVendorOption.getValue()).vendor;
    }

    void setDatabaseVendor(DatabaseVendor vendor) {
        // of returns the cached instance, so the combo box receives the same object it was built
        // with.
        databaseVendorOption.setValue(DatabaseVendorOptionValue.of(vendor));
    }

    @Override
    protected String getServerName() {
        if (isIntegratedSecurity()) {
            String url = customUrlOption.getValue();
            int hostStartIndex = url.indexOf("//");
            int hostEndIndex = url.indexOf(";");
            if (hostStartIndex != -1 && hostEndIndex != -1) {
                String host = url.substring(hostStartIndex + 2, hostEndIndex);
                int portIndex = host.indexOf(":");
                if (portIndex != -1) {
                    host = host.substring(0, portIndex);
                }
                return host;
            }
            return DEFAULT_HOST;
        }

        // A custom URL may leave the host blank, in which case a placeholder name is returned
        // instead of an empty string.
        if(useCustomUrlOption.getValue() && hostOption.getValue().trim().length() == 0) {
            return DEFAULT_HOST;
        }

        return hostOption.getValue();
    }

    @Override
    public String getConnectionUrl() {
        // HSQL ignores host, port and custom URL: the URL is the prefix plus the absolute path of
        // a file named after the database inside the data directory's hsqlDatabases folder.
        if (((DatabaseVendorOptionValue) databaseVendorOption.getValue()).vendor == DatabaseVendor.HSQL) {
            File file = new File(getHsqlDirectory(), databaseNameOption.getValue());
            return connectionPrefixOption.getValue() + file.getAbsolutePath();
        }
        if (useCustomUrlOption.getValue()) {
            return customUrlOption.getValue();
        }
        // For host db1, port 5432 and name lab this gives the prefix followed by db1:5432/lab.
        return connectionPrefixOption.getValue() + hostOption.getValue() + ":" + getPort() + "/" + databaseNameOption.getValue();
    }

    private File getHsqlDirectory() {
        // Building an HSQL URL creates this folder on first use.
        File hsqlDirectory = new File(dataDirectory, "hsqlDatabases");
        if (!hsqlDirectory.exists()) {
            hsqlDirectory.mkdirs();
        }
        return hsqlDirectory;
    }

    @Override
    protected String getDisplayName() {
        // Distribution builds show only the database name; other builds append @ and the server
        // name.
        if (PrivateApiUtilities.isRunningFromADistribution()) {
            return getDatabaseName();
        }
        return getDatabaseName() + "@" + getServerName();
    }

    @Override
    public ServerDatabaseBackend createBackend(DatabaseExceptionHandler databaseExceptionHandler) throws DatabaseServiceException {
        try {
            // The schema is passed only when Custom is ticked, otherwise null. loadDriver runs
            // even without a custom driver, using whatever class name driverClassNameOption
            // reports.
            return new DirectAccessor(new ConnectionPool(getUsername(), getPassword(), getDatabaseVendor(),
                    getTransactionIsolation(), getConnectionUrl(), loadDriver(), customSchemaOption.getValue() ? schemaOption.getValue() : null), databaseExceptionHandler);
        } catch (DriverLoadException e) {
            // Driver failures become a DatabaseServiceException that keeps the DriverLoadException
            // as its cause.
            throw new DatabaseServiceException(e, "Could not load driver", false);
        }
    }

    private String getCustomDriverClassName() {
        return driverClassNameOption.getValue();
    }

    private String getCustomDriverPath() {
        // Empty when no custom driver is chosen.
        return isUsingCustomDriver() ? driverFileOption.getValue() : "";
    }

    /**
     * Wraps the driver jar in a URLClassLoader whose parent is this class's loader, so classes
     * reachable from the plugin remain visible; on a malformed URL the stack trace is printed and
     * the plugin's own loader is returned.
     */
    private ClassLoader createDriverClassLoader() {
        ClassLoader cl = getClass().getClassLoader();
        try {
            URL jarUrl = new File(this.getCustomDriverPath()).toURL();
            cl = new URLClassLoader(new URL[]{jarUrl}, getClass().getClassLoader());
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        return cl;
    }

    /**
     * Returns null when the driver file is ready or not needed, otherwise a user-facing error. On
     * success it may rewrite the stored driver path so it points inside the data directory.
     */
    private String prepareDriverFile() {
        if (!isUsingCustomDriver()) {
            return null;
        }
        if (getCustomDriverPath().equals("")) {
            DatabaseVendor vendor = getDatabaseVendor();
            if (vendor.requiresCustomDriver) {
                return "To connect to a " + vendor.description + " database, you must supply a driver in the advanced options. " + DRIVER_HELP_TEXT;
            }
            return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
        }
        File driver = new File(this.getCustomDriverPath());
        // A saved path that no longer exists is repaired by reusing a file of the same name in the
        // data directory and saving the corrected path.
        if (!driver.exists()) {
            File newLoc = new File(dataDirectory, driver.getName());
            if (newLoc.exists()) {
                driverFileOption.setValue(newLoc.getAbsolutePath());
                savePreferences();
                return null;
            }
            return "The specified driver file doesn't exist: " + driver;
        }
        if (!driver.getParentFile().getAbsoluteFile().equals(dataDirectory.getAbsoluteFile())) {
            //the driver is outside the data directory, so copy it in there
            if (!dataDirectory.exists()) {
                dataDirectory.mkdir();
            }
            // For example /tmp/driver.jar is copied to driver.jar in the data directory, replacing
            // any file of that name.
            File newLoc = new File(dataDirectory.getAbsolutePath() + File.separator + driver.getName());
            try {
                FileUtilities.copyFile(driver, newLoc, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                driverFileOption.setValue(newLoc.getAbsolutePath());
            } catch (IOException e1) {
                return "Error loading driver from " + newLoc + ": " + e1.getMessage();
            }
        }
        return null;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Custom URL mode needs only the URL; otherwise username, host and database name are
        // required, and a value that is blank after trimming counts as missing.
        List<String> missingFieldNames = new LinkedList<String>();
        Options.StringOption[] mandatoryFields;
        if(useCustomUrlOption.getValue()) {
            mandatoryFields = new Options.StringOption[] {customUrlOption };
        }
        else {
            mandatoryFields = new Options.StringOption[] {usernameOption, hostOption, databaseNameOption};
        }
        for(Options.StringOption field : mandatoryFields) {
            if(field.getValue().trim().length() == 0) {
                missingFieldNames.add(field.getLabel());
            }
        }
        if (!missingFieldNames.isEmpty()) {
            // Labels are joined as shown on the form, so two missing fields give: The following
            // required fields are missing: Host:, Database Name:.
            return "The following required field" + (missingFieldNames.size() == 1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missingFieldNames) + ".";
        }
        if (uniqueIdChecker != null && !uniqueIdChecker.isUnique(getAccountId())) {
            return "You have already set up this account.";
        }
        // Run last, so the file copy and preference save it may perform happen only after the
        // field and uniqueness checks pass.
        return prepareDriverFile();
    }

    // loaded drivers, keyed by driver class name
    private static final Map<String, Driver> driversCache = new HashMap<String, Driver>();

    /**
     * Holds the static cache lock for the whole load, so concurrent calls for one class name load
     * it once. The cache is keyed by class name only: a later request with the same name gets the
     * cached Driver without checking the jar path, and prepareDriverFile is skipped.
     */
    Driver loadDriver() throws DriverLoadException {
        synchronized (driversCache) {
            String driverClassName = getCustomDriverClassName();
            Driver cachedDriver = driversCache.get(driverClassName);
            if (cachedDriver != null) {
                return cachedDriver;
            }
            String error = prepareDriverFile();
            if (error != null) {
                // Any message from prepareDriverFile, including a missing driver, is reported
                // under this prefix.
                throw new DriverLoadException("Error copying driver file: " + error);
            }
            ClassLoader loader = createDriverClassLoader();
            try {
                Driver driver = ConnectionPool.createDriver(loader, driverClassName);
                driversCache.put(driverClassName, driver);
                return driver;
            } catch (ClassNotFoundException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (InstantiationException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (IllegalAccessException e) {
                throw new DriverLoadException("Error loading driver", e);
            }
        }
    }

    String getHost() {
        return hostOption.getValue();
    }

    void setHost(String host) {
        hostOption.setValue(host);
    }

    private int getPort() {
        return portOption.getValue();
    }

    void setConnectionPrefix(String connectionPrefix) {
        connectionPrefixOption.setValue(connectionPrefix);
    }

    String getDatabaseName() {
        // Under integrated security the name is read from databaseName= in the URL up to the next
        // ; or the end, with the key matched case-sensitively. For example
        // ;databaseName=Lab;integratedSecurity=true gives Lab; with no key the default name is
        // returned.
        if (isIntegratedSecurity()) {
            String url = customUrlOption.getValue();
            String databaseNameKey = "databaseName=";
            int keyIndex = url.indexOf(databaseNameKey);
            if (keyIndex == -1) {
                return DEFAULT_DATABASE_NAME;
            }
            String databaseName = url.substring(keyIndex + databaseNameKey.length());
            int endIndex = databaseName.indexOf(";");
            if (endIndex != -1) {
                databaseName = databaseName.substring(0, endIndex);
            }
            return databaseName;
        }
        // A custom URL may leave the name blank, so the default name stands in for display.
        if (useCustomUrlOption.getValue() && databaseNameOption.getValue().length() == 0) {
            return DEFAULT_DATABASE_NAME;
        }
        return databaseNameOption.getValue();
    }

    void setDatabaseName(String databaseName) {
        databaseNameOption.setValue(databaseName);
    }


    /**
     * Combo box value wrapping a vendor; of hands out one instance per vendor from a synchronized
     * map, so repeated lookups return the same object.
     */
    private static class DatabaseVendorOptionValue extends Options.OptionValue {
        private final DatabaseVendor vendor;
        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> instances = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();
        static DatabaseVendorOptionValue of(DatabaseVendor vendor) {
            synchronized (instances) {
                if(!instances.containsKey(vendor)) {
                    instances.put(vendor, new DatabaseVendorOptionValue(vendor));
                }
                return instances.get(vendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor vendor) {
            super(vendor.shortName, vendor.description);
            this.vendor = vendor;
        }
    }

    @Override
    public String toString() {
        return getAccountId();
    }

    /**
     * Serializable isolation applies only to MySQL and MariaDB with the option ticked, matching
     * the visibility rule in windowsAuthenticationChecker; every other case uses READ_COMMITTED.
     */
    public int getTransactionIsolation() {
        if(((DatabaseVendorOptionValue) databaseVendorOption.getValue()).vendor == DatabaseVendor.MYSQL || ((DatabaseVendorOptionValue) databaseVendorOption.getValue()).vendor == DatabaseVendor.MARIADB) {
            if(serializableOption.getValue()) {
                return Connection.TRANSACTION_SERIALIZABLE;
            }
        }
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    /**
     * Shown behind the driver help button and appended to the error when a vendor that requires a
     * custom driver has none.
     */
    private static final String DRIVER_HELP_TEXT = Branding.getProductName() + " comes bundled with drivers for all supported databases except, due to license constraints, MySQL. To connect to a MySQL database, download and unpack Connector/J from " +
            "the <a href=\"http://www.mysql.com/products/connector/j/\">MySQL website</a>. You need a file called <i>mysql-connector-java-5.1.0-bin.jar</i> or similar. If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";

    private static final String CUSTOM_URL_HELP_TEXT = Branding.getProductName() + " will normally use the host URL, port and database name to construct the connection URL using the most common JDBC format.  However " +
            "you may need to specify your own when using a custom driver.\n\n" +
            "This can also be done to take advantage of some of the advanced features of some JDBC drivers.  See the driver documentation for more details.";

    /**
     * Fallbacks used when the database name or host cannot be taken from the form or the URL.
     */
    private static final String DEFAULT_DATABASE_NAME = "GeneiousDB";
    static final private String DEFAULT_HOST = "Server";

}
