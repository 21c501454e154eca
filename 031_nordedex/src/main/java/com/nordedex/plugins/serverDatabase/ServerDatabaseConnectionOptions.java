/*
 * Holds the settings for one server database account (credentials, host, port, database name,
 * vendor and an optional user-supplied JDBC driver jar) as a set of linked form options. From
 * these it builds a connection string, an account id and a loaded java.sql.Driver. The constructor
 * creates the options and ties field groups to checkboxes, giving them disabled values taken from
 * the selected vendor, and a vendor change listener refreshes those defaults. Both
 * verifyOptionsAreValid and getDriver first run copyDriverIfNecessary, which can move the driver
 * jar into the driver directory and rewrite the stored path before the driver class is loaded from
 * it.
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
    /**
     * Folder that custom driver jars are copied into, and where a jar whose saved path no longer
     * exists is looked up by file name.
     */
    private final File driverDirectory;
    /**
     * Optional duplicate-account check; when it is null, verifyOptionsAreValid skips that check.
     */
    private final ResultListener<String> uniqueIdChecker;

    /**
     * HTML text shown by the help button, and appended to the error when a vendor needs a custom
     * driver and no jar is given.
     */
    static final String CUSTOM_DRIVER_REQUIRED_EXPLANATION = Program.name() + " comes bundled with drivers for all supported databases except, due to license constraints, MySQL. " +
            "To connect to a MySQL database, download and unpack Connector/J from " +
            "the <a href=\"http://www.mysql.com/products/connector/j/\">MySQL website</a>. " +
            "You need a file called <i>mysql-connector-java-5.1.0-bin.jar</i> or similar. " +
            "If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";
    
    public ServerDatabaseConnectionOptions(String localDBName, File driverDirectory) {
        // Passes a null checker, so accounts built this way never get the duplicate-account check.
        this(localDBName, driverDirectory, null);
    }

    public ServerDatabaseConnectionOptions(String localDBName, File driverDirectory, ResultListener<String> uniqueIdChecker) {
        // localDBName becomes the name of this options set in the superclass.
        super(ServerDatabasePlugin.class, localDBName);
        this.driverDirectory = driverDirectory;
        this.uniqueIdChecker = uniqueIdChecker;
        userNameOption = addStringOption("user", "Username:", "");
        passwordOption = addPasswordOption("password", "Password:", "");
        hostOption = addStringOption("host", "Host URL:", "");
        // The port field and its Custom checkbox share one row, and the port accepts 0 to 65535.
        beginAlignHorizontally("Port:", false);
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        final BooleanOption usePort = addBooleanOption("custom_port", "Custom", false);

        endAlignHorizontally();
        // The port field is tied to the Custom checkbox, which starts unticked.
        usePort.addDependent(portOption, true);

        databaseNameOption = addStringOption("databaseName", "Database Name:", "");
        // One combo entry per DatabaseVendor constant, built through instanceOf so each vendor
        // always maps to the same value object.
        List<DatabaseVendorOptionValue> vendorOptions = new ArrayList<DatabaseVendorOptionValue>();
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            vendorOptions.add(DatabaseVendorOptionValue.instanceOf(vendor));
        }
        vendorOption = addComboBoxOption("databaseVendor", "Database Vendor:",
                vendorOptions, DatabaseVendorOptionValue.instanceOf(DatabaseVendor.getDefault()));
        connectOnInitialisationOption = addBooleanOption("connectOnStartup", "Connect account", true);
        beginAlignHorizontally("", false);
        useCustomDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useCustomDriverOption.setAdvanced(true);
        // Combined with the vendor listener, which disables this checkbox for vendors with
        // requiresCustomDriver set, a disabled value of true makes those vendors take the
        // custom-driver path.
        useCustomDriverOption.setDisabledValue(true);

        // Option with no real value, used only to place a help icon button beside the
        // custom-driver checkbox, so setValueOnComponent has nothing to show.
        Option<String, JButton> whereToGetButtonOption = new Option<String, JButton>("whereToGetButton", "", "") {
            @Override
            public String getValueFromString(String string) {
                return string;
            }

            @Override
            protected void setValueOnComponent(JButton component, String value) {

            }

            @Override
            protected JButton createComponent() {
                JButton whereToGetButton = new JButton(StandardIcons.help.getIcons().getIcon16());
                whereToGetButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Dialogs.showMessageDialog(CUSTOM_DRIVER_REQUIRED_EXPLANATION, "Custom driver required for MySQL", null, Dialogs.DialogIcon.INFORMATION);
                    }
                });
                return whereToGetButton;
            }
        };
        addCustomOption(whereToGetButtonOption);
        whereToGetButtonOption.setAdvanced(true);
        endAlignHorizontally();

        customDriverLocationOption = addFileSelectionOption("customDriverLocation", "Driver .jar file", "");
        customDriverLocationOption.setAdvanced(true);
        // With the custom driver off, the jar path falls back to an empty string.
        customDriverLocationOption.setDisabledValue("");
        useCustomPrefixAndDriverClassNameOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        useCustomPrefixAndDriverClassNameOption.setAdvanced(true);
        // Two-level chain: the class name and prefix fields depend on this checkbox, which in turn
        // depends on the custom-driver checkbox.
        useCustomDriverOption.addDependent(useCustomPrefixAndDriverClassNameOption, true);
        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name", "");
        driverClassNameOption.setAdvanced(true);
        urlPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix", "");
        urlPrefixOption.setAdvanced(true);
        useCustomPrefixAndDriverClassNameOption.addDependent(driverClassNameOption, true);
        useCustomPrefixAndDriverClassNameOption.addDependent(urlPrefixOption, true);
        useCustomPrefixAndDriverClassNameOption.setDisabledValue(false);


        // Copies the selected vendor's default port, driver class name and URL prefix into the
        // disabled values, and allows the custom-driver checkbox only for vendors that ship with a
        // driver.
        SimpleListener databaseVendorListener = new SimpleListener() {
            public void objectChanged() {
                final DatabaseVendor vendor = getVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                urlPrefixOption.setDisabledValue(vendor.defaultPrefix);
                useCustomDriverOption.setEnabled(!vendor.requiresCustomDriver);
            }
        };
        vendorOption.addChangeListener(databaseVendorListener);
        // Runs once right away so that the defaults match the initial vendor before any change
        // event fires.
        databaseVendorListener.objectChanged();
        useCustomDriverOption.addDependent(customDriverLocationOption, true);
    }

    private boolean isUseCustomDriver() {
        return (Boolean)useCustomDriverOption.getValue();
    }

    String getUserName() {
        return (String)userNameOption.getValue();
    }

    /**
     * Turns on both custom checkboxes and stores all three values, then calls getDriver only so
     * that a bad driver throws DriverLoadException. The values stay set even when it throws.
     */
    void setCustomDriver(String driverClassName, String urlPrefix, String driverLocation) throws DriverLoadException {
        useCustomDriverOption.setValue(true);
        useCustomPrefixAndDriverClassNameOption.setValue(true);
        urlPrefixOption.setValue(urlPrefix);
        driverClassNameOption.setValue(driverClassName);
        customDriverLocationOption.setValue(driverLocation);
        //this is for verification of a correct driver
        getDriver();
    }

    void setUserName(String username) {
        userNameOption.setValue(username);
    }

    String getPassword() {
        return (String)passwordOption.getValue();
    }

    void setPassword(String password) {
        passwordOption.setValue(password);
    }

    DatabaseVendor getVendor() {
        // The combo only holds DatabaseVendorOptionValue entries, so the cast gives back the
        // wrapped vendor.
        return ((DatabaseVendorOptionValue) vendorOption.getValue()).databaseVendor;        
    }

    void setVendor(DatabaseVendor vendor) {
        vendorOption.setValue(DatabaseVendorOptionValue.instanceOf(vendor));
    }

    String getConnectionString() {
        return ((String)urlPrefixOption.getValue()) +
                (String)hostOption.getValue() + ":"
                + getPort() + "/" + (String)databaseNameOption.getValue();

    }

    private String getDriverClassName() {
        return (String)driverClassNameOption.getValue();
    }

    /**
     * An empty string when the custom driver is off, which is also the value copyDriverIfNecessary
     * treats as no jar supplied.
     */
    private String getDriverLocation() {
        if(isUseCustomDriver()) {
            return (String)customDriverLocationOption.getValue();
        }
        return "";
    }
    /**
     * Loads from the driver jar, with this class's loader as parent so that classes missing from
     * the jar still resolve. On a malformed URL it falls back to the parent loader alone.
     */
    private ClassLoader getDriverClassLoader() {
        ClassLoader driverClassLoader = getClass().getClassLoader();
        try {
            URL url = new File(getDriverLocation()).toURL();
            driverClassLoader = new URLClassLoader(new URL[] { url }, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return driverClassLoader;
    }

    /**
     * Returns an error message, or null on success. A jar path that no longer exists is looked up
     * by file name in driverDirectory, and if found the path is corrected and saved. A jar outside
     * driverDirectory is copied in, and the stored path is pointed at the copy.
     */
    private String copyDriverIfNecessary() {
        if(isUseCustomDriver()) {
            if(getDriverLocation().equals("")) {
                DatabaseVendor vendor = getVendor();
                if(vendor.requiresCustomDriver) {
                    return "To connect to a " + vendor.description + " database, you must supply a driver in the advanced options. " + CUSTOM_DRIVER_REQUIRED_EXPLANATION;
                }
                return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
            }
            File existingDriverJar = new File(getDriverLocation());
            if(!existingDriverJar.exists()) {
                File correctLocation = new File(driverDirectory, existingDriverJar.getName());
                if(correctLocation.exists()) {
                    customDriverLocationOption.setValue(correctLocation.getAbsolutePath());
                    // Stores the corrected path so that later sessions find the jar in the driver
                    // directory.
                    savePreferences();
                } else {
                    return "The specified driver file doesn't exist: " + existingDriverJar;
                }
            } else if(!existingDriverJar.getParentFile().getAbsoluteFile().equals(this.driverDirectory.getAbsoluteFile())) {
                if(!driverDirectory.exists()) {
                    driverDirectory.mkdir();
                }
                File copy = new File(driverDirectory.getAbsolutePath() + File.separator + existingDriverJar.getName());
                try {
                    // Overwrite replaces any jar of the same name already in the directory.
                    FileUtilities.copyFile(existingDriverJar, copy, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                } catch (IOException e) {
                    return "Error loading driver from " + copy + ": " + e.getMessage();
                }
                customDriverLocationOption.setValue(copy.getAbsolutePath());
            }
        }
        return null;
    }


    @Override
    public String verifyOptionsAreValid() {

        List<String> missingFieldLabels = new LinkedList<String>();
        for(Option option : new Option[]{userNameOption, hostOption, databaseNameOption}) {
            if(option.getValue().equals("")) {
                missingFieldLabels.add(option.getLabel());
            }
        }

        if(!missingFieldLabels.isEmpty()) {
            return "The following required field" + (missingFieldLabels.size() == 1 ? " is" : "s are") + " missing: " +
                    StringUtilities.join(", ", missingFieldLabels) + ".";
         }
        // The id comes from the current username and connection string, so changing either one
        // makes it a different account.
        if (uniqueIdChecker != null && !uniqueIdChecker.resultAccepted(getDatabaseUniqueId())) {
            return "You have already set up this account.";
        }
        // The driver copy runs here too, so a valid form can change the stored jar path as a side
        // effect.
        return copyDriverIfNecessary();
    }


    Driver getDriver() throws DriverLoadException {
        // The copy step must come first, because the class loader reads the jar path that this
        // step may rewrite.
        String copyError = copyDriverIfNecessary();
        if (copyError != null) {
            throw new DriverLoadException("Error copying driver file: "+copyError);
        }
        ClassLoader classLoader = getDriverClassLoader();
        try {
            // Class.forName with initialise set to true runs the driver's static initialiser. Any
            // reflection failure, including a wrong class name, is wrapped in DriverLoadException.
            return (Driver)Class.forName(getDriverClassName(), true, classLoader).newInstance();
        } catch (Exception e) {
            throw new DriverLoadException("Error loading driver", e);
        }
    }

    String getHost() {
        return (String)hostOption.getValue();
    }

    void setHost(String host) {
        hostOption.setValue(host);
    }

    private int getPort() {
        return (Integer)portOption.getValue();
    }

    void setCustomPrefix(String prefix) {
        urlPrefixOption.setValue(prefix);
    }

    String getDatabaseName() {
        return (String)databaseNameOption.getValue();
    }

    void setDatabaseName(String databaseName) {
        databaseNameOption.setValue(databaseName);
    }

    boolean isConnectOnInitialisation() {
        return (Boolean)connectOnInitialisationOption.getValue();
    }

    public String getDatabaseUniqueId() {
        return (getUserName() + "@" + getConnectionString()).replaceAll("/", "_").replaceAll(Pattern.quote(","), "");
    }

    /**
     * Combo value wrapping a vendor. Instances are cached per vendor, so setVendor passes the same
     * object that the combo already lists.
     */
    private static class DatabaseVendorOptionValue extends OptionValue {
        private final DatabaseVendor databaseVendor;

        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> instances = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();
        
        static DatabaseVendorOptionValue instanceOf(DatabaseVendor vendor) {
            // Locks the shared static cache so that concurrent callers cannot create two instances
            // for one vendor.
            synchronized (instances) {
                if(!instances.containsKey(vendor)) {
                    instances.put(vendor, new DatabaseVendorOptionValue(vendor));
                }
                return instances.get(vendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor databaseVendor) {
            super(databaseVendor.shortName, databaseVendor.description);
            this.databaseVendor = databaseVendor;
        }

    }

    /**
     * Option shown as a masked text field, with its value kept as a plain String.
     */
    private static class PasswordOption extends Option<String, JPasswordField> {
        // guards against feedback loops between the field and the option value
        boolean updatingComponent;
        protected PasswordOption(String name, String label, String value) {
            super(name, label, value);
            setFillHorizontalSpace(true);
        }

        public String getValueFromString(String string) {
            return string;
        }

        protected void setValueOnComponent(JPasswordField component, String value) {
            // When the change came from typing, the field already holds the text, so rewriting it
            // inside its own document event is skipped.
            if(updatingComponent)
                return;
            updatingComponent = true;
            component.setText(value);
            updatingComponent = false;
        }

        protected JPasswordField createComponent() {
            // Starts from the current value, with a width of 15 columns.
            final JPasswordField passwordField = new JPasswordField((String)getValue());
            passwordField.setColumns(15);
            passwordField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateValue();
                }

                // Every document event, whether insert, remove or attribute change, copies the
                // full masked text into the option value.
                private void updateValue() {
                    if(updatingComponent)
                        return;
                    updatingComponent = true;
                    setValueFromString(new String(passwordField.getPassword()));
                    updatingComponent = false;
                }
            });
            return passwordField;
        }
    }


    @Override
    public String toString() {
        // The text shown for this options set is the account id.
        return getDatabaseUniqueId();
    }

    /**
     * Creates a PasswordOption and registers it through addCustomOption, the same way the help
     * button option is added.
     */
    public PasswordOption addPasswordOption(String name, String label, String value) {
        final PasswordOption option = new PasswordOption(name, label, value);
        addCustomOption(option);
        return option;
    }
}
