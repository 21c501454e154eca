/*
 * Builds and backs the settings form for a direct JDBC connection to a shared database: host,
 * port, database name, vendor, credentials, SSL level, and an optional custom driver jar or
 * connection URL. The constructor registers the options in layout order and wires change
 * listeners. These listeners show, enable and set disabled values from the vendor, the hidden
 * administrator flags, Windows authentication and custom-URL mode. The vendor and credential
 * listeners each run once so the first state matches the defaults. At connect time createAccessor
 * calls loadDriver. loadDriver checks a static cache keyed by jar path or class name, copies a
 * user jar into the data directory and loads the driver through its own class loader.
 * createAccessor then passes URL, credentials, isolation level and security level to a
 * ConnectionPool. Host, URL and database name are read from the form fields, or parsed back out of
 * a custom URL when one is in use.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.JarClassLoader;
import com.nordedex.geneious.publicapi.components.AlertPanel;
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
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.plugins.serverDatabase.ConnectionSecurity.DISABLE_SSL;
import static com.nordedex.plugins.serverDatabase.ConnectionSecurity.ENABLE_SSL_FULL_VERIFICATION;
import static com.nordedex.plugins.serverDatabase.ConnectionSecurity.ENABLE_SSL_TRUST_SERVER;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.HSQL;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.HSQL_REMOTE;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.MARIADB;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.MYSQL;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.ORACLE;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.SQL_SERVER;
import static com.nordedex.plugins.serverDatabase.DatabaseVendor.isMicrosoftSqlServer;

/**
 * @noinspection unchecked
 */
final class DirectConnectionOptions extends ConnectionMethodOptions {

    /**
     * Vendor combo. Its values come from DatabaseVendorOptionValue.forVendor, so each vendor maps
     * to one shared instance.
     */
    private final Options.ComboBoxOption<DatabaseVendorOptionValue> databaseVendorOption;
    public static final String adminConfigurationNotice = "Configured by an administrator using 'geneious.properties'";
    private final Options.StringOption hostOption;
    private final Options.StringOption databaseNameOption;
    /**
     * Blank label that indents the schema row. The vendor listener shows it only for Oracle.
     */
    private final Options.Option<String, ? extends JComponent> spacerLabel;
    private final Options.StringOption schemaOption;
    /**
     * When ticked, enables schemaOption. createAccessor passes the schema to the pool only while
     * this is ticked, and null otherwise.
     */
    private final Options.BooleanOption customSchemaOption;
    private final Options.IntegerOption portOption;
    private final Options.BooleanOption customPortOption;
    /**
     * Gates the driver location and custom class/prefix options. While it is unticked,
     * getDriverLocation returns an empty string and the driver cache key falls back to the class
     * name.
     */
    protected final Options.BooleanOption useOwnDriverOption;
    private final Options.BooleanOption customClassAndPrefixOption;
    private final Options.StringOption connectionPrefixOption;
    private final Options.StringOption driverClassNameOption;
    /**
     * Hidden record of the driver path given to setVendorWithDriverLocation. ensureDriverCopied
     * may later point driverLocationOption at a copy inside the data directory.
     */
    protected final Options.StringOption originalDriverLocationOption;
    protected final Options.FileSelectionOption driverLocationOption;
    private final Options.BooleanOption useCustomUrlOption;
    private final Options.StringOption customUrlOption;
    private final Options.BooleanOption serializableOption;
    /**
     * Replaces the port controls when a SQL Server host contains a backslash; see
     * setNamedInstanceMode.
     */
    private final Options.Option<String, ? extends JComponent> namedInstanceLabel;
    private final Options.BooleanOption windowsAuthenticationOption;
    private final Options.ComboBoxOption<ConnectionSecurityOptionValue> connectionSecurityOption;
    /**
     * User data directory. Driver jars are copied into it, and the hsqlDatabases folder is created
     * under it.
     */
    private final File dataDirectory;

    /**
     * Optional duplicate-account check used by verifyOptionsAreValid. When it is null, the check
     * is skipped.
     */
    private final Checker<String> uniqueIdChecker;

    /**
     * HTML help shown by the driver help button. It is also appended to the error from
     * ensureDriverCopied when a vendor requires a custom driver and no jar is set.
     */
    private static final String mySqlDriverMessage = com.nordedex.geneious.common.ProductInfo.getProductName() + " comes bundled with drivers for all supported databases except, due to license constraints, MySQL." +
            "<br><br>To connect to a MySQL database, download and unpack Connector/J ZIP archive from the <a href=\"https://dev.mysql.com/downloads/connector/j/5.1.html\">MySQL website</a>. " +
            com.nordedex.geneious.common.ProductInfo.getProductName() + " supports any 5.1.* version (for example, version 5.1.48). Once you’ve done this, choose the file called mysql-connector-java-5.1.48-bin.jar or similar as the \"Driver .jar file\" in the advanced Shared Database connection options." +
            "<br><br>If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";
    private static final String customUrlHelp = com.nordedex.geneious.common.ProductInfo.getProductName() + " will normally use the host URL, port and database name to construct the connection URL using the most common JDBC format." +
            "  However you may need to specify your own when using a custom driver.\n\n" +
            "This can also be done to take advantage of some of the advanced features of some JDBC drivers.  See the driver documentation for more details.";

    /**
     * Hidden flags that administrator configuration sets. Their change listeners in the
     * constructor lock the matching fields.
     */
    private final Options.BooleanOption adminCreatedOption;
    private final Options.BooleanOption userAdminProvidedOption;
    private final Options.BooleanOption driverAdminProvidedOption;
    /**
     * Default -1 means no administrator port. Its listener acts only on values from 0 to 65535.
     */
    private final Options.IntegerOption portAdminProvidedOption;
    /**
     * Returned by getHost when the host field is blank or a custom URL cannot be parsed.
     */
    private static final String defaultHost = "Server";

    /**
     * Builds the options with no duplicate-account checker, so verifyOptionsAreValid skips that
     * check.
     */
    public DirectConnectionOptions(String preferenceNameSuffix, File dataDirForUser) {
        this(preferenceNameSuffix, dataDirForUser, null);
    }

    /**
     * Registration order sets the form layout. Listeners are added only after every option they
     * read or change exists. The two listeners that define the starting state are each invoked
     * once by hand.
     */
    public DirectConnectionOptions(String preferenceNameSuffix, File dataDirForUser, Checker<String> uniqueIdChecker) {
        super(preferenceNameSuffix);
        this.dataDirectory = dataDirForUser;
        this.uniqueIdChecker = uniqueIdChecker;

        // Shown only while usesIntegratedSecurity is true; the onChange listener below toggles it.
        final Options.LabelOption windowsUserCredentialsNotice = addLabelWithIcon("<html><i>User credentials will be provided by Windows</i><html>", IconUtilities.getIcons("info16.png"));
        hostOption = addStringOption("host", "Host:", "");
        // Re-checks named-instance mode on every host edit. Typing "db01\SQLEXPRESS" with SQL
        // Server selected disables both port controls and shows namedInstanceLabel.
        hostOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                setNamedInstanceMode(getDatabaseVendor() == SQL_SERVER && isNamedInstance());
            }
        });
        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        // One row holds the spacer, the schema field and its Custom box. The vendor listener makes
        // all three visible only for Oracle.
        beginAlignHorizontally(null, false);
        spacerLabel = addLabel("           ");
        schemaOption = addStringOption("schema", "Schema Name:", "");
        schemaOption.setDisabledValue("Default schema");
        schemaOption.setFillHorizontalSpace(false);
        customSchemaOption = addBooleanOption("customSchema", "Custom", false);
        // The schema field is editable only while Custom is ticked. Otherwise it shows "Default
        // schema".
        customSchemaOption.addDependent(schemaOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // Range is 0 to 65535 with a default of 0. The vendor listener sets the vendor's default
        // port as this option's disabled value.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        namedInstanceLabel = addLabel("Using Named Instance instead of Port");
        namedInstanceLabel.setDescription("You have used a backslash in the host name which indicates you are connecting to a Named Instance. If you still want to connect using a port, remove the \\... part of the host name");
        namedInstanceLabel.setVisible(false);
        endAlignHorizontally();
        customPortOption.addDependent(portOption, true);


        // MariaDB is offered only when this preference is true. Any other vendor marked
        // experimental is always left out of the combo.
        final boolean hackEnableMariadb = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);
        List<DatabaseVendorOptionValue> databaseTypes = new ArrayList<DatabaseVendorOptionValue>();
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            if(!vendor.experimental || (hackEnableMariadb && vendor == MARIADB)) {
                databaseTypes.add(DatabaseVendorOptionValue.forVendor(vendor));
            }
        }
        DatabaseVendorOptionValue defaultVendorValue = DatabaseVendorOptionValue.forVendor(DatabaseVendor.getDefault());
        databaseVendorOption = addComboBoxOption("databaseVendor", "Database Type:", databaseTypes, defaultVendorValue);

        windowsAuthenticationOption = addBooleanOption("useWindowsAuthentication", "Use Windows Authentication", false);
        // Initial visibility for the default vendor only. The vendor listener keeps this in step
        // with later changes.
        windowsAuthenticationOption.setVisible(defaultVendorValue.vendor == SQL_SERVER);
        List<ConnectionSecurityOptionValue> securityLevels = new ArrayList<>();
        securityLevels.add(new ConnectionSecurityOptionValue(ENABLE_SSL_FULL_VERIFICATION));
        securityLevels.add(new ConnectionSecurityOptionValue(ENABLE_SSL_TRUST_SERVER));
        securityLevels.add(new ConnectionSecurityOptionValue(DISABLE_SSL));
        // The security combo lists three levels and starts at DISABLE_SSL. The vendor listener
        // resets that default on every vendor change.
        connectionSecurityOption = addComboBoxOption("connectionSecurity", "Connection Security:", securityLevels, new ConnectionSecurityOptionValue(DISABLE_SSL));
        String alertPanelName = "securitySettingsAlertPanel";
        // Child options panel that holds a fixed warning. It is registered under alertPanelName so
        // its visibility can be toggled together with the security combo.
        addChildOptions(alertPanelName, "", null, new Options(){
            @Override
            protected JPanel createPanel() {
                AlertPanel panel = new AlertPanel();
                panel.showAlert("<html>Changing database connection security settings may impact your ability to connect to the database.<br>" +
                        "Please consult with your database administrator before modifying these settings.</html>", "", AlertPanel.AlertLevel.WARNING);
                return panel;
            }
        });
        // The security combo and its warning appear only for SQL Server, MySQL and MariaDB; see
        // isPortBasedVendor.
        connectionSecurityOption.setVisible(isPortBasedVendor(defaultVendorValue.vendor));
        getChildOptions().get(alertPanelName).setVisible(isPortBasedVendor(defaultVendorValue.vendor));
        connectionSecurityOption.setHelp("Describes the level of security applied to this database connection.<p>" +
                "<b>Enable SSL with full Verification:</b> Encrypts the connection and validates the server's certificate against trusted certificate authorities. The database and " +
                "this computer both need a valid certificate set up.<p>" +
                "<b>Enable SSL but trust this Server:</b> Encrypts the connection but skips certificate validation.<p>" +
                "<b>Disable SSL:</b> No encryption and no certificate validation. " +
                "<p>Please consult with your Database Administrator before changing these settings.");

        // Explains local HSQL storage. The vendor listener shows it only for HSQL.
        final Options.Option hsqlLocation = addLabel("<html>If it does not already exist, this database will be created in<br> your Geneious data directory.<br>" +
                "<br><b>Note</b>: Other users are able to connect and share documents if<ol><li>Your database is connected.</li><li>They specify the same username/password.</li></ol><html>");
        // Explains remote HSQL. The vendor listener shows it only for HSQL_REMOTE.
        final Options.Option hsqlRemote = addLabel("<html><i>" + DatabaseVendor.HSQL_REMOTE.description + "</i> connects to another user's shared<br> database that has been created using the <i>"
                + DatabaseVendor.HSQL.description + "</i> option.<br><br><b>Note</b>: Connections are only possible if the user<br>has Geneious running and connected to the database.<html>");

        beginAlignHorizontally("", false);
        useOwnDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useOwnDriverOption.setAdvanced(true);
        // While the vendor listener disables this box for a vendor that requires a custom driver,
        // it takes the value true. That keeps the own-driver path active for such vendors.
        useOwnDriverOption.setDisabledValue(true);
        addCustomComponent(new Options.ComponentFactory() {
            public JComponent createComponent() {
                return createHelpButton("Custom driver required for MySQL", mySqlDriverMessage);
            }
        }).setAdvanced(true);
        endAlignHorizontally();
        driverLocationOption = addFileSelectionOption("customDriverLocation", "Driver .jar file:", "");
        driverLocationOption.setSelectionType(JFileChooser.FILES_ONLY);
        driverLocationOption.setAdvanced(true);
        driverLocationOption.setDisabledValue("");
        // Hidden field that is never shown in the form; it is written by
        // setVendorWithDriverLocation.
        originalDriverLocationOption = addStringOption("originalDriverLocation", "Driver location before maybe copying", "");
        originalDriverLocationOption.setVisible(false);
        originalDriverLocationOption.setDisabledValue("");
        customClassAndPrefixOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        customClassAndPrefixOption.setAdvanced(true);
        // Custom class name and prefix can be chosen only while the own-driver box is ticked.
        useOwnDriverOption.addDependent(customClassAndPrefixOption, true);
        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name:", "");
        driverClassNameOption.setAdvanced(true);
        connectionPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix:", "");
        connectionPrefixOption.setAdvanced(true);
        // Class name and prefix are editable only while the custom box is ticked. Otherwise they
        // show the vendor defaults that the vendor listener sets as their disabled values.
        customClassAndPrefixOption.addDependent(driverClassNameOption, true);
        customClassAndPrefixOption.addDependent(connectionPrefixOption, true);
        customClassAndPrefixOption.setDisabledValue(false);
        // Hidden administrator flags that do not appear in the form. The setters below write them,
        // and the listeners that follow react to the changes.
        adminCreatedOption = addBooleanOption("adminCreated", "Created by an Administrator", false);
        adminCreatedOption.setVisible(false);
        userAdminProvidedOption = addBooleanOption("userAdminProvided", "Is user provided by an Administrator", false);
        userAdminProvidedOption.setVisible(false);
        driverAdminProvidedOption = addBooleanOption("driverLocationAdminProvided", "Is driver location provided by an Administrator", false);
        driverAdminProvidedOption.setVisible(false);
        portAdminProvidedOption = addIntegerOption("portAdminProvided", "", -1, -1, 65535);
        portAdminProvidedOption.setVisible(false);
        // Administrator-created configurations lock the host and both port controls. The host also
        // stays locked for HSQL, matching the vendor listener.
        adminCreatedOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                DatabaseVendor vendor = getDatabaseVendor();
                hostOption.setEnabled(vendor != HSQL && !adminCreatedOption.getValue());
                customPortOption.setEnabled(!adminCreatedOption.getValue());
                portOption.setEnabled(!adminCreatedOption.getValue());
            }
        });
        // A valid administrator port forces Custom port on and pins the port as its value,
        // disabled value and default. For example, setPortAdminProvided(1433) leaves the form on
        // port 1433 even after a reset to defaults.
        portAdminProvidedOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                Integer value = portAdminProvidedOption.getValue();
                if(value != null && value >= 0 && value <= 65535) {
                    customPortOption.setEnabled(true);
                    customPortOption.setDisabledValue(true);
                    customPortOption.setDefaultValue(true);
                    portOption.setValue(value);
                    portOption.setDisabledValue(value);
                    portOption.setDefaultValue(value);
                }
            }
        });

        // Locks the own-driver box and the jar field when the driver is administrator-provided.
        // The current path is copied into the disabled value before the field is disabled, so the
        // path stays in effect.
        driverAdminProvidedOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                useOwnDriverOption.setDisabledValue(driverAdminProvidedOption.getValue());
                useOwnDriverOption.setEnabled(!driverAdminProvidedOption.getValue());
                if (driverAdminProvidedOption.getValue()) {
                    driverLocationOption.setDisabledValue(driverLocationOption.getValue());
                }
                driverLocationOption.setEnabled(!driverAdminProvidedOption.getValue());
            }
        });
        // Reacts to vendor changes. Vendor defaults become the disabled values, so unticked custom
        // fields still yield the vendor's port, driver class and URL prefix.
        SimpleListener vendorChangeListener = new SimpleListener() {
            public void objectChanged() {
                DatabaseVendor vendor = getDatabaseVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                connectionPrefixOption.setDisabledValue(vendor.defaultPrefix);
                windowsAuthenticationOption.setVisible(vendor == SQL_SERVER);
                // Vendors that require a custom driver disable this box. With its disabled value
                // of true, the own-driver path is then always taken.
                useOwnDriverOption.setEnabled(!vendor.requiresCustomDriver);

                boolean isOracle = vendor == ORACLE;
                spacerLabel.setVisible(isOracle);
                schemaOption.setVisible(isOracle);
                customSchemaOption.setVisible(isOracle);
                // Oracle connects to an instance rather than a database, so only the label
                // changes; the same field is used either way.
                databaseNameOption.setLabelComponent(new JLabel(isOracle ? "Instance Name:" : "Database Name:"));
                hostOption.setEnabled(vendor != HSQL && !adminCreatedOption.getValue());
                // HSQL is local, so the host and Custom port boxes are disabled.
                customPortOption.setEnabled(vendor != HSQL);

                hsqlLocation.setVisible(vendor == HSQL);
                hsqlRemote.setVisible(vendor == HSQL_REMOTE);

                // The vendor matters here as well as the host: a backslash only means a named
                // instance for SQL Server.
                setNamedInstanceMode(vendor == SQL_SERVER && isNamedInstance());

                getChildOptions().get(alertPanelName).setVisible(isPortBasedVendor(vendor));
                connectionSecurityOption.setVisible(isPortBasedVendor(vendor));
                // Resets the security default to DISABLE_SSL on each vendor change.
                connectionSecurityOption.setDefaultValue(new ConnectionSecurityOptionValue(DISABLE_SSL));
            }
        };
        databaseVendorOption.addChangeListener(vendorChangeListener);
        // Runs once now, so labels, visibility and disabled values match the default vendor before
        // any user change.
        vendorChangeListener.objectChanged();

        // The jar field is editable only while the own-driver box is ticked.
        useOwnDriverOption.addDependent(driverLocationOption, true);

        beginAlignHorizontally("", false);
        useCustomUrlOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
        useCustomUrlOption.setAdvanced(true);
        useCustomUrlOption.setDisabledValue(false);
        addCustomComponent(new Options.ComponentFactory() {
            public JComponent createComponent() {
                return createHelpButton("Using a custom connection string", customUrlHelp);
            }
        }).setAdvanced(true);
        endAlignHorizontally();
        customUrlOption = addStringOption("customUrl", "Connection URL:", "");
        customUrlOption.setAdvanced(true);
        // The false flag inverts the dependency: ticking custom URL enables the URL field and
        // disables prefix, host, port, database name and security, since the URL replaces them.
        useCustomUrlOption.addDependent(customUrlOption, true);

        useCustomUrlOption.addDependent(connectionPrefixOption, false);
        useCustomUrlOption.addDependent(hostOption, false);
        useCustomUrlOption.addDependent(portOption, false);
        useCustomUrlOption.addDependent(customPortOption, false);
        useCustomUrlOption.addDependent(databaseNameOption, false);
        useCustomUrlOption.addDependent(connectionSecurityOption, false);

        // An administrator-created configuration disables the database name, vendor, Windows
        // authentication and port controls.
        adminCreatedOption.addDependent(databaseNameOption, false);
        adminCreatedOption.addDependent(databaseVendorOption, false);
        adminCreatedOption.addDependent(windowsAuthenticationOption, false);
        adminCreatedOption.addDependent(portOption, false);
        adminCreatedOption.addDependent(customPortOption, false);

        // Shown only for MySQL or MariaDB, by onChange. getTransactionIsolation ignores it for
        // other vendors.
        serializableOption = addBooleanOption("serializable", "Use serializable transactions", false);
        serializableOption.setAdvanced(true);
        serializableOption.setDisabledValue(false);
        serializableOption.setDescription("Most users will not need to change this.  It may be required if your server uses a bin logging level of STATEMENT.");

        // Credentials read as empty while disabled, unless a listener or setUsername pins a value.
        usernameOption.setDisabledValue("");
        passwordOption.setDisabledValue("");

        // Recomputes the credential state. Integrated security disables both username and
        // password. An administrator-provided username is frozen as the disabled value first, so
        // disabling the field keeps that username.
        SimpleListener onChange = new SimpleListener() {
            public void objectChanged() {
                boolean usingWindowsAuthentication = usesIntegratedSecurity();
                if (userAdminProvidedOption.getValue()) {
                    usernameOption.setDisabledValue(usernameOption.getValue());
                }
                usernameOption.setEnabled(!usingWindowsAuthentication && !userAdminProvidedOption.getValue());
                passwordOption.setEnabled(!usingWindowsAuthentication);

                windowsUserCredentialsNotice.setVisible(usingWindowsAuthentication);
                serializableOption.setVisible(databaseVendorOption.getValue().vendor == MYSQL || databaseVendorOption.getValue().vendor == MARIADB);
            }
        };
        // Registered on every option that feeds usesIntegratedSecurity or serializable visibility,
        // so the credential state follows any of them.
        databaseVendorOption.addChangeListener(onChange);
        useOwnDriverOption.addChangeListener(onChange);
        customClassAndPrefixOption.addChangeListener(onChange);
        driverClassNameOption.addChangeListener(onChange);
        useCustomUrlOption.addChangeListener(onChange);
        customUrlOption.addChangeListener(onChange);
        windowsAuthenticationOption.addChangeListener(onChange);
        connectionSecurityOption.addChangeListener(onChange);
        // Runs once so the initial credential state matches the defaults.
        onChange.objectChanged();
    }

    /**
     * Vendors whose connections offer an SSL level; only these show the security combo and
     * warning.
     */
    private boolean isPortBasedVendor(DatabaseVendor vendor) {
        return vendor == SQL_SERVER || vendor == MYSQL || vendor == MARIADB;
    }

    public void setDatabaseName(String value) {
        databaseNameOption.setValue(value);
    }

    public void setAdminCreated(boolean value) {
        adminCreatedOption.setValue(value);
    }

    public boolean isUseWindowsAuthentication() {
        return windowsAuthenticationOption.getValue();
    }

    public void setUseWindowsAuthentication(boolean value) {
        windowsAuthenticationOption.setValue(value);
    }

    /**
     * Looks the combo value up by the security level's name, which ConnectionSecurityOptionValue
     * uses as its option name.
     */
    public void setConnectionSecurity(ConnectionSecurity security) {
        connectionSecurityOption.setValue((ConnectionSecurityOptionValue) connectionSecurityOption.getValueFromString(security.getName()));
    }

    /**
     * Every administrator-created configuration returns the same fixed key, so uniqueIdChecker
     * treats them all as one account.
     */
    @Override
    public final String getConnectionKey() {
        if(adminCreatedOption.getValue()) {
            return "adminDatabaseConfiguration@ANY_CONNECTION";
        }
        return super.getConnectionKey();
    }

    /**
     * Because && binds tighter than ||, this is true in two cases. First, any Microsoft SQL Server
     * vendor with own driver, custom class/prefix and custom URL all ticked, and a URL containing
     * "integratedsecurity=t" ignoring case, such as ";integratedSecurity=true". Second, the
     * built-in SQL_SERVER vendor with Windows authentication ticked.
     */
    public boolean usesIntegratedSecurity() {
        return isMicrosoftSqlServer(getDatabaseVendor()) &&
                    useOwnDriverOption.getValue() &&
                    customClassAndPrefixOption.getValue() &&
                    useCustomUrlOption.getValue() &&
                    customUrlOption.getValue().toLowerCase().contains("integratedsecurity=t") ||
                databaseVendorOption.getValue().vendor == SQL_SERVER && windowsAuthenticationOption.getValue();
    }

    private JButton createHelpButton(final String title, final String message) {
        return GuiUtilities.createHelpButton(title, message);
    }

    private boolean isUsingOwnDriver() {
        return useOwnDriverOption.getValue();
    }

    /**
     * Sets the vendor and tries loadDriver. A null location leaves the driver fields as they are.
     * An empty string re-enables the own-driver box with disabled value false. A non-empty path
     * locks the box and pins that path. If loading fails, the previous vendor and driver fields
     * are restored and the error is rethrown.
     */
    void setVendorWithDriverLocation(DatabaseVendor vendor, String driverLocation) throws DriverLoadException {
        DatabaseVendor lastVendor = getDatabaseVendor();
        setDatabaseVendor(vendor);

        // lastEnabled holds the checkbox value and lastDisplayed its enabled state; the names are
        // swapped relative to their contents.
        boolean lastEnabled = useOwnDriverOption.getValue();
        boolean lastDisplayed = useOwnDriverOption.isEnabled();

        String lastOriginalDriverLocation = originalDriverLocationOption.getValue();
        boolean lastDriverEnabled = driverLocationOption.isEnabled();
        String lastDriver = driverLocationOption.getValue();

        if(driverLocation != null) {
            useOwnDriverOption.setDisabledValue(!driverLocation.isEmpty());
            useOwnDriverOption.setEnabled(driverLocation.isEmpty());
            originalDriverLocationOption.setValue(driverLocation);
            driverLocationOption.setValue(driverLocation);
            driverLocationOption.setDisabledValue(driverLocation);
        }
        try {
            loadDriver();
        } catch (DriverLoadException e) {
            // The vendor is restored first because its listener changes the own-driver box's
            // enabled state. The saved state applied afterwards then wins.
            setDatabaseVendor(lastVendor);

            useOwnDriverOption.setValue(lastEnabled);
            useOwnDriverOption.setEnabled(lastDisplayed);

            originalDriverLocationOption.setValue(lastOriginalDriverLocation);
            driverLocationOption.setEnabled(lastDriverEnabled);
            driverLocationOption.setValue(lastDriver);
            throw e;
        }
    }

    /**
     * Setting this fires the driverAdminProvided listener, which locks or unlocks the driver
     * fields.
     */
    void setDriverAdminProvided(boolean isProvidedByAdmin) {
        this.driverAdminProvidedOption.setValue(isProvidedByAdmin);
    }

    /**
     * Sets the custom driver to use.
     *
     * @param driverClass the class name for the driver
     * @param prefix the prefix to use in connection URLs
     * @param driverFilePath the path to the driver file
     * @throws DriverLoadException if the driver could not be loaded from the specified file
     */
    void setCustomDriver(String driverClass, String prefix, String driverFilePath) throws DriverLoadException {
        // Custom driver mode is turned on only when class, prefix and path are all non-null and
        // non-empty. Otherwise both boxes are cleared and the field values and driver are left
        // untouched. For example, a prefix of "" turns custom driver mode off.
        boolean shouldUseCustomDriver = !(driverClass == null || driverClass.isEmpty() || prefix == null || prefix.isEmpty() || driverFilePath == null || driverFilePath.isEmpty());
        useOwnDriverOption.setValue(shouldUseCustomDriver);
        customClassAndPrefixOption.setValue(shouldUseCustomDriver);
        if(shouldUseCustomDriver) {
            connectionPrefixOption.setValue(prefix);
            driverClassNameOption.setValue(driverClass);
            driverLocationOption.setValue(driverFilePath);
            // Loaded after the fields are set, so the cache key and class name reflect the new
            // values. Throws DriverLoadException when the jar is missing or the class cannot be
            // loaded.
            loadDriver();
        }
    }

    /**
     * Switches to custom-URL mode, which disables host, port, prefix, database name and security
     * through the dependencies set in the constructor.
     */
    void setCustomUrl(String url) {
        useCustomUrlOption.setValue(true);
        customUrlOption.setValue(url);

    }

    /**
     * Pins the username as the disabled value so it still applies while the field is disabled. The
     * field is enabled unless integrated security is in use.
     */
    void setUsername(String username, boolean adminProvided) {
        usernameOption.setValue(username);
        usernameOption.setDisabledValue(username);
        if (adminProvided) {
            usernameOption.setDisabledValue(usernameOption.getValue());
        }
        usernameOption.setEnabled(!usesIntegratedSecurity());
        setUserAdminProvided(adminProvided);
    }

    void setUserAdminProvided(boolean userProvidedByAdmin) {
        this.userAdminProvidedOption.setValue(userProvidedByAdmin);
    }

    void setPassword(String password) {
        passwordOption.setPassword(password);
    }

    /**
     * Reads the vendor from the selected combo value.
     */
    DatabaseVendor getDatabaseVendor() {
        return databaseVendorOption.getValue().vendor;
    }

    void setDatabaseVendor(DatabaseVendor vendor) {
        databaseVendorOption.setValue(DatabaseVendorOptionValue.forVendor(vendor));
    }

    @Override
    protected String getHost() {
        if(useCustomUrlOption.getValue()) {
            String url = customUrlOption.getValue();
            int schemeEndIndex = url.indexOf("//");
            int paramsStartIndex = url.indexOf(";");
            if(schemeEndIndex == -1 || paramsStartIndex == -1) {
                return defaultHost;
            }
            String authority = url.substring(schemeEndIndex + 2, paramsStartIndex);
            int parameterIndex = authority.indexOf(":");
            String host = parameterIndex == -1 ? authority : authority.substring(0, parameterIndex);
            return host;
        } else {
            if(hostOption.getValue().trim().length() == 0) {
                return defaultHost;
            } else {
                return hostOption.getValue();
            }
        }
    }

    @Override
    public String getConnectionUrl() {
        if(useCustomUrlOption.getValue()) {
            return customUrlOption.getValue();
        } else {
            DatabaseVendor vendor = databaseVendorOption.getValue().vendor;
            String prefix = connectionPrefixOption.getValue();
            String hostName = hostOption.getValue();
            String databaseName = databaseNameOption.getValue();
            String port = ":" + portOption.getValue();

            String databaseIdentifier;
            if(vendor == HSQL) {
                databaseIdentifier = new File(getHsqlDirectory(), databaseName).getAbsolutePath();
            }

            databaseIdentifier = hostName + port;
            String url;
            // SQL Server URLs carry no database path here; getDatabaseUrl adds it. A named
            // instance such as "db01\SQLEXPRESS" drops the port entirely.
            if (vendor == SQL_SERVER) {
                if (isNamedInstance()) databaseIdentifier = hostName;
                url = prefix + databaseIdentifier;
            } else {
                url = prefix + databaseIdentifier + "/" + databaseName;
            }

            // Added only for built-in SQL Server with Windows authentication;
            // usesIntegratedSecurity recognises the same parameter in custom URLs.
            if (databaseVendorOption.getValue().vendor == SQL_SERVER && windowsAuthenticationOption.getValue()) {
                url += ";integratedSecurity=true";
            }
            return url;
        }
    }

    /**
     * A backslash in the host marks a SQL Server named instance.
     */
    private boolean isNamedInstance() {
        return hostOption.getValue().contains("\\");
    }

    /**
     * Named-instance mode disables both port controls and shows the explanatory label. Both the
     * host listener and the vendor listener call this.
     */
    private void setNamedInstanceMode(boolean enabled) {
        portOption.setEnabled(!enabled);
        customPortOption.setEnabled(!enabled);
        namedInstanceLabel.setVisible(enabled);
    }

    /**
     * For SQL Server, appends "/" + the database name field to the connection URL, including in
     * custom-URL mode. Other vendors return the connection URL unchanged.
     */
    @Override
    protected String getDatabaseUrl() {
        if(databaseVendorOption.getValue().vendor == SQL_SERVER) {
            String databaseName = databaseNameOption.getValue();
            return getConnectionUrl() + "/" + databaseName;
        }
        return getConnectionUrl();
    }


    /**
     * Returns dataDirectory/hsqlDatabases, creating it when absent. The mkdirs result is ignored.
     */
    private File getHsqlDirectory() {
        File hsqlDirectory = new File(dataDirectory, "hsqlDatabases");

        if (!FileUtilities.exists(hsqlDirectory)) {
            //noinspection ResultOfMethodCallIgnored
            hsqlDirectory.mkdirs();
        }
        return hsqlDirectory;
    }

    @Override
    protected String getDatabaseName() {
        return resolveDatabaseName();
    }


    /**
     * A driver failure is rethrown as a DatabaseServiceException. The pool gets the schema only
     * when Custom schema is ticked, and the raw database name field. It gets no security level in
     * custom-URL mode.
     */
    @Override
    public DatabaseAccessor createAccessor(ConnectionSettings settings) throws DatabaseServiceException {
        Driver driver;
        try {
            driver = loadDriver();
        } catch (DriverLoadException e) {
            throw new DatabaseServiceException(e, "Could not load driver", false);
        }
        return new DirectAccessor(new ConnectionPool(usernameOption.getValue(), passwordOption.getPassword(),
                getDatabaseVendor(), getTransactionIsolation(), getConnectionUrl(), driver, customSchemaOption.getValue() ? schemaOption.getValue() : null, databaseNameOption.getValue(), useCustomUrlOption.getValue() ? null : connectionSecurityOption.getValue().security), settings);
    }

    private String getDriverClassName() {
        return driverClassNameOption.getValue();
    }

    /**
     * Returns an empty string unless the own-driver box is on. Both the cache key and the copy
     * step branch on this.
     */
    private String getDriverLocation() {
        return isUsingOwnDriver() ? driverLocationOption.getValue() : "";
    }

    /**
     * Loads classes from the driver jar first, with this class's own loader as parent. If the path
     * cannot form a URL, the stack trace is printed and the plain parent loader is returned.
     */
    private ClassLoader createDriverClassLoader() {
        ClassLoader classLoader = this.getClass().getClassLoader();
        try {
            URL driverURL = new File(getDriverLocation()).toURI().toURL();
            classLoader = new JarClassLoader(
                    new URL[]{driverURL},
                    this.getClass().getClassLoader());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return classLoader;
    }

    /**
     * @return null if OK, error message otherwise
     */
    private String ensureDriverCopied() {
        if (isUsingOwnDriver()) {
            if (getDriverLocation().equals("")) {
                DatabaseVendor vendor = getDatabaseVendor();
                if (vendor.requiresCustomDriver) {
                    return "To connect to a " + vendor.description + " database, you must supply a driver in the advanced options. " + mySqlDriverMessage;
                } else {
                    return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
                }
            }
            final File driverFile = new File(getDriverLocation());
            if (!FileUtilities.exists(driverFile)) {
                File targetFile = new File(dataDirectory, driverFile.getName());
                if (FileUtilities.exists(targetFile)) {
                    driverLocationOption.setValue(targetFile.getAbsolutePath());
                    savePreferences();
                } else  {
                    return "The specified driver file doesn't exist: " + driverFile;
                }
            } else {
                // Compares absolute parent paths, so a jar already in the data directory is not
                // copied onto itself.
                if (!driverFile.getParentFile().getAbsoluteFile().equals(dataDirectory.getAbsoluteFile())) {
                    //copies to geneious data directory
                    if (!FileUtilities.exists(dataDirectory)) {
                        //noinspection ResultOfMethodCallIgnored
                        dataDirectory.mkdir();
                    }
                    File targetFile = new File(dataDirectory.getAbsolutePath() + File.separator + driverFile.getName());
                    try {
                        FileUtilities.copyFile(driverFile, targetFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                    } catch (IOException ex) {
                        return "Error loading driver from " + targetFile + ": " + ex.getMessage();
                    }
                    driverLocationOption.setValue(targetFile.getAbsolutePath());
                }
            }
            return null;

        }
        return null;
    }
    
    /**
     * Required fields depend on mode. Custom-URL mode needs only the URL. Integrated security
     * skips the username. One missing field is reported with "is", more with "are". After the
     * duplicate-account check, validation may copy the driver jar and rewrite its path as a side
     * effect.
     */
    @Override
    public String verifyOptionsAreValid() {
        List<String> missingFields = new LinkedList<String>();
        Options.StringOption[] requiredValues;

        if (useCustomUrlOption.getValue()) {
            requiredValues = new Options.StringOption[] {customUrlOption};
        } else {
            if(!usesIntegratedSecurity()) {
                requiredValues = new Options.StringOption[] {usernameOption, hostOption, databaseNameOption};
            } else {
                requiredValues = new Options.StringOption[] {hostOption, databaseNameOption};
            }
        }

        for(Options.StringOption option : requiredValues) {
            if(option.getValue().trim().length() == 0) {
                missingFields.add(option.getLabel());
            }
        }
        if(!missingFields.isEmpty()) {
            return "The following required field" + (missingFields.size() == 1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missingFields) + ".";
        }

        if(uniqueIdChecker != null) {
            if(!uniqueIdChecker.check(getConnectionKey())) {
                return "You have already set up this account.";
            }
        }

        // copy the driver to the data directory if necessary
        return ensureDriverCopied();
    }

    /**
     * Shared by every instance. Access is guarded by synchronizing on the map itself. No entry is
     * removed in this class.
     */
    private static final Map<String, Driver> driverCache = new HashMap<String, Driver>();

    /**
     * The whole lookup-copy-load sequence runs under the cache lock, so concurrent callers with
     * the same key load the driver once. The key is computed before ensureDriverCopied can move
     * the driver path into the data directory. The entry is stored under that earlier key.
     */
    Driver loadDriver() throws DriverLoadException {
        synchronized (driverCache) {
            String driverKey = getDriverCacheKey();
            Driver driver = driverCache.get(driverKey);
            if (driver != null) {
                return driver;
            }

            String errorMessage = ensureDriverCopied();
            if (errorMessage != null) {
                throw new DriverLoadException("Error copying driver file: " + errorMessage);
            }
            ClassLoader classLoader = createDriverClassLoader();

            try {
                // Each of the three reflective failures from loading the class is wrapped in the
                // same DriverLoadException.
                Driver loadedDriver = ConnectionPool.loadDriver(classLoader, getDriverClassName());
                driverCache.put(driverKey, loadedDriver);
                return loadedDriver;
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
     * A jar path gives "location:" + path, for example "location:/data/driver.jar". Without a jar,
     * the key is "name:" + class name. The prefixes keep the two kinds of key from colliding.
     */
    private String getDriverCacheKey() {
        final String driverLocation = getDriverLocation();
        if(driverLocation.isEmpty()) {
            return namePrefix + getDriverClassName();
        } else {
            return locationPrefix + driverLocation;
        }
    }

    private static final String locationPrefix = "location:";
    private static final String namePrefix = "name:";

    void setHost(String host) {
        hostOption.setValue(host);
    }

    String resolveDatabaseName() {
        if(useCustomUrlOption.getValue()) {
            String url = customUrlOption.getValue();
            DatabaseVendor databaseVendor = databaseVendorOption.getValue().vendor;

            if (databaseVendor == MYSQL || databaseVendor == MARIADB) {
                // Example:  jdbc:mysql://127.0.0.1:6666/DatabaseName?autoCommit=false
                int lastSlash = url.lastIndexOf('/');
                if (lastSlash == -1) {
                    return defaultDatabaseName;
                }
                int questionMark = url.indexOf('?', lastSlash);
                String databaseName;
                if (questionMark == -1) {
                    databaseName = url.substring(lastSlash + 1);
                } else {
                    databaseName = url.substring(lastSlash + 1, questionMark);
                }
                return databaseName;
            } else {  // Default JDBC string format " ...;key=value;key2=value2;"
                String databaseNameParameter = "databaseName=";
                int index = url.indexOf(databaseNameParameter);
                if(index == -1) {
                    return defaultDatabaseName;
                }
                String databaseName = url.substring(index + databaseNameParameter.length());
                int semicolonIndex = databaseName.indexOf(";");
                if(semicolonIndex != -1) {
                    databaseName = databaseName.substring(0, semicolonIndex);
                }
                return databaseName;
            }
        }
        // Outside custom-URL mode, a blank database name field also falls back to the default
        // name.
        if(databaseNameOption.getValue().trim().length() == 0) {
            return defaultDatabaseName;
        }
        return databaseNameOption.getValue();

    }

    private static final String defaultDatabaseName = "GeneiousDB";

    /**
     * Writes the same field as setDatabaseName.
     */
    void setDatabaseNameText(String value) {
        databaseNameOption.setValue(value);
    }

    /**
     * Combo value that carries a vendor, named by its short name and labelled by its description.
     * forVendor creates at most one instance per vendor under a lock, so the combo's list, its
     * default and setDatabaseVendor all share the same objects.
     */
    private static class DatabaseVendorOptionValue extends Options.OptionValue {
        private final DatabaseVendor vendor;

        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> vendorCache = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();

        static DatabaseVendorOptionValue forVendor(DatabaseVendor vendor) {
            synchronized (vendorCache) {
                if(!vendorCache.containsKey(vendor)) {
                    vendorCache.put(vendor, new DatabaseVendorOptionValue(vendor));
                }
                return vendorCache.get(vendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor vendor) {
            super(vendor.shortName, vendor.description);
            this.vendor = vendor;
        }
    }

    /**
     * Identifies the configuration by its connection key, which is fixed for administrator-created
     * ones.
     */
    @Override
    public String toString() {
        return getConnectionKey();
    }


    /**
     * Serializable isolation applies only to MySQL or MariaDB with the serializable box ticked.
     * Every other case uses read committed.
     */
    private int getTransactionIsolation() {
        if ((databaseVendorOption.getValue().vendor == MYSQL || databaseVendorOption.getValue().vendor == MARIADB) && serializableOption.getValue()) {
            return Connection.TRANSACTION_SERIALIZABLE;
        }
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    /**
     * A null port is ignored. Otherwise the listener pins the port only when it lies between 0 and
     * 65535.
     */
    void setPortAdminProvided(Integer port) {
        if(port != null)    portAdminProvidedOption.setValue(port);


    }

    public Boolean isCustomUrlEnabled(){
        return useCustomUrlOption.getValue();
    }

    /**
     * Combo value for a security level. Its option name is the level's getName, which lets
     * setConnectionSecurity find it from a ConnectionSecurity.
     */
    static class ConnectionSecurityOptionValue extends Options.OptionValue {
        private final ConnectionSecurity security;

        public ConnectionSecurityOptionValue(ConnectionSecurity security) {
            super(security.getName(), security.getLabel(), security.getDescription());
            this.security = security;
        }
    }

}
