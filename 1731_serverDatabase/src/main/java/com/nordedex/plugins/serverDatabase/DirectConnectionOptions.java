/*
 * Builds the option panel for connecting directly to a JDBC database server, and turns the chosen
 * settings into a connection URL, a loaded JDBC driver and a DirectAccessor. The constructor
 * creates every option and wires change listeners that switch visibility, enabled state and
 * disabled values whenever the vendor, driver, URL or admin choices change. Two of those listeners
 * run once at the end of the constructor so the panel starts out matching the defaults. Setters
 * such as applyVendorAndDriver, setCustomDriver and setUsername push settings supplied from
 * elsewhere into the same options. loadDriver relies on prepareDriverFile to check the driver jar
 * and copy it into the data directory, then loads the class through a dedicated class loader and
 * keeps the instance in a static cache that all instances share; createAccessor builds on
 * loadDriver and getConnectionUrl.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Checker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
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
 * Every option below is created once in the constructor, and afterwards only its value, enabled
 * state, disabled value or visibility changes; the hidden boolean options hold admin-supplied
 * state as option values that the listeners react to.
 */
final class DirectConnectionOptions extends ConnectionMethodOptions {

    private final ComboBoxOption<DatabaseVendorOptionValue> vendorOption;
    public static final String ADMIN_CONFIGURED_NOTE = "Configured by an administrator using 'geneious.properties'";
    private final StringOption hostOption;
    private final StringOption databaseNameOption;
    /**
     * Blank label that indents the schema row; it is shown only for DatabaseVendor.ORACLE, along
     * with the schema field and its Custom box.
     */
    private final Option<String, ? extends JComponent> spacerLabelOption;
    private final StringOption schemaOption;
    /**
     * While unticked, the schema field is disabled and shows "Default schema", and createAccessor
     * passes null instead of the schema text.
     */
    private final BooleanOption customSchemaOption;
    private final IntegerOption portOption;
    private final BooleanOption customPortOption;
    private final BooleanOption ownDriverOption;
    private final BooleanOption customClassAndPrefixOption;
    private final StringOption connectionPrefixOption;
    private final StringOption driverClassNameOption;
    /**
     * Hidden option holding the driver path as it was supplied to applyVendorAndDriver, before
     * prepareDriverFile may point driverFileOption at a copy inside dataDir.
     */
    protected final StringOption originalDriverLocationOption;
    protected final FileSelectionOption driverFileOption;
    private final BooleanOption customUrlToggleOption;
    private final StringOption customUrlOption;
    private final BooleanOption serializableOption;
    private final BooleanOption windowsAuthOption;
    /**
     * Directory that custom driver jars are copied into and under which the hsqlDatabases
     * directory is created.
     */
    private final File dataDir;
    /**
     * May be null, in which case verifyOptionsAreValid skips the duplicate-account check.
     */
    private final Checker<String> uniqueIdChecker;
    /**
     * Shown by the help button beside "Use your own driver", and also appended to the error from
     * prepareDriverFile when a vendor that requires a custom driver has no jar.
     */
    private static final String mysqlDriverNote = ApplicationInfo.getApplicationName() + " comes bundled with drivers for all supported databases except, due to license constraints, MySQL.<br><br>" +
            "To connect to a MySQL database, download and unpack Connector/J ZIP archive from the <a href=\"https://dev.mysql.com/downloads/connector/j/5.1.html\">MySQL website</a>. " +
            ApplicationInfo.getApplicationName() + " supports any 5.1.* version (for example, version 5.1.48). Once you’ve done this, " +
            "choose the file called mysql-connector-java-5.1.48-bin.jar or similar as the \"Driver .jar file\" in the advanced Shared Database connection options.<br><br>" +
            "If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";
    private static final String customUrlNote = ApplicationInfo.getApplicationName() + " will normally use the host URL, port and database name to construct the connection URL using the most common JDBC format.  However you may need to specify your own when using a custom driver.\n\n" +
            "This can also be done to take advantage of some of the advanced features of some JDBC drivers.  See the driver documentation for more details.";
    /**
     * The two prefixes keep cache keys built from a file path apart from keys built from a class
     * name, so the two can never collide in driverCache.
     */
    private static final String locationPrefix = "location:";
    private static final String namePrefix = "name:";
    /**
     * When true, getConnectionId returns a fixed id, the host field is disabled, and the database
     * name, vendor and Windows authentication options are disabled through their dependencies.
     */
    private final BooleanOption adminCreatedOption;
    //is the entire user provided from the geneious.properties settings
    private final BooleanOption userAdminProvidedOption;
    /**
     * When true, the listener registered in the constructor forces "Use your own driver" on and
     * locks both it and the driver file field.
     */
    private final BooleanOption driverLocationAdminProvidedOption;


    /**
     * Passes a null checker, so this form never rejects a connection as a duplicate.
     */
    public DirectConnectionOptions(final String preferenceNameSuffix, File dataDirForUser) {
        this(preferenceNameSuffix, dataDirForUser, null);
    }

    public DirectConnectionOptions(final String preferenceNameSuffix, File dataDirForUser, final Checker<String> uniqueIdChecker) {
        super(preferenceNameSuffix);
        this.dataDir = dataDirForUser;
        this.uniqueIdChecker = uniqueIdChecker;
        // Hidden and shown by connectionFieldsListener, which shows it only while
        // usesIntegratedSecurity() is true.
        final LabelOption windowsAuthNote = addLabelWithIcon("<html><i>User credentials will be provided by Windows</i><html>",
                IconUtilities.getIcons("info16.png"));

        hostOption = addStringOption("host", "Host:", "");

        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        // Places the spacer, the schema field and its Custom box on one row.
        beginAlignHorizontally(null, false);
        {
            spacerLabelOption = addLabel("           ");


            schemaOption = addStringOption("schema", "Schema Name:", "");
            schemaOption.setDisabledValue("Default schema");
            schemaOption.setFillHorizontalSpace(false);
            customSchemaOption = addBooleanOption("customSchema", "Custom", false);
            // The schema field is editable only while Custom is ticked; otherwise it falls back to
            // its disabled value.
            customSchemaOption.addDependent(schemaOption, true);
        }
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        {
            // The range 0 to 65535 matches valid TCP ports; the default 0 is not used while Custom
            // is unticked, because the vendor listener sets the vendor's default port as the
            // disabled value.
            portOption = addIntegerOption("port", "", 0, 0, 65535);
            customPortOption = addBooleanOption("custom_port", "Custom", false);
        }
        endAlignHorizontally();
        customPortOption.addDependent(portOption, true);

        // Non-experimental vendors are always offered; an experimental vendor is offered only when
        // it is DatabaseVendor.MARIADB and the SharedDatabase.enableMariaDb preference is true.
        boolean allowMariaDb = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);
        List<DatabaseVendorOptionValue> supportedVendors = new ArrayList<DatabaseVendorOptionValue>();
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            if (!vendor.experimental || (allowMariaDb && vendor == DatabaseVendor.MARIADB)) {
                supportedVendors.add(DatabaseVendorOptionValue.forVendor(vendor));
            }
        }
        // forVendor returns one cached object per vendor, so this default is the same instance
        // that was placed in the list for that vendor.
        DatabaseVendorOptionValue defaultVendor = DatabaseVendorOptionValue.forVendor(DatabaseVendor.getDefault());
        vendorOption = addComboBoxOption("databaseVendor", "Database Type:", supportedVendors, defaultVendor);

        windowsAuthOption = addBooleanOption("useWindowsAuthentication", "Use Windows Authentication", false);
        // Sets the initial visibility for the default vendor; the vendor listener repeats the same
        // test on every change.
        windowsAuthOption.setVisible(defaultVendor.vendor == DatabaseVendor.SQL_SERVER);

        final Option hsqlNote = addLabel("<html>If it does not already exist, this database will be created in<br> your Geneious data directory.<br><br>" +
                "<b>Note</b>: Other users are able to connect and share documents if<ol><li>Your database is connected.</li><li>They specify the same username/password.</li></ol><html>");

        final Option hsqlRemoteNote = addLabel("<html><i>" + DatabaseVendor.HSQL_REMOTE.description + "</i>" +
                " connects to another user's shared<br> database that has been created using the <i>" + DatabaseVendor.HSQL.description + "</i>" +
                " option.<br><br><b>Note</b>: Connections are only possible if the user<br>has Geneious running and connected to the database.<html>");

        beginAlignHorizontally("", false);
        {
            ownDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
            ownDriverOption.setAdvanced(true);
            // A disabled value of true means that whenever this box is locked, for example for a
            // vendor that requires a custom driver, it reads as ticked and a custom jar is
            // expected.
            ownDriverOption.setDisabledValue(true);
            JButton mysqlInstructionsButton = createHelpButton("Custom driver required for MySQL", mysqlDriverNote);
            
            addCustomComponent(mysqlInstructionsButton).setAdvanced(true);
        }
        endAlignHorizontally();

        driverFileOption = addFileSelectionOption("customDriverLocation", "Driver .jar file:", "");
        driverFileOption.setSelectionType(JFileChooser.FILES_ONLY);
        driverFileOption.setAdvanced(true);
        driverFileOption.setDisabledValue("");
        
        // Hidden; it records the path before any copy is made, and its disabled value is empty.
        originalDriverLocationOption = addStringOption("originalDriverLocation", "Driver location before maybe copying", "");
        originalDriverLocationOption.setVisible(false);
        originalDriverLocationOption.setDisabledValue("");

        customClassAndPrefixOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        customClassAndPrefixOption.setAdvanced(true);
        // The custom class and prefix choice is available only while the user's own driver is in
        // use.
        ownDriverOption.addDependent(customClassAndPrefixOption, true);

        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name:", "");
        driverClassNameOption.setAdvanced(true);

        connectionPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix:", "");
        connectionPrefixOption.setAdvanced(true);

        customClassAndPrefixOption.addDependent(driverClassNameOption, true);
        customClassAndPrefixOption.addDependent(connectionPrefixOption, true);
        // While this box is unticked, the class name and prefix fields are disabled and report the
        // vendor defaults that the vendor listener stores as their disabled values; loadDriver and
        // getConnectionUrl therefore read vendor defaults without any special case.
        customClassAndPrefixOption.setDisabledValue(false);

        adminCreatedOption = addBooleanOption("adminCreated", "Created by an Administrator", false);
        adminCreatedOption.setVisible(false);
        userAdminProvidedOption = addBooleanOption("userAdminProvided", "Is user provided by an Administrator", false);
        userAdminProvidedOption.setVisible(false);
        driverLocationAdminProvidedOption = addBooleanOption("driverLocationAdminProvided", "Is driver location provided by an Administrator", false);
        driverLocationAdminProvidedOption.setVisible(false);
        // Re-evaluates the host field's enabled state when the admin flag changes; the expression
        // must match the one in the vendor listener, because either listener may run last.
        adminCreatedOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseVendor vendor = getVendor();
                //HSQL is still creating database files locally
                hostOption.setEnabled(vendor != DatabaseVendor.HSQL && !adminCreatedOption.getValue());

            }
        });
        // When an administrator supplies the driver location, the own-driver box is forced on and
        // locked, and the current jar path is frozen as the file field's disabled value so the
        // locked field still reports that path.
        driverLocationAdminProvidedOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                final boolean driverLocationAdminProvided = driverLocationAdminProvidedOption.getValue();
                ownDriverOption.setDisabledValue(driverLocationAdminProvided);
                ownDriverOption.setEnabled(!driverLocationAdminProvided);
                if(driverLocationAdminProvided) {
                    driverFileOption.setDisabledValue(driverFileOption.getValue());
                }
                driverFileOption.setEnabled(!driverLocationAdminProvided);
            }
        });
        // Vendor listener: it copies the vendor's default port, driver class and URL prefix into
        // disabled values so that unticked custom fields follow the vendor, and it toggles the
        // vendor-specific fields and notes.
        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseVendor vendor = getVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                connectionPrefixOption.setDisabledValue(vendor.defaultPrefix);

                windowsAuthOption.setVisible(vendor == DatabaseVendor.SQL_SERVER);

                // Vendors that require a custom driver lock the box, and its disabled value of
                // true then forces a custom jar.
                ownDriverOption.setEnabled(!vendor.requiresCustomDriver);

                boolean isOracle = (vendor == DatabaseVendor.ORACLE);
                spacerLabelOption.setVisible(isOracle);
                schemaOption.setVisible(isOracle);
                customSchemaOption.setVisible(isOracle);

                // DatabaseVendor.ORACLE labels this field "Instance Name:"; every other vendor
                // uses "Database Name:".
                databaseNameOption.setLabelComponent(new JLabel(isOracle ? "Instance Name:" : "Database Name:"));
                hostOption.setEnabled(vendor != DatabaseVendor.HSQL && !adminCreatedOption.getValue());
                customPortOption.setEnabled(vendor != DatabaseVendor.HSQL);

                hsqlNote.setVisible(vendor == DatabaseVendor.HSQL);
                hsqlRemoteNote.setVisible(vendor == DatabaseVendor.HSQL_REMOTE);
            }
        };

        vendorOption.addChangeListener(listener);
        // Run once by hand so the panel reflects the default vendor before any change event
        // occurs.
        listener.objectChanged();

        // The jar path can be edited only while "Use your own driver" is ticked.
        ownDriverOption.addDependent(driverFileOption, true);

        beginAlignHorizontally("", false);
        {
            customUrlToggleOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
            customUrlToggleOption.setAdvanced(true);
            customUrlToggleOption.setDisabledValue(false);
            // A custom URL is offered only together with the user's own driver.
            ownDriverOption.addDependent(customUrlToggleOption, true);

            addCustomComponent(createHelpButton("Using a custom connection string", customUrlNote)).setAdvanced(true);
        }
        endAlignHorizontally();

        customUrlOption = addStringOption("customUrl", "Connection URL:", "");
        customUrlOption.setAdvanced(true);
        customUrlToggleOption.addDependent(customUrlOption, true);
        // Passing false makes each of these fields editable only while the custom URL is off,
        // because the URL then supplies prefix, host, port and database name itself.
        customUrlToggleOption.addDependent(connectionPrefixOption, false);
        customUrlToggleOption.addDependent(hostOption, false);
        customUrlToggleOption.addDependent(portOption, false);
        customUrlToggleOption.addDependent(customPortOption, false);
        customUrlToggleOption.addDependent(databaseNameOption, false);
        // Admin-created connections lock the database name, vendor and Windows authentication
        // choices.
        adminCreatedOption.addDependent(databaseNameOption, false);
        adminCreatedOption.addDependent(vendorOption, false);
        adminCreatedOption.addDependent(windowsAuthOption, false);

        serializableOption = addBooleanOption("serializable", "Use serializable transactions", false);
        serializableOption.setAdvanced(true);
        serializableOption.setDisabledValue(false);
        serializableOption.setDescription("Most users will not need to change this.  " +
                "It may be required if your server uses a bin logging level of STATEMENT.");
        // Recomputes the credential fields: the username is disabled under integrated security or
        // when it was supplied by an administrator, with its current value frozen as the disabled
        // value in the latter case; the password is disabled under integrated security; the
        // serializable option is visible only for DatabaseVendor.MYSQL and DatabaseVendor.MARIADB.
        final SimpleListener connectionFieldsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                final boolean usesIntegratedSecurity = usesIntegratedSecurity();
                if(userAdminProvidedOption.getValue()) {
                    usernameOption.setDisabledValue(usernameOption.getValue());
                }
                usernameOption.setEnabled(!usesIntegratedSecurity && !userAdminProvidedOption.getValue());
                passwordOption.setEnabled(!usesIntegratedSecurity);
                windowsAuthNote.setVisible(usesIntegratedSecurity);
                serializableOption.setVisible(vendorOption.getValue().vendor == DatabaseVendor.MYSQL || vendorOption.getValue().vendor == DatabaseVendor.MARIADB);
            }
        };

        // Registered on the vendor and on each option that usesIntegratedSecurity() reads, so the
        // credential fields follow every change to those inputs.
        vendorOption.addChangeListener(connectionFieldsListener);
        ownDriverOption.addChangeListener(connectionFieldsListener);
        customClassAndPrefixOption.addChangeListener(connectionFieldsListener);
        driverClassNameOption.addChangeListener(connectionFieldsListener);
        customUrlToggleOption.addChangeListener(connectionFieldsListener);
        customUrlOption.addChangeListener(connectionFieldsListener);
        windowsAuthOption.addChangeListener(connectionFieldsListener);
        // Disabled credentials read as empty strings, so integrated security sends no username or
        // password unless setUsername has stored a disabled value.
        usernameOption.setDisabledValue("");
        passwordOption.setDisabledValue("");
        // Initial run, so the credential fields match the defaults before any change event.
        connectionFieldsListener.objectChanged();
    }

    public void setDatabaseName(final String databaseName) {
        databaseNameOption.setValue(databaseName);
    }
    public void setAdminCreated(boolean isAdminCreated) {
        adminCreatedOption.setValue(isAdminCreated);
    }

    public boolean isWindowsAuthentication() {
        return windowsAuthOption.getValue();
    }

    public void setWindowsAuthentication(boolean windowsAuthentication) {
        windowsAuthOption.setValue(windowsAuthentication);
    }

    @Override
    public final String getConnectionId() {
        // All admin-created configurations share this one id whatever their host or user, so
        // uniqueIdChecker treats them as a single account and toString shows this id.
        if (adminCreatedOption.getValue()) {
            return "adminDatabaseConfiguration@ANY_CONNECTION";
        }
        return super.getConnectionId();
    }

    /**
     * True in two cases, because && binds tighter than ||: a Microsoft SQL Server vendor with its
     * own driver, custom class and prefix, and a custom URL containing "integratedsecurity=t" in
     * any case (for example ";integratedSecurity=true"); or DatabaseVendor.SQL_SERVER with the
     * Windows authentication box ticked.
     */
    public boolean usesIntegratedSecurity() {
        return DatabaseVendor.isMicrosoftSqlServer(getVendor()) && ownDriverOption.getValue() && customClassAndPrefixOption.getValue() &&
                customUrlToggleOption.getValue() && customUrlOption.getValue().toLowerCase().contains("integratedsecurity=t")
                || vendorOption.getValue().vendor == DatabaseVendor.SQL_SERVER && windowsAuthOption.getValue();
    }

    private JButton createHelpButton(final String title, final String url) {
        return GuiUtilities.createHelpButton(title, url);
    }

    private boolean usesOwnDriver() {
        return ownDriverOption.getValue();
    }

    String getUsername() {
        return usernameOption.getValue();
    }

    /**
     * Sets the vendor and, when driverPath is not null, the driver path, then loads the driver. A
     * non-empty path locks the own-driver box on, while an empty path unlocks it with a disabled
     * value of false. If loading fails, the earlier vendor, own-driver, original-path and file
     * settings are put back before the exception is rethrown.
     */
    void applyVendorAndDriver(DatabaseVendor databaseVendor,String driverPath) throws DriverLoadException {
        DatabaseVendor oldVendor = getVendor();
        setVendor(databaseVendor);
        boolean oldOwnDriver = ownDriverOption.getValue();
        boolean oldOwnDriverEnabledState = ownDriverOption.isEnabled();

        final String oldOriginalDriverPath = originalDriverLocationOption.getValue();
        final boolean oldFileOptionEnabled = driverFileOption.isEnabled();
        final String oldFileOptionPath = driverFileOption.getValue();
        if(driverPath != null) {
            ownDriverOption.setDisabledValue(!driverPath.isEmpty());
            ownDriverOption.setEnabled(driverPath.isEmpty());
            originalDriverLocationOption.setValue(driverPath);
            driverFileOption.setValue(driverPath);
            driverFileOption.setDisabledValue(driverPath);
        }
        try {
            // loadDriver may return a cached driver without looking at the file again.
            loadDriver();
        }catch(DriverLoadException e) {
            setVendor(oldVendor);

            ownDriverOption.setValue(oldOwnDriver);
            ownDriverOption.setEnabled(oldOwnDriverEnabledState);
            originalDriverLocationOption.setValue(oldOriginalDriverPath);
            driverFileOption.setEnabled(oldFileOptionEnabled);
            driverFileOption.setValue(oldFileOptionPath);

            throw e;
        }
    }

    void setDriverLocationAdminProvided(boolean driverLocationAdminProvided) {
        this.driverLocationAdminProvidedOption.setValue(driverLocationAdminProvided);
    }

    /**
     * A custom driver is used only when all three arguments are non-null and non-empty; for
     * example, a class and prefix with an empty path turn both boxes off and leave the other
     * fields unchanged. When it is used, the driver is loaded at once, and a DriverLoadException
     * leaves the new values in place.
     */
    void setCustomDriver(String customDriverClass, String connectionPrefix, String path) throws DriverLoadException {
        boolean useCustomDriver = customDriverClass != null && !customDriverClass.isEmpty() &&
                connectionPrefix != null && !connectionPrefix.isEmpty() &&
                path != null && !path.isEmpty();

        ownDriverOption.setValue(useCustomDriver);
        customClassAndPrefixOption.setValue(useCustomDriver);

        if(useCustomDriver) {
            connectionPrefixOption.setValue(connectionPrefix);
            driverClassNameOption.setValue(customDriverClass);

            driverFileOption.setValue(path);

            loadDriver();
        }
    }

    /**
     * Turning the toggle on also disables the host, port, prefix and database name fields through
     * their dependencies.
     */
    void setCustomUrl(String url) {
        customUrlToggleOption.setValue(true);
        customUrlOption.setValue(url);
    }
    
    void setUsername(final String username, boolean isFromAdminPreferences) {
        usernameOption.setValue(username);
        // Storing the name as the disabled value too means the username still reads the same while
        // the field is disabled by integrated security or an admin lock.
        usernameOption.setDisabledValue(username);
        if(isFromAdminPreferences) {
            usernameOption.setDisabledValue(usernameOption.getValue());
        }
        usernameOption.setEnabled(!usesIntegratedSecurity());
        setUserAdminProvided(isFromAdminPreferences);
    }

    void setUserAdminProvided(final boolean isFromAdminPreferences){
        this.userAdminProvidedOption.setValue(isFromAdminPreferences);
    }

    String getPassword() {
        return passwordOption.getPassword();
    }

    void setPassword(final String value) {
        passwordOption.setPassword(value);
    }

    DatabaseVendor getVendor() {
        return vendorOption.getValue().vendor;
    }

    void setVendor(final DatabaseVendor value) {
        vendorOption.setValue(DatabaseVendorOptionValue.forVendor(value));
    }

    @Override
    protected String getHostName() {
        if (customUrlToggleOption.getValue()) {

            String customUrl = customUrlOption.getValue();
            int startIndex = customUrl.indexOf("//");
            int endIndex = customUrl.indexOf(";");
            if (startIndex != -1 && endIndex != -1) {
                String url = customUrl.substring(startIndex + 2, endIndex);
                int colonIndex = url.indexOf(":");
                if (colonIndex != -1) {
                    url = url.substring(0, colonIndex);
                }
                return url;
            }
            else {
                return DEFAULT_SERVER_NAME;
            }
        }
        // A blank or whitespace-only host also falls back to DEFAULT_SERVER_NAME.
        if (hostOption.getValue().trim().length() == 0) {
            return DEFAULT_SERVER_NAME;
        }
        return hostOption.getValue();
    }

    @Override
    public String getConnectionUrl() {
        // A custom URL is returned exactly as entered; otherwise the URL is built from prefix,
        // host, port and database name, with prefix and port taken from the vendor defaults while
        // their custom boxes are unticked.
        if (customUrlToggleOption.getValue()) {
            return customUrlOption.getValue();
        }
        DatabaseVendor vendor = vendorOption.getValue().vendor;
        String prefix = connectionPrefixOption.getValue();
        String host = hostOption.getValue();
        String databaseName = databaseNameOption.getValue();
        if (vendor == DatabaseVendor.HSQL) {
            File hsqlDbPath = new File(getHsqlDatabaseDirectory(), databaseName);
            String absolutePath = prefix + hsqlDbPath.getAbsolutePath();
        }
        String connectionString = prefix + host + ":" + getPort();
        if(vendor != DatabaseVendor.SQL_SERVER) {
           connectionString += "/" + databaseName;
        }
        // DatabaseVendor.SQL_SERVER with the Windows authentication box ticked gets
        // ";integratedSecurity=true", the same marker that usesIntegratedSecurity() looks for in
        // custom URLs.
        if (vendorOption.getValue().vendor == DatabaseVendor.SQL_SERVER && windowsAuthOption.getValue()) {
            connectionString += ";integratedSecurity=true";
        }
        return connectionString;
    }

    @Override
    protected String getFullConnectionUrl() {
        // getConnectionUrl leaves the database name off for DatabaseVendor.SQL_SERVER, so here "/"
        // and the raw field value are added; for example "prefix" + "h:1433" becomes "prefix" +
        // "h:1433/db".
        if (vendorOption.getValue().vendor == DatabaseVendor.SQL_SERVER) {
            final String databaseName = databaseNameOption.getValue();
            return getConnectionUrl() + "/" + databaseName;
        }
        else {
            return getConnectionUrl();
        }
    }

    /**
     * Creates the hsqlDatabases directory under dataDir the first time it is needed; the result of
     * mkdirs is not checked.
     */
    private File getHsqlDatabaseDirectory() {
        File dir = new File(dataDir, "hsqlDatabases");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    protected String getDatabaseName() {
        return resolveDatabaseName();
    }

    /**
     * Loads the driver first, wrapping a load failure as a DatabaseServiceException, then bundles
     * credentials, vendor, pool size, URL, driver, the schema (null unless Custom schema is
     * ticked) and the raw database name field.
     */
    @Override
    public DatabaseAccessor createAccessor(ExceptionHandler exceptionHandler) throws DatabaseServiceException {
        Driver driver;
        try {
            driver = loadDriver();
        } catch (DriverLoadException e) {
            throw new DatabaseServiceException(e, "Could not load driver", false);
        }
        DirectDriverSettings params = new DirectDriverSettings(getUsername(), getPassword(), getVendor(), getPoolSize(), getConnectionUrl(), driver,
                customSchemaOption.getValue() ? schemaOption.getValue() : null, databaseNameOption.getValue());
        return new DirectAccessor(params, exceptionHandler);
    }

    private String getCustomDriverClassName() {
        return driverClassNameOption.getValue();
    }

    /**
     * Empty while the own-driver box is off, which makes loadDriver key its cache by class name
     * rather than by path.
     */
    private String getDriverFilePath() {
        return usesOwnDriver() ? driverFileOption.getValue() : "";
    }

    /**
     * The jar loader's parent is this class's own loader, so drivers bundled with the application
     * still resolve; if the URL is malformed, the plain own loader is returned.
     */
    private ClassLoader createDriverClassLoader() {
        ClassLoader toReturn = getClass().getClassLoader();
        try {
            URL jarURL = new File(getDriverFilePath()).toURL();
            toReturn = new URLClassLoader(new URL[] {jarURL}, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Prepares the custom driver file if necessary.  This involves copying it to our data directory.
     * @return null if preparation was successful, otherwise an error message.
     */
    private String prepareDriverFile() {
        // Nothing needs preparing unless the own-driver box is on.
        if (usesOwnDriver()) {
            if (getDriverFilePath().equals("")) {
                DatabaseVendor vendor = getVendor();
                // The message depends on whether the vendor cannot connect without a custom driver
                // or the user simply ticked the box and left the path empty.
                if (vendor.requiresCustomDriver) {
                    return "To connect to a " + vendor.description + " database, you must supply a driver in the advanced options. " + mysqlDriverNote;
                } else {
                    return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
                }
            }
            File file = new File(getDriverFilePath());
            if (!file.exists()) {
                // A missing path falls back to a file of the same name already in dataDir; for
                // example, a missing "/tmp/driver.jar" is replaced by dataDir/driver.jar if that
                // exists.
                File internalDriverFile = new File(dataDir, file.getName());
                if(internalDriverFile.exists()) {
                    // fall back to a copy of the driver already in the data directory
                    driverFileOption.setValue(internalDriverFile.getAbsolutePath());
                    // Saving keeps the repointed path, so later sessions use the copy directly.
                    savePreferences();
                    return null;
                }
                return "The specified driver file doesn't exist: " + file;
            }
            // A jar outside dataDir is copied in and the option is repointed at the copy; a jar
            // already in dataDir is left as it is.
            if (!file.getParentFile().getAbsoluteFile().equals(dataDir.getAbsoluteFile())) {
                if (!dataDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dataDir.mkdir();
                }

                File newDriverFile = new File(dataDir.getAbsolutePath() + File.separator + file.getName());
                try {
                    // Overwrite replaces any jar of the same name already in dataDir.
                    FileUtilities.copyFile(file, newDriverFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                } catch (IOException e) {
                    return "Error loading driver from " + newDriverFile + ": " + e.getMessage();
                }
                driverFileOption.setValue(newDriverFile.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Checks that the database name and host name fields are filled in and that the uniqueIdChecker passes (if set)
     * @return An error message if something is wrong, otherwise null
     */
    @Override
    public String verifyOptionsAreValid() {
        // The required fields depend on the mode: a custom URL needs only the URL; integrated
        // security needs host and database name; otherwise the username is also required.
        // Whitespace-only values count as missing.
        List<String> missingFields = new LinkedList<String>();
        StringOption[] requiredFields;
        if (customUrlToggleOption.getValue()) {
            requiredFields = new StringOption[] {customUrlOption};
        } else if (usesIntegratedSecurity()) {
            requiredFields = new StringOption[] {hostOption, databaseNameOption};
        } else {
            requiredFields = new StringOption[] {usernameOption, hostOption, databaseNameOption};
        }
        for (StringOption requiredField : requiredFields) {
            if (requiredField.getValue().trim().length() == 0) {
                missingFields.add(requiredField.getLabel());
            }
        }
        if(!missingFields.isEmpty()) {
            // Labels are joined as shown on screen; for example, two missing fields give "The
            // following required fields are missing: Host:, Database Name:."
            return "The following required field" + (missingFields.size()==1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missingFields) + ".";
        }
        if (uniqueIdChecker != null && !uniqueIdChecker.check(getConnectionId())) {
            return "You have already set up this account.";
        }

        // Runs last, so the driver jar is copied only after the field and duplicate checks pass.
        return prepareDriverFile();
    }

    /**
     * Static, so a driver loaded by one instance is reused by any other instance with the same
     * key; every access is guarded by synchronizing on this map.
     */
    private static final Map<String, Driver> driverCache = new HashMap<String, Driver>();

    /**
     * Get an instance of the driver class specified in the options.
     *
     * This method puts an instance of the driver into an in-memory cache, so may return a driver that was created earlier.
     * 
     * @return An instance of the driver
     * @throws DriverLoadException If the driver couldn't be loaded
     */
    Driver loadDriver() throws DriverLoadException {
        synchronized(driverCache) {
            // The key is taken before prepareDriverFile may repoint the path, so a new driver is
            // stored under the path as it stood on entry. A cache hit returns before any file
            // check or copy.
            String cacheKey = getDriverCacheKey();
            Driver toReturn = driverCache.get(cacheKey);
            if(toReturn != null) {
                return toReturn;
            }

            String errorMessage = prepareDriverFile();
            if (errorMessage != null) {
                throw new DriverLoadException("Error copying driver file: " + errorMessage);
            }
            ClassLoader myClassLoader = createDriverClassLoader();
            try {
                // The class name is the custom one or, while custom class and prefix are unticked,
                // the vendor default held as the disabled value.
                toReturn = DirectDriverSettings.loadDriverClass(myClassLoader, getCustomDriverClassName());
                driverCache.put(cacheKey, toReturn);
                return toReturn;
            } catch (ClassNotFoundException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (InstantiationException e) {
                throw new DriverLoadException("Error loading driver", e);
            } catch (IllegalAccessException e) {
                throw new DriverLoadException("Error loading driver", e);
            }

        }
    }

    /**
     * For example, a custom jar gives "location:" followed by its path, and no jar gives "name:"
     * followed by the driver class name.
     */
    private String getDriverCacheKey(){
        String driverPath = getDriverFilePath();
        if(driverPath.isEmpty()) {
            return namePrefix + getCustomDriverClassName();
        }
        return locationPrefix + driverPath;
    }

    String getHost() {
        return hostOption.getValue();
    }
    void setHost(String host) {
        hostOption.setValue(host);
    }

    private int getPort() {
        // While Custom is unticked this is the vendor's default port, held as the disabled value.
        return portOption.getValue();
    }

    private static final String DEFAULT_SERVER_NAME = "Server";
    private static final String DEFAULT_DATABASE_NAME = "GeneiousDB";

    /**
     * @return The name of the database specified in the options, or a default value of {@value #DEFAULT_DATABASE_NAME} if none is specified
     */
    String resolveDatabaseName() {
        // With a custom URL, the name is the text after the first "databaseName=" (matched
        // case-sensitively) up to the next ";"; for example "...;databaseName=lab;user=x" gives
        // "lab", and no match gives DEFAULT_DATABASE_NAME.
        if (customUrlToggleOption.getValue()) {
            String customUrl = customUrlOption.getValue();
            String dbNamePrefix = "databaseName=";
            int indexOfDbName = customUrl.indexOf(dbNamePrefix);
            if(indexOfDbName == -1) {
                return DEFAULT_DATABASE_NAME;
            }
            String dbName = customUrl.substring(indexOfDbName + dbNamePrefix.length());
            int indexOfSemiColon = dbName.indexOf(";");
            if(indexOfSemiColon != -1) {
                dbName = dbName.substring(0, indexOfSemiColon);
            }
            return dbName;
        }
        // A blank or whitespace-only field also falls back to DEFAULT_DATABASE_NAME.
        if(databaseNameOption.getValue().trim().length() == 0) {
            return DEFAULT_DATABASE_NAME;
        }
        return databaseNameOption.getValue();
    }

    void setDatabaseNameFromUrl(final String databaseName) {
        databaseNameOption.setValue(databaseName);
    }

    /**
     * Combo box entry that wraps a DatabaseVendor, passing its shortName and description to
     * OptionValue.
     */
    private static class DatabaseVendorOptionValue extends OptionValue {
        private final DatabaseVendor vendor;

        /**
         * Keeps one instance per vendor, so setVendor and the supported-vendor list hand the combo
         * box identical objects; access is synchronized because the map is static.
         */
        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> valueCache = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();
        static DatabaseVendorOptionValue forVendor(DatabaseVendor vendor) {
            synchronized(valueCache) {
                if(!valueCache.containsKey(vendor)) {
                    valueCache.put(vendor, new DatabaseVendorOptionValue(vendor));
                }
                return valueCache.get(vendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor databaseVendor) {
            super(databaseVendor.shortName, databaseVendor.description);
            this.vendor = databaseVendor;
        }
    }
    @Override
    public String toString() {
        return getConnectionId();
    }

    /**
     * serializableOption is shown only for MYSQL and MARIADB vendors, and the vendor test here
     * keeps it from affecting other vendors even if set.
     */
    private int getPoolSize() {
        // 8 connections for serializable MySQL/MariaDB connections, otherwise 2
        return (vendorOption.getValue().vendor == DatabaseVendor.MYSQL || vendorOption.getValue().vendor == DatabaseVendor.MARIADB) && serializableOption.getValue() ?
                8 :
                2;
    }
}
