/*
 * Holds the settings for one JDBC server database account: login, host, port, database name,
 * vendor, an optional custom driver jar and an optional hand-written connection URL. From these it
 * builds a connection string, an account id and a loaded java.sql.Driver. The constructor creates
 * the options and links them as dependents, so toggling one boolean enables or disables others,
 * and a vendor change refreshes the vendor defaults. Both verifyOptionsAreValid and getDriver run
 * copyDriverIfNecessary, which can copy the driver jar into driverDirectory and rewrite the stored
 * jar path before the driver class is loaded from it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ResultListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

final class ServerDatabaseConnectionOptions extends Options {

    private final StringOption userNameOption;
    private final PasswordOption passwordOption;
    private final StringOption hostOption;
    private final IntegerOption portOption;
    private final StringOption databaseNameOption;
    private final ComboBoxOption<DatabaseVendorOptionValue> vendorOption;

    private final BooleanOption connectOnInitialisationOption;

    private final BooleanOption useCustomDriverOption;
    private final BooleanOption useCustomPrefixAndDriverClassNameOption;
    private final StringOption urlPrefixOption;
    private final StringOption driverClassNameOption;
    private final FileSelectionOption customDriverLocationOption;

    private final BooleanOption useCustomConnetionStringOption;
    private final StringOption customConnectionStringOption;
    /**
     * Folder that custom driver jars are copied into, and the fallback place to look for a jar
     * whose stored path no longer exists.
     */
    private final File driverDirectory;
    /**
     * May be null, which turns off the duplicate-account check in verifyOptionsAreValid; otherwise
     * it must accept getDatabaseUniqueId() for the options to be valid.
     */
    private final ResultListener<String> uniqueIdChecker;
    /**
     * Shown by the help button beside "Use your own driver" and appended to the error returned
     * when a vendor that requires a custom driver has no jar set.
     */
    private static final String CUSTOM_DRIVER_REQUIRED_EXPLANATION = Program.name() +
            " comes bundled with drivers for all supported databases except, due to license constraints, MySQL. " +
            "To connect to a MySQL database, download and unpack Connector/J from " +
            "the <a href=\"http://www.mysql.com/products/connector/j/\">MySQL website</a>. " +
            "You need a file called <i>mysql-connector-java-5.1.0-bin.jar</i> or similar. " +
            "If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";

    private static final String CUSTOM_CONNECTION_STRING_URL = Program.name() + " will normally use the host URL, port and database name to construct the connection URL " +
            "using the most common JDBC format.  However you may need to specify your own when using a custom driver.\n\n" +
            "This can also be done to take advantage of some of the advanced features of some JDBC drivers.  " +
            "See the driver documentation for more details.";

    /**
     * Passes a null checker, so options built this way never report an account as already set up.
     */
    public ServerDatabaseConnectionOptions(String connectionName, File driverDirectory) {
        this(connectionName, driverDirectory, null);
    }

    public ServerDatabaseConnectionOptions(String connectionName, File driverDirectory, ResultListener<String> uniqueIdChecker) {
        super(ServerDatabasePlugin.class, connectionName);
        this.driverDirectory = driverDirectory;
        this.uniqueIdChecker = uniqueIdChecker;

        userNameOption = addStringOption("user", "Username:", "");
        passwordOption = addPasswordOption("password", "Password:", "");
        hostOption = addStringOption("host", "Host URL:", "");

        beginAlignHorizontally("Port:", false);
        // Port is limited to 0..65535 with default 0; the vendor listener below sets its disabled
        // value to the vendor's default port.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        BooleanOption customPortOption = addBooleanOption("custom_port", "Custom", false);
        endAlignHorizontally();
        customPortOption.addDependent(portOption, true);

        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        List<DatabaseVendorOptionValue> vendorOptionValues = new ArrayList<DatabaseVendorOptionValue>();
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            vendorOptionValues.add(DatabaseVendorOptionValue.instanceOf(vendor));
        }
        vendorOption = addComboBoxOption("databaseVendor", "Database Vendor:", vendorOptionValues, DatabaseVendorOptionValue.instanceOf(DatabaseVendor.getDefault()));

        connectOnInitialisationOption = addBooleanOption("connectOnStartup", "Connect account", true);

        beginAlignHorizontally("", false);
        useCustomDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useCustomDriverOption.setAdvanced(true);
        // The vendor listener disables this option for vendors that require a custom driver, and
        // this disabled value of true keeps those vendors on the custom-driver path.
        useCustomDriverOption.setDisabledValue(true);
        addCustomComponent(createShowHelpButton("Custom driver required for MySQL", CUSTOM_DRIVER_REQUIRED_EXPLANATION)).setAdvanced(true);
        endAlignHorizontally();
        customDriverLocationOption = addFileSelectionOption("customDriverLocation", "Driver .jar file", "");
        customDriverLocationOption.setSelectionType(0);
        customDriverLocationOption.setAdvanced(true);
        customDriverLocationOption.setDisabledValue("");

        useCustomPrefixAndDriverClassNameOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        useCustomPrefixAndDriverClassNameOption.setAdvanced(true);
        useCustomDriverOption.addDependent(useCustomPrefixAndDriverClassNameOption, true);
        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name", "");
        driverClassNameOption.setAdvanced(true);
        urlPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix", "");
        urlPrefixOption.setAdvanced(true);
        useCustomPrefixAndDriverClassNameOption.addDependent(driverClassNameOption, true);
        useCustomPrefixAndDriverClassNameOption.addDependent(urlPrefixOption, true);
        // With the custom driver switched off, this option and the class name and prefix fields
        // below it fall back to their disabled values, which the vendor listener fills with the
        // vendor defaults.
        useCustomPrefixAndDriverClassNameOption.setDisabledValue(false);

        // Copies the selected vendor's default port, driver class name and URL prefix into the
        // disabled values of those options, and enables the custom-driver toggle only for vendors
        // that can work without one.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                DatabaseVendor vendor = getVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                urlPrefixOption.setDisabledValue(vendor.defaultPrefix);
                useCustomDriverOption.setEnabled(!vendor.requiresCustomDriver);
            }
        };

        vendorOption.addChangeListener(listener);

        // Called once by hand so the starting vendor's defaults are in place before any change
        // event fires.
        listener.objectChanged();
        useCustomDriverOption.addDependent(customDriverLocationOption, true);

        beginAlignHorizontally("", false);
        useCustomConnetionStringOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
        useCustomConnetionStringOption.setAdvanced(true);
        useCustomConnetionStringOption.setDisabledValue(false);
        useCustomDriverOption.addDependent(useCustomConnetionStringOption, true);
        addCustomComponent(createShowHelpButton("Using a custom connection string", CUSTOM_CONNECTION_STRING_URL)).setAdvanced(true);
        endAlignHorizontally();
        customConnectionStringOption = addStringOption("customUrl", "Connection URL:", "");
        customConnectionStringOption.setAdvanced(true);
        useCustomConnetionStringOption.addDependent(customConnectionStringOption, true);
        // A custom URL replaces the prefix, host, port, database name and vendor, so those are
        // registered with false, the opposite sense from the custom URL field itself.
        useCustomConnetionStringOption.addDependent(urlPrefixOption, false);

        useCustomConnetionStringOption.addDependent(hostOption, false);
        useCustomConnetionStringOption.addDependent(portOption, false);
        useCustomConnetionStringOption.addDependent(customPortOption, false);
        useCustomConnetionStringOption.addDependent(databaseNameOption, false);
        useCustomConnetionStringOption.addDependent(vendorOption, false);
    }

    /**
     * Builds an icon-only button that opens an information dialog with the given title and
     * message; the caller adds it as a custom component next to the related checkbox.
     */
    private JButton createShowHelpButton(final String title, final String message) {
        JButton button = new JButton(StandardIcons.help.getIcons().getIcon16());
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
            }
        });
        return button;
    }

    private boolean isUseCustomDriver() {
        Boolean use = useCustomDriverOption.getValue();
        return use;
    }

    String getUserName() {
        return userNameOption.getValue();
    }

    /**
     * Switches on the custom driver with explicit class name, URL prefix and jar path, then calls
     * getDriver only to prove they load. It can copy the jar into driverDirectory; on failure it
     * throws DriverLoadException and the options stay set to the new values.
     */
    void setCustomDriver(String driverClassName, String urlPrefix, String driverLocation) throws DriverLoadException {
        useCustomDriverOption.setValue(true);
        useCustomPrefixAndDriverClassNameOption.setValue(true);
        urlPrefixOption.setValue(urlPrefix);
        driverClassNameOption.setValue(driverClassName);
        customDriverLocationOption.setValue(driverLocation);
        getDriver();    //Check that everything loads
    }

    void setUserName(String userName) {
        userNameOption.setValue(userName);
    }

    String getPassword() {
        return passwordOption.getValue();
    }

    void setPassword(String password) {
        passwordOption.setValue(password);
    }

    DatabaseVendor getVendor() {
        return vendorOption.getValue().databaseVendor;
    }

    void setVendor(DatabaseVendor vendor) {
        vendorOption.setValue(DatabaseVendorOptionValue.instanceOf(vendor));
    }

    String getConnectionString() {
        Boolean useCustomConnectionString = useCustomConnetionStringOption.getValue();
        if (useCustomConnectionString) {
            return customConnectionStringOption.getValue();
        }
        return urlPrefixOption.getValue() +
                hostOption.getValue() + ":" + getPort() + "/" + databaseNameOption.getValue();
    }

    private String getDriverClassName() {
        return driverClassNameOption.getValue();
    }

    /**
     * Returns an empty path when the custom driver is off, so the class loader below is then built
     * over File("").
     */
    private String getDriverLocation() {
        if (isUseCustomDriver()) {
            return customDriverLocationOption.getValue();
        }
        return "";
    }

    /**
     * The jar's URL is wrapped in a URLClassLoader whose parent is this class's loader, so classes
     * not found in the jar still resolve through the plugin. If the URL cannot be formed, the
     * error is printed and the parent loader is used instead.
     */
    private ClassLoader getDriverClassLoader() {
        ClassLoader parent = this.getClass().getClassLoader();
        ClassLoader classLoader = parent;
        try {
            URL driverUrl = new File(getDriverLocation()).toURL();
            classLoader = new URLClassLoader(new URL[]{driverUrl}, this.getClass().getClassLoader());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return classLoader;
    }

    /**
     * Returns null on success or a message that explains the problem. If the stored jar is
     * missing, a file with the same name in driverDirectory is used and saved to preferences. An
     * existing jar outside driverDirectory is copied there, replacing any file of that name, and
     * the option is repointed at the copy. A jar already inside driverDirectory is left alone.
     */
    private String copyDriverIfNecessary() {
        if (isUseCustomDriver()) {
            if (getDriverLocation().equals("")) {
                DatabaseVendor databaseVendor = getVendor();
                if (databaseVendor.requiresCustomDriver) {
                    // Vendors that cannot use the bundled drivers get the full explanation; any
                    // other vendor with an empty jar path gets the shorter message below.
                    return "To connect to a " + databaseVendor.description + " database, you must supply a driver in the advanced options. " +
                            CUSTOM_DRIVER_REQUIRED_EXPLANATION;
                }
                return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
            }
            File driverFile = new File(getDriverLocation());
            if (!driverFile.exists()) {
                //check the driver path is in the bundle plugin directory
                File fromPluginDir = new File(driverDirectory, driverFile.getName());
                if (fromPluginDir.exists()) {
                    customDriverLocationOption.setValue(fromPluginDir.getAbsolutePath());
                    savePreferences();
                } else {
                    return "The specified driver file doesn't exist: " + driverFile;
                }
            } else {
                if (!driverFile.getParentFile().getAbsoluteFile().equals(driverDirectory.getAbsoluteFile())) {
                    if (!driverDirectory.exists()) {
                        driverDirectory.mkdir();
                    }
                    String location = driverDirectory.getAbsolutePath() + File.separator + driverFile.getName();
                    File newDriverLocation = new File(location);
                    try {
                        FileUtilities.copyFile(driverFile, newDriverLocation, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                    } catch (IOException e) {
                        return "Error loading driver from " + newDriverLocation + ": " + e.getMessage();
                    }
                    customDriverLocationOption.setValue(newDriverLocation.getAbsolutePath());
                }
            }
        }
        return null;
    }

    /**
     * Checks run in order and the first failure is returned: required fields, then duplicate
     * account, then the driver jar. Because the last step can copy files and change the jar path,
     * this method has side effects.
     */
    public String verifyOptionsAreValid() {
        List<String> missingOptions = new LinkedList<String>();
        StringOption[] requiredOptions;
        if (useCustomConnetionStringOption.getValue()) {
            requiredOptions = new StringOption[]{customConnectionStringOption};
        } else {
            // Without a custom URL the user, host and database name are required; the password and
            // port are not checked here.
            requiredOptions = new StringOption[]{userNameOption, hostOption, databaseNameOption};
        }
        for (StringOption option : requiredOptions) {
            // A value of only whitespace counts as missing, and the option's label goes into the
            // message.
            if (option.getValue().trim().length() == 0) {
                missingOptions.add(option.getLabel());
            }
        }
        if (!missingOptions.isEmpty()) {
            // With user and host blank this gives "The following required fields are missing:
            // Username:, Host URL:." The labels keep their own colons.
            return "The following required field" + (missingOptions.size() == 1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missingOptions) + ".";
        }
        if (uniqueIdChecker != null && !uniqueIdChecker.resultAccepted(getDatabaseUniqueId())) {
            return "You have already set up this account.";
        }

        return copyDriverIfNecessary();
    }

    /**
     * The copy step runs first so the class loader is built over the jar's final location inside
     * driverDirectory. The class is then loaded and initialised through that loader and
     * instantiated. Any failure, including a wrong class name or a class that is not a Driver,
     * comes back as DriverLoadException.
     */
    Driver getDriver() throws DriverLoadException {
        //copy the driver before we do anything else
        String error = copyDriverIfNecessary();
        if (error != null) {
            throw new DriverLoadException("Error copying driver file: " + error);
        }
        ClassLoader driverClassLoader = getDriverClassLoader();
        try {
            return (Driver) Class.forName(getDriverClassName(), true, driverClassLoader).newInstance();
        } catch (Exception e) {
            throw new DriverLoadException("Error loading driver", e);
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

    void setCustomPrefix(String prefix) {
        urlPrefixOption.setValue(prefix);
    }

    String getDatabaseName() {
        return databaseNameOption.getValue();
    }

    void setDatabaseName(String databaseName) {
        this.databaseNameOption.setValue(databaseName);
    }

    boolean isConnectOnInitialisation() {
        return connectOnInitialisationOption.getValue();
    }

    /**
     * Get a String ID which will be unique for a connection URL and username.  Can be used to determine when the same values have been used
     * @return an identifier for this connection.
     */
    public String getDatabaseUniqueId() {
        return (getUserName() + "@" + getConnectionString()).replaceAll("/", "_").replaceAll(Pattern.quote(","), "");
    }

    /**
     * Combo box value that wraps one DatabaseVendor and shows its short name and description.
     */
    private static class DatabaseVendorOptionValue extends OptionValue {
        private final DatabaseVendor databaseVendor;
        /**
         * Shared by all option sets, so access is synchronized.
         */
        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> instances = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();

        /**
         * Returns the same object for the same vendor each time, so the default value and the
         * matching list entry built in the constructor are one instance.
         */
        static DatabaseVendorOptionValue instanceOf(DatabaseVendor databaseVendor) {
            synchronized (instances) {
                if (!instances.containsKey(databaseVendor)) {
                    instances.put(databaseVendor, new DatabaseVendorOptionValue(databaseVendor));
                }
                return instances.get(databaseVendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor databaseVendor) {
            super(databaseVendor.shortName, databaseVendor.description);
            this.databaseVendor = databaseVendor;
        }
    }

    /**
     * String option shown as a JPasswordField. The updatingComponent flag links the two
     * directions: while the value is being pushed into the field, the field's document events are
     * ignored. While the typed text is being stored as the value, writes back into the field are
     * skipped. This stops setText and setValueFromString from calling each other in a loop.
     */
    private static class PasswordOption extends Option<String, JPasswordField> {
        boolean updatingComponent = false;

        protected PasswordOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
            setFillHorizontalSpace(true);
        }

        /**
         * The stored text is the password itself, with no conversion.
         */
        @Override
        public String getValueFromString(String asString) {
            return asString;
        }

        @Override
        protected void setValueOnComponent(JPasswordField component, String value) {
            if (updatingComponent) {
                return;
            }
            updatingComponent = true;
            component.setText(value);
            updatingComponent = false;
        }

        @Override
        protected JPasswordField createComponent() {
            // The field starts with the current value, so a saved password shows as masked
            // characters.
            final JPasswordField passwordField = new JPasswordField(getValue());
            passwordField.setColumns(15);
            passwordField.getDocument().addDocumentListener(new DocumentListener() {
                private void updateValue() {
                    if (updatingComponent) {
                        return;
                    }
                    updatingComponent = true;
                    // The char array from getPassword is turned into a String and stored through
                    // the normal option path.
                    setValueFromString(new String(passwordField.getPassword()));
                    updatingComponent = false;
                }

                public void insertUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateValue();
                }
            });
            return passwordField;
        }
    }

    /**
     * Lets the account show as its user@URL id wherever the options object is turned into text.
     */
    @Override
    public String toString() {
        return getDatabaseUniqueId();
    }

    /**
     * Creates a PasswordOption and registers it with addCustomOption, so it is stored and restored
     * with the other options under the given name.
     */
    public PasswordOption addPasswordOption(String optionName, String label, String defaultValue) {
        PasswordOption option = new PasswordOption(optionName, label, defaultValue);
        addCustomOption(option);
        return option;
    }
}
