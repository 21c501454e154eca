/*
 * Builds the settings form for a direct JDBC connection and turns its values into a connection
 * URL, a loaded Driver and finally a ServerDatabaseApi. The constructor lays out the fields, then
 * wires dependencies and two change listeners so that fallback values, enabled state and
 * visibility follow the chosen vendor and the custom driver and custom URL switches. connect
 * gathers credentials, vendor, isolation level, URL, driver and optional schema into a
 * ConnectionPool. loadDriver checks the driver jar, copying it into the data directory when
 * needed, before loading the class, and keeps one Driver per class name in a static cache shared
 * by all instances.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Validator;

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
import javax.swing.JLabel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options for connecting directly to a database server through a JDBC driver.
 */
@SuppressWarnings({"CloneableClassInSecureContext", "MagicConstant"})
final class DirectConnectionOptions extends ConnectionMethodOptions {
    // Holds shared DatabaseVendorOptionValue instances from forVendor, so a vendor set in code and
    // the one in the vendor list are the same object.
    private final ComboBoxOption<DatabaseVendorOptionValue> vendorOption;
    final StringOption hostOption;
    private final StringOption databaseNameOption;
    // Blank spacer label, shown only for ORACLE together with the schema row, which keeps that row
    // lined up with the fields above it.
    private final Option<String, ? extends JComponent> instanceLabel;
    private final StringOption schemaOption;
    private final BooleanOption customSchemaOption;
    private final IntegerOption portOption;
    private final BooleanOption customPortOption;
    private final BooleanOption useOwnDriverOption;
    private final BooleanOption useCustomClassOption;
    private final StringOption connectionPrefixOption;
    private final StringOption driverClassNameOption;
    private final FileSelectionOption driverFileOption;
    private final BooleanOption useCustomUrlOption;
    private final StringOption customUrlOption;
    private final BooleanOption serializableOption;

    // Destination for copied driver jars and parent of the hsqlDatabases folder used for HSQL
    // URLs.
    private final File dataDirectory;
    // May be null, as with the two-argument constructor; when set, verifyOptionsAreValid rejects
    // any account name it reports as invalid.
    private final Validator<String> accountValidator;

    // Shown by the driver help button and also appended to the validation error when the selected
    // vendor requires a custom driver but no jar was given.
    private static final String mysqlDriverHelp =
            ProductInfo.getProductName() + " comes bundled with drivers for all supported databases except, due to license " +
                    "constraints, MySQL. " +
                    "To connect to a MySQL database, download and unpack Connector/J from " +
                    "the <a href=\"http://www.mysql.com/products/connector/j/\">MySQL website</a>. " +
                    "You need a file called <i>mysql-connector-java-5.1.0-bin.jar</i> or similar. " +
                    "If you are using a driver other than Connector/J, you may also have to set a custom " +
                    "driver class name and URL prefix in the options below.";

    private static final String customUrlHelp =
                ProductInfo.getProductName() + " will normally use the host URL, port and database name to construct the connection URL " +
                    "using the most common JDBC format.  However you may need to specify your own when using a " +
                    "custom driver.\n\nThis can also be " +
                    "done to take advantage of some of the advanced features of some JDBC drivers.  See the driver " +
                    "documentation for more details.";

    // Passes a null validator, so this form never checks for an account that is already set up.
    public DirectConnectionOptions(String savedOptions, File dataDirectory) {
        this(savedOptions, dataDirectory, null);
    }
    
    public DirectConnectionOptions(final String savedOptions, final File dataDirectory, Validator<String> accountValidator) {
        super(savedOptions);
        this.dataDirectory = dataDirectory;
        this.accountValidator = accountValidator;
        // Kept as a local so dependencyListener can show it only when integrated security is
        // detected.
        LabelOption option = addLabelWithIcon("<html><i>User credentials will be provided by Windows</i><html>", IconUtilities.getIcons("info16.png"));
        hostOption = addStringOption("host", "Host:", "");
        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        beginAlignHorizontally(null, false);
        instanceLabel = addLabel("           ");
        schemaOption = addStringOption("schema", "Schema Name:", "");
        // While "Custom" is unchecked the field shows this text, and connect passes a null schema
        // instead of reading it.
        schemaOption.setDisabledValue("Default schema");
        schemaOption.setFillHorizontalSpace(false);
        customSchemaOption = addBooleanOption("customSchema", "Custom", false);
        customSchemaOption.addDependent(schemaOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // Accepts 0 to 65535; while custom_port is off the vendor listener supplies the vendor's
        // default port as the fallback value.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        endAlignHorizontally();
        customPortOption.addDependent(portOption, true);

        List<DatabaseVendorOptionValue> vendors = new ArrayList<DatabaseVendorOptionValue>();
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            // The HSQL vendors are not offered for direct connections.
            if(vendor != DatabaseVendor.HSQL && vendor != DatabaseVendor.HSQL_REMOTE) {
                DatabaseVendorOptionValue optionValue = DatabaseVendorOptionValue.forVendor(vendor);
                vendors.add(optionValue);
            }
        }
        // Offers every vendor except the two HSQL ones, with DatabaseVendor.getDefault()
        // preselected.
        vendorOption = addComboBoxOption("databaseVendor", "Database Type:", vendors, DatabaseVendorOptionValue.forVendor(DatabaseVendor.getDefault()));
        final Option hsqlNote = addLabel("<html>If it does not already exist, this database will be created in<br> your Geneious data directory.<br><br><b>Note</b>: Other users are able to connect and share documents if<ol><li>Your database is connected.</li><li>They specify the same username/password.</li></ol><html>");
        final Option remoteNote = addLabel("<html><i>" + DatabaseVendor.HSQL_REMOTE.description + "</i> connects to another user's shared<br> database that has been created using the <i>"+
                DatabaseVendor.HSQL.description + "</i> option.<br><br><b>Note</b>: Connections are only possible if the user<br>" +
        "has Geneious running and connected to the database.<html>");

        beginAlignHorizontally("", false);
        useOwnDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useOwnDriverOption.setAdvanced(true);
        // When the checkbox is disabled, as for a vendor with requiresCustomDriver set, it reads
        // as true, so the custom-driver path and its jar check are forced.
        useOwnDriverOption.setDisabledValue(true);
        {
            JButton helpButton = createHelpButton("Custom driver required for MySQL", mysqlDriverHelp);
            addCustomComponent(helpButton).setAdvanced(true);
        }
        endAlignHorizontally();
        driverFileOption = addFileSelectionOption("customDriverLocation", "Driver .jar file:", "");
        driverFileOption.setSelectionType(0);
        driverFileOption.setAdvanced(true);
        driverFileOption.setDisabledValue("");
        useCustomClassOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        useCustomClassOption.setAdvanced(true);
        useOwnDriverOption.addDependent(useCustomClassOption, true);

        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name:", "");
        driverClassNameOption.setAdvanced(true);
        connectionPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix:", "");
        connectionPrefixOption.setAdvanced(true);
        useCustomClassOption.addDependent(driverClassNameOption, true);
        useCustomClassOption.addDependent(connectionPrefixOption, true);
        // While own-driver is off, this reads false, so class name and prefix use the per-vendor
        // fallback values set by the vendor listener.
        useCustomClassOption.setDisabledValue(false);

        // Pushes the selected vendor's default port, driver class and URL prefix into the fallback
        // values of those fields and switches Oracle and HSQL specific parts of the form. Example:
        // choosing ORACLE shows the schema row and relabels the database field "Instance Name:".
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseVendor selected = getDatabaseVendor();
                portOption.setDisabledValue(selected.defaultPort);
                driverClassNameOption.setDisabledValue(selected.defaultDriverClassName);
                connectionPrefixOption.setDisabledValue(selected.defaultPrefix);

                useOwnDriverOption.setEnabled(!selected.requiresCustomDriver);
                boolean isOracle = selected == DatabaseVendor.ORACLE;
                instanceLabel.setVisible(isOracle);
                schemaOption.setVisible(isOracle);
                customSchemaOption.setVisible(isOracle);
                databaseNameOption.setLabelComponent(new JLabel(isOracle ? "Instance Name:" : "Database Name:"));
                hostOption.setEnabled(selected != DatabaseVendor.HSQL);
                customPortOption.setEnabled(selected != DatabaseVendor.HSQL);
                hsqlNote.setVisible(selected == DatabaseVendor.HSQL);
                remoteNote.setVisible(selected == DatabaseVendor.HSQL_REMOTE);
            }
        };
        vendorOption.addChangeListener(listener);
        // Run once now so the form matches the preselected vendor before any change event fires.
        listener.objectChanged();

        useOwnDriverOption.addDependent(driverFileOption, true);

        beginAlignHorizontally("", false);
        useCustomUrlOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
        useCustomUrlOption.setAdvanced(true);
        useCustomUrlOption.setDisabledValue(false);
        useOwnDriverOption.addDependent(useCustomUrlOption, true);
        {
            JButton helpButton = createHelpButton("Using a custom connection string", customUrlHelp);
            addCustomComponent(helpButton).setAdvanced(true);
        }
        endAlignHorizontally();
        customUrlOption = addStringOption("customUrl", "Connection URL:", "");
        customUrlOption.setAdvanced(true);
        useCustomUrlOption.addDependent(customUrlOption, true);
        // The false flag makes these dependents work in reverse: checking "custom connection URL"
        // disables prefix, host, port, custom port and database name, since the URL replaces them.
        useCustomUrlOption.addDependent(connectionPrefixOption, false);
        useCustomUrlOption.addDependent(hostOption, false);
        useCustomUrlOption.addDependent(portOption, false);
        useCustomUrlOption.addDependent(customPortOption, false);
        useCustomUrlOption.addDependent(databaseNameOption, false);

        serializableOption = addBooleanOption("serializable", "Use serializable transactions", false);
        serializableOption.setAdvanced(true);
        serializableOption.setDisabledValue(false);
        serializableOption.setDescription("Most users will not need to change this.  It may be required if your server uses a bin logging level of STATEMENT.");

        // Username and password read as empty while disabled for integrated security.
        usernameOption.setDisabledValue("");
        passwordOption.setDisabledValue("");

        // Recomputes integrated-security state and the MYSQL-only serializable checkbox; it is
        // registered on every option that isIntegratedSecurityOnSqlServer reads, so any of them
        // changing refreshes the form.
        SimpleListener dependencyListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean integrated = isIntegratedSecurityOnSqlServer();
                usernameOption.setEnabled(!integrated);
                passwordOption.setEnabled(!integrated);

                option.setVisible(integrated);
                serializableOption.setVisible(vendorOption.getValue().vendor == DatabaseVendor.MYSQL);
            }
        };
        vendorOption.addChangeListener(dependencyListener);
        useOwnDriverOption.addChangeListener(dependencyListener);
        useCustomClassOption.addChangeListener(dependencyListener);
        driverClassNameOption.addChangeListener(dependencyListener);
        useCustomUrlOption.addChangeListener(dependencyListener);
        customUrlOption.addChangeListener(dependencyListener);
        // Initial run so credentials and labels match the loaded values.
        dependencyListener.objectChanged();
    }

    private boolean isIntegratedSecurityOnSqlServer() {
        return (getDatabaseVendor() == DatabaseVendor.SQL_SERVER && useOwnDriverOption.getValue() && useCustomClassOption.getValue() &&
        "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driverClassNameOption.getValue()) && useCustomUrlOption.getValue() &&
        customUrlOption.getValue().toLowerCase().contains("integratedsecurity=t"));
    }

    private JButton createHelpButton(String title, String help) {
        return GuiUtilities.createHelpButton(title, help);
    }

    private boolean isUsingCustomDriver() {
        return useOwnDriverOption.getValue();
    }

    String getUsername() {
        return usernameOption.getValue();
    }

    // Sets the switches and fields, then loads right away, so a bad jar or class name is reported
    // now as DriverLoadException. A class name already in the cache returns the cached driver
    // without touching the jar.
    void configureCustomDriver(String className, String urlPrefix, String driverJarFile) throws DriverLoadException {
        useOwnDriverOption.setValue(true);
        useCustomClassOption.setValue(true);
        connectionPrefixOption.setValue(urlPrefix);
        driverClassNameOption.setValue(className);
        driverFileOption.setValue(driverJarFile);
        loadDriver();
    }

    void setCustomUrl(String customUrl) {
        useCustomUrlOption.setValue(true);
        customUrlOption.setValue(customUrl);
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
        return vendorOption.getValue().vendor;
    }

    void setDatabaseVendor(DatabaseVendor vendor) {
        vendorOption.setValue(DatabaseVendorOptionValue.forVendor(vendor));
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getServerName() {
        if(isIntegratedSecurityOnSqlServer()) {
            String customUrl = customUrlOption.getValue();
            int start = customUrl.indexOf("//");
            int end = customUrl.indexOf(";");
            if(start == -1 || end == -1) {
                return "Server";
            }
            String host = customUrl.substring(start + 2, end);
            int portStart = host.indexOf(":");
            if(portStart != -1) {
                host = host.substring(0, portStart);
            }
            return host;
        }
        if (useCustomUrlOption.getValue() && hostOption.getValue().trim().length() == 0) {
            return "Server";
        } else {
            return hostOption.getValue();
        }
    }

    // HSQL builds prefix plus the absolute path of the database name inside hsqlDatabases. A
    // custom URL is returned as typed. Otherwise prefix, host, port and name are joined. Example:
    // prefix P, host "db1", port 5432, name "lab" gives P + "db1:5432/lab".
    @Override
    public String getConnectionUrl() {
        if(vendorOption.getValue().vendor == DatabaseVendor.HSQL) {
            File hsqlDataLocation = new File(getHsqlDirectory(), databaseNameOption.getValue());
            return connectionPrefixOption.getValue() + hsqlDataLocation.getAbsolutePath();
        } else if(useCustomUrlOption.getValue()) {
            return customUrlOption.getValue();
        } else {
            return connectionPrefixOption.getValue() + hostOption.getValue() + ":" + getPort() + "/" + databaseNameOption.getValue();
        }
    }

    // Creates the folder on demand so the HSQL URL points at an existing directory.
    private File getHsqlDirectory() {
        File hsqlDatabasesDirectory = new File(dataDirectory, "hsqlDatabases");
        if(!hsqlDatabasesDirectory.exists()) {
            hsqlDatabasesDirectory.mkdirs();
        }
        return hsqlDatabasesDirectory;
    }

    // Example: database "lab" on host "db1" becomes "lab@db1" outside a distribution, and just
    // "lab" in a distribution.
    @Override    
    protected String getDefaultAccountName() {
        if (PrivateApiUtilities.isRunningFromADistribution()) {
            return getDatabaseName();
        } else {
            // Outside a distribution, the server is added to tell accounts apart
            return getDatabaseName() + "@" + getServerName();
        }
    }

    @Override
    public ServerDatabaseApi connect(ExceptionTranslator translator) throws DatabaseServiceException {
        try {
            // Schema is passed only when "Custom" is checked, otherwise null. A driver failure is
            // rethrown as DatabaseServiceException with the message "Could not load driver".
            return new DatabaseServiceImpl(new ConnectionPool(getUsername(), getPassword(), getDatabaseVendor(), getTransactionIsolation(), getConnectionUrl(), loadDriver(), customSchemaOption.getValue() ? schemaOption.getValue() : null), translator);
        } catch (DriverLoadException e) {
            throw new DatabaseServiceException(e, "Could not load driver", false);
        }
    }

    private String getDriverClassName() {
        return driverClassNameOption.getValue();
    }

    // Empty when no custom driver is used; the loader built from it then points at the working
    // directory, and class lookup still goes to this class's loader first.
    private String getDriverFilePath() {
        return isUsingCustomDriver() ? driverFileOption.getValue() : "";
    }

    // Wraps the jar in a URLClassLoader whose parent is this class's loader. If the URL cannot be
    // formed, this class's own loader is returned instead.
    private ClassLoader createDriverClassLoader() {
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            URL jarUrl = new File(getDriverFilePath()).toURL();
            classLoader = new URLClassLoader(new URL[]{jarUrl}, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return classLoader;
    }

    // Returns null on success or a message. Without a custom driver nothing is checked. An empty
    // path gives a vendor-specific message. A missing file is looked up by name in the data
    // directory and, if found, adopted and saved. A file found elsewhere is copied in, overwriting
    // any copy, and the option is repointed. Example: "/tmp/drv.jar" becomes
    // dataDirectory/drv.jar.
    private String validateDriverFile() {
        if(isUsingCustomDriver()) {
            if(getDriverFilePath().equals("")) {
                DatabaseVendor selectedVendor = getDatabaseVendor();
                if(selectedVendor.requiresCustomDriver) {
                    return "To connect to a " + selectedVendor.description + " database, you must supply a driver in the advanced options. " + mysqlDriverHelp;
                }
                return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
            } else {
            File driverFile = new File(getDriverFilePath());
                if(!driverFile.exists()) {
                    File driverDataDirFile = new File(dataDirectory, driverFile.getName());
                    if(driverDataDirFile.exists()) {
                        driverFileOption.setValue(driverDataDirFile.getAbsolutePath());
                        savePreferences();
                        return null;
                    }
                    return "The specified driver file doesn't exist: " + driverFile;
                }
                if(!driverFile.getParentFile().getAbsoluteFile().equals(dataDirectory.getAbsoluteFile())) {
                    //File is not in the data directory, so copy it there.
                    if(!dataDirectory.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dataDirectory.mkdir();
                    }
                    File targetFile = new File(dataDirectory.getAbsolutePath() + File.separator + driverFile.getName());
                    try {
                        FileUtilities.copyFile(driverFile, targetFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                    } catch (IOException e) {
                        return "Error loading driver from "+targetFile+": " + e.getMessage();
                    }
                    driverFileOption.setValue(targetFile.getAbsolutePath());
                }
            }
        }
        return null;
    }

    // Checks in order: required fields, which are only the URL when a custom URL is used and
    // otherwise username, host and database; then duplicate accounts; then the driver file. The
    // last check may copy files as a side effect. Blank host and database give "The following
    // required fields are missing: " followed by both labels.
    @Override
    public String verifyOptionsAreValid() {
        List<String> missing = new LinkedList<String>();
        for(StringOption option : useCustomUrlOption.getValue() ? new StringOption[]{customUrlOption} : new StringOption[]{usernameOption, hostOption, databaseNameOption}) {
            if (option.getValue().trim().length() == 0) {
                missing.add(option.getLabel());
            }
        }
        if(!missing.isEmpty()) {
            return "The following required field" + (missing.size() == 1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missing) + ".";
        }

        if(accountValidator != null) {
            if(!accountValidator.isValid(getAccountName())) {
                return "You have already set up this account.";
            }
        }

        String driverError = validateDriverFile();
        if(driverError != null) {
            return driverError;
        }
        return null;
    }

    // Static and keyed only by class name, so once a class is loaded the same Driver is reused by
    // every instance, even if another jar is chosen later. Access is guarded by locking on the map
    // itself.
    private static final Map<String, Driver> driverCache = new HashMap<String, Driver>();
    // Used when a custom URL leaves the database name empty or lacks a databaseName parameter.
    private static final String defaultDatabaseName = "GeneiousDB";

    // A cache hit returns at once without checking the jar. A miss validates or copies the jar,
    // builds the loader, loads the class and caches it. The whole sequence holds the cache lock,
    // so concurrent loads run one at a time.
    Driver loadDriver() throws DriverLoadException {
        synchronized(driverCache) {
            String className = getDriverClassName();
            Driver driver = driverCache.get(className);
            if(driver != null) {
                return driver;
            }
            String loadLibraryError = validateDriverFile();
            if (loadLibraryError != null) {
                throw new DriverLoadException("Error copying driver file: " + loadLibraryError);
            }
            ClassLoader loader = createDriverClassLoader();
            try {
                driver = ConnectionPool.loadDriver(loader, className);
            } catch (ClassNotFoundException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (InstantiationException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (IllegalAccessException e) {
                throw new DriverLoadException("Error loading driver", e);
            }
            driverCache.put(className, driver);
            return driver;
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

    void setConnectionPrefix(String prefix) {
        connectionPrefixOption.setValue(prefix);
    }

    // Under integrated security, reads the text after a case-sensitive "databaseName=" up to the
    // next ";" or the end. Example: "...;databaseName=lab;x=1" gives "lab"; if the parameter is
    // absent the result is "GeneiousDB".
    String getDatabaseName() {
        if(isIntegratedSecurityOnSqlServer()) {
            String customUrl = customUrlOption.getValue();
            String paramName = "databaseName=";
            int start = customUrl.indexOf(paramName);
            if(start == -1) {
                return defaultDatabaseName;
            }
            String s = customUrl.substring(start + paramName.length());
            int end = s.indexOf(";");
            if(end != -1) {
                s = s.substring(0, end);
            }
            return s;
        }
        if (useCustomUrlOption.getValue() && databaseNameOption.getValue().length() == 0) {
            return defaultDatabaseName;
        }
        return databaseNameOption.getValue();
    }

    void setDatabaseName(String databaseName) {
        databaseNameOption.setValue(databaseName);
    }

    // One instance per vendor, created lazily and kept in a static map under its own lock. This
    // lets the vendor list, its default and setDatabaseVendor all refer to the same object.
    private static class DatabaseVendorOptionValue extends OptionValue {
        private final DatabaseVendor vendor;

        private final static Map<DatabaseVendor, DatabaseVendorOptionValue> vendorOptionValues = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();

        static DatabaseVendorOptionValue forVendor(DatabaseVendor vendor) {
            synchronized (vendorOptionValues) {
                if(!vendorOptionValues.containsKey(vendor)) {
                    vendorOptionValues.put(vendor, new DatabaseVendorOptionValue(vendor));
                }
                return vendorOptionValues.get(vendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor vendor) {
            super(vendor.shortName, vendor.description);
            this.vendor = vendor;
        }
    }

    // Shows the account name wherever this form is rendered as text.
    @Override
    public String toString() {
        return getAccountName();
    }

    // SERIALIZABLE only for MYSQL with the box checked. A stale checked value under any other
    // vendor still yields READ_COMMITTED.
    public int getTransactionIsolation() {
        if(vendorOption.getValue().vendor == DatabaseVendor.MYSQL && serializableOption.getValue()) {
            return Connection.TRANSACTION_SERIALIZABLE;
        } else {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
    }
}
