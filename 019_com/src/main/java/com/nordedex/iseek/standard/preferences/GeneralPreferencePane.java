/*
 * Builds and stores the General preferences page: refresh() rebuilds every control from
 * GeneralPreferences.getSettings(), and save() checks the values and writes them back. Saving runs
 * in a fixed order. Max memory is validated first. Proxy settings are then checked and copied into
 * the settings object, and the settings are saved and applied. Only then is the data storage
 * location changed, through changeDataLocation, which asks how to treat existing data and passes
 * the copy or move to moveData. moveData does the file work on a worker thread while a wait dialog
 * is shown. The connection combo, proxy fields and restart notice share state through instance
 * fields such as browserConnectionSelected, maxMemoryChanged and the proxy host and port found in
 * a .pac file.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.Upgrade;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.misc.MaxMemoryConfig;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.util.ProgressListener;

/**
 * Contains an options pane (to be included in the preferences dialog) for
 * general preferences such as the data location, update checks, maximum
 * memory and connection settings.
 */

public class GeneralPreferencePane implements PreferencePane {
    protected JTextField proxyHostField;
    protected JTextField proxyPortField;
    private JLabel restartLabel;
    /**
     * Recreated on each refresh(). Its item strings are compared literally in applyConnectionType
     * and applyProxySettings, and updateRestartMessage and save() treat index 1 as browser
     * settings, so renaming or reordering items changes behavior.
     */
    protected JComboBox connectionTypeCombo;
    private JTextField maxMemoryField;
    private FileSelectionPanel dataLocationPanel;
    private JTextField configFileField;
    /**
     * The only component returned by getComponent(). refresh() empties and refills it, so the text
     * fields and combo held in fields are replaced on each refresh.
     */
    private OptionsPanel optionsPanel = new OptionsPanel();
    /**
     * The four check boxes are created once per pane and reused across refresh() calls, unlike the
     * text fields and combo, which are rebuilt each time.
     */
    private JCheckBox checkUpdatesCheckBox = new JCheckBox("Check for new versions of " + Program.name());
    private JCheckBox betaCheckBox = new JCheckBox("Also check for beta versions of " + Program.name());
    private JCheckBox proCheckBox = new JCheckBox("Enable " + License.proVersionName() + " days");
    private JCheckBox blastCheckBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");

    /**
     * True while the memory field text differs from the value shown at refresh. Together with a
     * switch to browser settings, it drives the red restart notice.
     */
    private boolean maxMemoryChanged= false;


    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getTitle() {
        return "General";
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public void refresh() {
        // Clearing first lets refresh() run repeatedly without duplicating rows. Every control
        // below is re-added in display order.
        optionsPanel.removeAll();

        GeneralInfo info = GeneralPreferences.getSettings();

        connectionTypeCombo = new GComboBox(new String[]{
                        "Use direct connection",
                        "Use browser connection settings",
                        "Use HTTP Proxy Server",
                        "Use SOCKS Proxy Server",
                        "Use auto config file"}
        );
        connectionTypeCombo.setSelectedItem(info.getConnectionType());
        // Records whether browser settings were already in effect, so updateRestartMessage asks
        // for a restart only when the user switches to them, not when they were already saved.
        browserConnectionSelected = info.getConnectionType().equals("Use browser connection settings");

        // If the canonical path cannot be resolved, the error is reported and no new panel is
        // assigned.
        try {
            // 1 = directory selection mode
            dataLocationPanel = new FileSelectionPanel(DataDirectory.getUserDataDirectory().getCanonicalPath(), 1);
        } catch (IOException e) {
            ErrorUtilities.handleException(e);
        }
        optionsPanel.addComponentWithLabel("Data Storage Location:", dataLocationPanel, true);
        restartLabel = new JLabel("");
        restartLabel.setForeground(Color.RED);
        // Reset before the first updateRestartMessage so a reopened pane starts with a blank
        // notice. The combo already holds the saved type, so neither restart condition holds yet.
        maxMemoryChanged = false;
        updateRestartMessage();
        // Clear wipes the shared search history at once; it is not deferred to save().
        AbstractAction action =  new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
            }
        };
        JButton clearButton = new JButton(action);
        clearButton.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", clearButton, false);

        checkUpdatesCheckBox.setToolTipText("Check for new versions every time " + Program.name() + " starts up.");

        betaCheckBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
        betaCheckBox.setSelected(info.isCheckBetaVersions());

        checkUpdatesCheckBox.setSelected(info.isCheckForUpdates());
        // Beta checks only matter when update checks are on, so the beta box's enabled state
        // follows the update box now and on every click. save() also stores beta as off while it
        // is disabled.
        betaCheckBox.setEnabled(checkUpdatesCheckBox.isSelected());
        checkUpdatesCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                betaCheckBox.setEnabled(checkUpdatesCheckBox.isSelected());
            }
        });
        blastCheckBox.setSelected(info.isBlastSpeedup());

        betaCheckBox.setOpaque(false);
        checkUpdatesCheckBox.setOpaque(false);
        blastCheckBox.setOpaque(false);
        GButton checkNow = new GButton(new AbstractAction("Check for updates now") {
            public void actionPerformed(ActionEvent e) {

                // The check runs on its own thread so the preferences dialog stays responsive. The
                // up-to-date message is shown only when doUpgradeCheck returns false.
                new Thread("Do upgrade check now") {

                    @Override
                    public void run() {
                        if(!Upgrade.doUpgradeCheck(false)) {
                            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", optionsPanel, Dialogs.DialogIcon.INFORMATION);
                        }
                    }

                }.start();
            }
        });

        optionsPanel.addComponent(checkUpdatesCheckBox, false);
        optionsPanel.addComponent(betaCheckBox, false);

        optionsPanel.addComponent(checkNow, false);
        proCheckBox.setOpaque(false);
        proCheckBox.setSelected(info.isProEnabled());
        proCheckBox.setToolTipText("This option provides "+ License.proVersionSuffix() +" features on random days :-)");

        optionsPanel.addComponent(proCheckBox, false);

        maxMemoryField = new GTextField();
        maxMemoryField.setDocument(RestrictedTextFieldDocuments.getIntegerOnlyDocument());
        maxMemoryField.setColumns(8);
        // A value of -1 means max memory cannot be changed here, so the memory row is left out
        // entirely. save() tests the same condition before reading the field.
        int maxMemory = MaxMemoryConfig.getMaxMemory();
        if(maxMemory != -1) {
            final String initialMemory = "" + maxMemory;
            maxMemoryField.setText("" + maxMemory);
            // Caret events fire on every edit and cursor move. Comparing against the text captured
            // at refresh means that typing 512 and then restoring the original value clears the
            // notice again.
            maxMemoryField.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    maxMemoryChanged = !initialMemory.equals(maxMemoryField.getText());
                    updateRestartMessage();

                }
            });
            JPanel maxMemoryPanel = new GPanel(new BorderLayout(3, 0));
            maxMemoryPanel.add(maxMemoryField, BorderLayout.WEST);
            maxMemoryPanel.add(new GLabel("Megabytes", false), BorderLayout.CENTER);
            optionsPanel.addComponentWithLabel("Max memory available to " + Program.name() + ":", maxMemoryPanel, false);
        }
        optionsPanel.addDividerWithLabel("Connection settings");
        optionsPanel.addComponent(connectionTypeCombo, false);

        proxyHostField = new GTextField(info.getProxyHost(), 25);
        proxyPortField = new GTextField();
        configFileField = new GTextField(info.getConfigFile(), 25);
        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);
        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        // Pinning the minimum size to the preferred size keeps the layout from shrinking the field
        // below its set column count.
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());

        optionsPanel.addComponentWithLabel("Config file location:", configFileField, false);

        configFileField.setMinimumSize(configFileField.getPreferredSize());

        JButton helpButton = new JButton(new AbstractAction("Proxy Help...") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("If Geneious is not able to detect your proxy settings automatically (by defualt) then they must be set manually.\n\n" +
                        "To do this, open your default browser (eg. Internet Explorer or Safari) and go to the connection settings:\n\n" +
                        "" +
                        "In Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings...\n" +
                        "In Safari, Preferences -> Advanced -> Proxies(Change Settings...).\n" +
                        "In Firefox, Tools -> Options -> Connection Settings.\n\n" +
                        "If a proxy server or an automatic configuration script are specified here then they must be put into the Geneious preferences also. " +
                        "If the proxy server you wish to access requires a username and password then you can specify these using" +
                        "the \"Proxy Password...\" button.", "Proxy Help", getComponent(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        helpButton.setOpaque(false);
        GButton proxyPasswordButton = new GButton(new AbstractAction("Proxy Password...") {
            public void actionPerformed(ActionEvent e) {
                ProxyUtilities.promptForCredentials();
            }
        });

        GPanel proxyOptions = new GPanel(new BorderLayout(5, 0));
        proxyOptions.add(proxyPasswordButton, BorderLayout.WEST);
        proxyOptions.add(helpButton, BorderLayout.EAST);
        optionsPanel.addComponent(proxyOptions, false);

        proxyPortField.setText(info.getProxyPort());
        // The detected host and port start as the saved values. fetchPacProxy replaces them when
        // it finds a proxy.
        detectedProxyPort = info.getProxyPort();
        detectedProxyHost = info.getProxyHost();
        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());
        // fromUser is false here, so loading saved settings only enables or disables fields and
        // clears a stored 1080 port when no host is set. No default port is inserted.
        applyConnectionType(info.getConnectionType(), false);


        restartLabel.setHorizontalAlignment(SwingConstants.CENTER);
        optionsPanel.addSpanningComponent(restartLabel);

        // The listener is attached last, after setSelectedItem above, so loading the saved type is
        // not handled as a user change. The combo is new on each refresh, so it carries exactly
        // one listener.
        addConnectionListener();
    }

    private void addConnectionListener() {
        connectionTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // ItemListener also reports the DESELECTED event for the previous item. Only the
                // newly selected item is handled.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    applyConnectionType(e.getItem().toString(), true);
                    updateRestartMessage();
                }
            }
        });
    }

    private void updateRestartMessage() {
        // Index 1 is browser connection settings. The notice appears when switching to it from
        // another saved type, or when the memory text was edited. A single space rather than empty
        // text keeps the label taking up a line of height.
        if ((!browserConnectionSelected && connectionTypeCombo.getSelectedIndex() == 1) || maxMemoryChanged) {
            restartLabel.setText(Program.name() + " must be restarted for changes to take effect!");
        } else {
            restartLabel.setText(" ");
        }
    }


    private void applyConnectionType(String type, boolean fromUser) {
        // Host and port are editable only for proxy types. Of the combo's items, those are the
        // HTTP and SOCKS entries.
        boolean enabled = type.equals("Use Proxy Server - Autodetect Type") || type.equals("Use HTTP Proxy Server") || type.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(enabled);
        proxyPortField.setEnabled(enabled);

        String text = proxyPortField.getText();
        // When the user picks HTTP while the port is empty or the SOCKS default 1080, the port
        // becomes 8080. Picking SOCKS with an empty or 8080 port gives 1080. A custom port such as
        // 3128 is kept in both cases.
        if (fromUser && enabled) {
            if (type.equals("Use HTTP Proxy Server") && (text.equals("") || text.equals("1080"))) {
                proxyPortField.setText("8080");
            } else if (type.equals("Use SOCKS Proxy Server") && (text.equals("") || text.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        } else if ((fromUser && text.equals("8080")) || (text.equals("1080") && proxyHostField.getText().equals(""))) {
            proxyPortField.setText("");
        }

        // The config file field is editable only for the auto config choice, whatever the value of
        // fromUser.
        configFileField.setEnabled(type.equals("Use auto config file"));
    }

    /**
     * Returning false keeps the preferences dialog open. The root pane's parent is cast to
     * JDialog, so the pane must be shown inside one. Memory and proxy checks run before anything
     * is written, so a failure there leaves stored settings untouched. The data location change
     * runs last, after the settings are saved.
     */
    public boolean save() {
        JDialog dialog = (JDialog) optionsPanel.getRootPane().getParent();
        if(MaxMemoryConfig.getMaxMemory() != -1) {
            // The memory field exists only when memory is configurable, which matches the check in
            // refresh().
            if(!validateMaxMemory(dialog, Integer.parseInt(maxMemoryField.getText()))) {
                return false;
            }
        }
        GeneralInfo settings = GeneralPreferences.getSettings();
        if(!applyProxySettings(dialog, settings)) {
            return false;
        }
        // Beta checks are stored as on only when the box is both ticked and enabled, so turning
        // off update checks also turns off beta checks.
        settings.setCheckBetaVersions(betaCheckBox.isSelected() && betaCheckBox.isEnabled());
        settings.setCheckForUpdates(checkUpdatesCheckBox.isSelected());
        settings.setProEnabled(proCheckBox.isSelected());
        settings.setBlastSpeedup(blastCheckBox.isSelected());
        settings.setCredentials(ProxyUtilities.getCredentials());
        // Updated before saving so that, after a save, the restart notice treats the browser
        // setting as already in effect.
        browserConnectionSelected = connectionTypeCombo.getSelectedIndex() == 1;
        boolean saveResult = GeneralPreferences.saveChanges(settings, dialog);
        // Settings are applied to the running program only if saving succeeded.
        if(saveResult) {
            GeneralPreferences.applySettings(settings);
        }
        // The location change is attempted even when saveChanges failed. force is false, so the
        // user is asked how to treat the current data.
        if(!changeDataLocation(dialog, new File(dataLocationPanel.getText()), false)) {
            return false;
        }
        return saveResult;
    }

    /**
     * Checks to see if the given file has write access. Display an error dialog if it doesn't.
     *
     * @param parent The dialog to use as the parent for the error dialog
     * @param file The file to check write access for
     * @return Returns if the file has write access
     */
    private static boolean checkWriteAccess(JDialog parent, File file) {
        if(!file.canWrite()) {
            String suggestedDir;
            // The message suggests a writable folder typical for the platform. Solaris and Linux
            // share a hidden home subfolder named after the program's compact name.
            switch(Utils.getPlatform()) {
                case Windows:
                    suggestedDir = "My Documents";
                    break;
                case MacOS:
                    suggestedDir = "Users/[Your Name]";
                    break;
                case SolarisSparc:
                case SolarisX86:
                case Linux:
                    suggestedDir = "~/." + Program.compactName();
                    break;
                default:
                    suggestedDir = "a subdirectory of your home directory";
            }
            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\n" +
                    "Please choose a location that does (e.g. " + suggestedDir + ")).",
                    "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }


    /**
     * Changes the data location if the given directory differs from the current one.
     *
     * @param parentDialog Parent for dialogs
     * @param newDataDirectory New location for data.
     * @param force If true and the new location contains no data, the current data and preferences are moved there without asking
     * @return False if the change was cancelled or failed. Otherwise true.
     */
    public static boolean changeDataLocation(final JDialog parentDialog, final File newDataDirectory, boolean force) {
        // Asserts that it runs on the event dispatch thread, where it shows its dialogs and where
        // moveData shows the wait dialog.
        Utils.assertIsDispatchThread();
        File oldDataDirectory = DataDirectory.getUserDataDirectory();
        boolean copyData = false;
        // Absolute paths are compared first, then canonical paths, so /data and /data/../data, or
        // a link to the same folder, count as unchanged. If canonicalisation fails, the absolute
        // comparison stands.
        boolean dataLocationChanged = !newDataDirectory.getAbsolutePath().equals(oldDataDirectory.getAbsolutePath());
        try {
            if (newDataDirectory.getCanonicalPath().equals(oldDataDirectory.getCanonicalPath())) {
                dataLocationChanged = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(dataLocationChanged) {
            // A dataLocation system property pins the location, so any change is refused.
            String dataLocationProperty = System.getProperty("dataLocation", null);
            if(dataLocationProperty != null) {
                Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                return false;
            }
            if(newDataDirectory.exists()) {
                if(!newDataDirectory.isDirectory()) {
                    Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.", "Invalid Directory", parentDialog, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                // A non-empty folder is accepted only if hasExistingData finds data in it. For
                // example, a folder holding just notes.txt is rejected, while an empty folder goes
                // on to the copy choice.
                boolean hasExistingData = hasExistingData(newDataDirectory);
                boolean dataDirIsEmpty = newDataDirectory.listFiles().length == 0;
                if(!hasExistingData && !dataDirIsEmpty) {
                    Dialogs.showMessageDialog("The specified data location must be empty or\n" +
                            "be an existing Geneious data directory.",
                            "Invalid Directory", parentDialog, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                // A non-empty folder reaching this point holds existing data. After confirmation,
                // copyData is set to true, which here means using the data already there; it skips
                // every copy, move and preference choice below.
                if(!dataDirIsEmpty) {
                    if(!Dialogs.showOkCancelDialog("The specified directory already contains " + Program.name() + " data. " +
                        "The data and preferences will be loaded. However, some preferences (such as window sizes) " +
                                "will not take effect unless you restart " + Program.name() + ".",
                            "Data Already Exists", parentDialog)) {
                        return false;
                    } else {
                        copyData = true;
                    }
                }

                checkWriteAccess(parentDialog, newDataDirectory);
            }
            boolean copyDatabase = false;
            boolean deleteDatabase = false;
            boolean copyPreferences = false;

            // force selects copy, delete and preference copy, which is a full move done without
            // asking.
            if(!copyData) {
                if(force) {
                    copyDatabase = true;
                    deleteDatabase = true;
                    copyPreferences = true;
                } else {
                    Options options = new Options(GeneralPreferencePane.class);
                    options.addLabel("<html>The new location you have chosen doesn't contain any " + Program.name() + " data.<br>What would you like to do?</html>");

                    Options.OptionValue justCreate = new Options.OptionValue("clearDatabase", "Create an empty database at the new location", "Create a new, empty data location - leaving the current data location as it is.");
                    Options.OptionValue copyDatabaseValue = new Options.OptionValue("copyDatabase", "Copy my documents to the new location", "Create a copy of the current data at the new location - essentially leaving a backup");
                    Options.OptionValue moveDatabase = new Options.OptionValue("moveDatabase", "Move my documents to the new location", "Move all current data to the new location");
                    @SuppressWarnings({"unchecked"})
                    Options.RadioOption databaseAction = options.addRadioOption("databaseAction", "", new Options.OptionValue[]{copyDatabaseValue, moveDatabase, justCreate}, copyDatabaseValue, Options.Alignment.VERTICAL_ALIGN);

                    Options.BooleanOption copyPrefs = options.addBooleanOption("copyPreferences", "Copy my preferences to the new location", true);
                    copyPrefs.setDescription("<html>Whether or not to copy/move all settings to the new location - this includes things like sequence view settings, window size etc.<br>" +
                            "If this is not selected, all preferences will be cleared for the new data location.</html>");

                    JPanel optionsPanel1 = options.getPanel();
                    // The radio option defaults to copying. Cancel aborts before any file is
                    // touched.
                    Object copyOldResult = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", parentDialog, Dialogs.DialogIcon.QUESTION), optionsPanel1);
                    if(copyOldResult.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                    copyPreferences = copyPrefs.getValue();
                    // Mapping: copy gives copyDatabase only, move gives copyDatabase and
                    // deleteDatabase, and create-empty gives neither. This matches moveData's rule
                    // that deleting requires copying.
                    copyDatabase = !databaseAction.getValue().equals(justCreate);
                    deleteDatabase = databaseAction.getValue().equals(moveDatabase);
                }
                // A missing target folder is created only after the user has confirmed, so
                // cancelling never leaves a new empty folder behind.
                if(!newDataDirectory.exists()) {
                    if(!newDataDirectory.mkdirs()) {
                        Dialogs.showMessageDialog("Failed to create directory.\nCheck that the destination is not full and you have write access.", "Failed to create", parentDialog, Dialogs.DialogIcon.ERROR);
                        return false;
                    }
                    checkWriteAccess(parentDialog, newDataDirectory);
                }
            }
            // When copyData is true, all three flags are still false, so moveData only switches to
            // the folder and locks it.
            boolean result = moveData(parentDialog, newDataDirectory, copyDatabase, copyPreferences, deleteDatabase);
            if(!copyPreferences && !copyData && !force) {
                Dialogs.showMessageDialog("You chose not to copy preferences to the new location which means your preferences have " +
                        "been restored to default settings. However, some preferences such as windows sizes require you to restart " +
                        Program.name() + " now for them to take effect.",
                        "Message", parentDialog, Dialogs.DialogIcon.INFORMATION);
            }
            if(!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the switch on a worker thread that holds the PluginManager lock object, while the
     * calling thread shows the wait dialog. success starts true, and the worker sets it false on
     * each handled failure. It is read after setVisible(true) returns.
     */
    static boolean moveData(final JDialog parentDialog, final File newDataDirectory, final boolean copyData, final boolean copyPreferences, final boolean deleteData) {
        if(!copyData && deleteData) {
            throw new IllegalArgumentException("Cannot delete data without copying it!");
        }

        final AtomicBoolean success = new AtomicBoolean(true);
        final DelayDialog waitDialog = new DelayDialog(parentDialog, "Changing data location...");

        Runnable movement = new Runnable() {
            public void run() {
                // The worker waits until the dialog is showing, so the invokeLater that hides it
                // cannot run before the dialog appears.
                while(!waitDialog.isVisible()) {
                    ThreadUtilities.sleep(50);
                }
                File oldDataDirectory = DataDirectory.getUserDataDirectory();
                // The caller has created or verified the folder by now, so this guards against it
                // vanishing before the worker starts.
                if(!(newDataDirectory.isDirectory() && newDataDirectory.exists())) {
                    throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
                }
                try {
                    File newPrefsFile = new File(newDataDirectory, "user_preferences.xml");
                    File newDataDirectoryLockFile = new File(newDataDirectory, "application.lock");
                    File oldPrefsFile = new File(oldDataDirectory, "user_preferences.xml");
                    // Deleted plugins are disabled and in-memory documents cleared before files
                    // move. The finally block restarts plugins whatever the outcome.
                    PluginManager.disableDeletedPlugins();
                    InMemoryDocuments.clearAll();
                    if(copyPreferences) {
                        //need to flush preferences out so that they will be copied to new location
                        try {
                            Preferences.userRoot().flush();
                        } catch (BackingStoreException e) {
                            e.printStackTrace();
                        }
                    }
                    if(copyData && oldDataDirectory.exists()) {
                        // Copying requires an empty target. changeDataLocation chooses copy only
                        // for an empty or newly created folder.
                        if(newDataDirectory.listFiles().length > 0) {
                            throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                        }
                        try {
                            // The lock is released before the old folder is copied or renamed. The
                            // copied application.lock file is deleted afterwards, so the new
                            // location starts without it.
                            DataDirectoryLock.releaseLock();
                            if(deleteData) {
                                // For a move, the empty target is deleted so renameTo can put the
                                // old folder in its place. If the rename fails, for example across
                                // file systems, the folder is copied and the original deleted.
                                newDataDirectory.delete();
                                if(!oldDataDirectory.renameTo(newDataDirectory)) {
                                    FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                    FileUtilities.deleteDirectory(oldDataDirectory, ProgressListener.EMPTY);
                                }
                            } else {
                                FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                            }

                            // When preferences are not wanted, the copied preference file is
                            // removed so the new location starts with defaults.
                            if(!copyPreferences) {
                                newPrefsFile.delete();
                            }
                            newDataDirectoryLockFile.delete();
                        } catch (IOException e) {
                            success.set(false);
                            Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", parentDialog, Dialogs.DialogIcon.ERROR);
                            return;
                        }
                    } else if(copyPreferences && oldDataDirectory.exists()) {
                        if(newDataDirectory.listFiles().length > 0) {
                            throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                        }
                        try {
                            FileUtilities.copyFile(oldPrefsFile, newPrefsFile, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                        } catch (IOException e) {
                            ErrorUtilities.handleException(e);
                        }
                    }

                    // The location switches only after the old lock is released. If writing the
                    // version marker fails, the old folder is restored and locked again.
                    DataDirectoryLock.releaseLock();
                    DataDirectory.setUserDataDirectory(newDataDirectory);
                    try {
                        DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
                    } catch (BackingStoreException e) {
                        restoreDataLocation(oldDataDirectory, e, parentDialog);
                        success.set(false);
                        return;
                    }
                    try {
                        DataDirectoryLock.LockResult lockResult = DataDirectoryLock.lockDataDirectory(true);
                        if(lockResult == DataDirectoryLock.LockResult.success) {
                             // On success the worker returns at once. The finally block still
                             // restarts plugins.
                             return;
                        }
                        String message = "Could not change database location. This may be because you do not have sufficient access to this location or another copy of " +
                                Program.name() + " is using the same location.\n\nPlease restart Geneious and try the change again.";
                        // An incompatible version gets its own message, and any other lock failure
                        // keeps the generic one. In both cases the old folder is reinstated and
                        // relocked, and a failure there is thrown as a RuntimeException.
                        if(lockResult == DataDirectoryLock.LockResult.incompatibleVersion) {
                            message = "The location that " + Program.name() + " normally stores data has been upgraded for" +
                                    " a newer version of " + Program.name() + " and can no longer be accessed.\n\nPlease select a different location.";
                        }
                        Dialogs.showMessageDialog(message, "Could Not Change Database Location", parentDialog, Dialogs.DialogIcon.ERROR);
                        DataDirectory.setUserDataDirectory(oldDataDirectory);
                        try {
                            DataDirectoryLock.lockDataDirectory(true);
                        } catch (IOException e) {
                            throw new RuntimeException("Couldn't lock old data!", e);
                        }
                        success.set(false);
                    } catch (IOException e) {
                        restoreDataLocation(oldDataDirectory, e, parentDialog);
                        success.set(false);
                    }
                } finally {
                    new Thread("Start plugins after changing data directory") {
                        @Override
                        public void run() {
                            PluginManager.startPlugins();
                        }
                    }.start();
                }
            }
        };

        // The whole run holds PluginManager.getLockObject(), so it is serialised with other code
        // that synchronises on that object. The dialog is hidden on the event thread after the run
        // returns.
        Thread dataLocationChangeThread = new Thread("do data location change") {
            @Override
            public void run() {
                synchronized (PluginManager.getLockObject()) {
                    movement.run();
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        waitDialog.setVisible(false);
                    }
                });
            }
        };

        dataLocationChangeThread.start();
        waitDialog.setVisible(true);

        // Read once the wait dialog's setVisible(true) returns. The worker hides the dialog only
        // after it has finished.
        return success.get();
    }

    /**
     * Reverts to oldDataDirectory and relocks it before telling the user. If relocking fails, a
     * RuntimeException is thrown and no message is shown.
     */
    private static void restoreDataLocation(File oldDataDirectory, Exception e, JDialog parent) {

        DataDirectory.setUserDataDirectory(oldDataDirectory);
        try {
            DataDirectoryLock.lockDataDirectory(true);
        } catch (IOException e1) {
            throw new RuntimeException("Couldn't lock old data!", e1);
        }
        Dialogs.showMessageDialog("The specified data directory could not be accessed:\n\n" + e.getMessage(),
                    "Invalid Data Location", parent, Dialogs.DialogIcon.ERROR);
    }

    /**
     * @param newUserDirectory The data directory to check
     * @return True if the specified data directory contains existing data
     */
    private static boolean hasExistingData(File newUserDirectory) {
        if(!newUserDirectory.isDirectory()) {
            throw new IllegalArgumentException("newUserDirectory must be a folder");
        }
        // A folder counts as existing data only if it has a subfolder named local or
        // .localDatabase that itself contains a folder named data. For example, dir/local/data
        // qualifies, while dir/data or a plain file at local/data does not.
        File[] subdirs = newUserDirectory.listFiles(new FileFilter() {

            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        File[] children = newUserDirectory.listFiles();
        boolean hasExistingData = false;
        // An empty folder returns false before the subfolder scan.
        if(children == null || children.length == 0) {
            return false;
        }
        for(File subdir : subdirs) {
            if(subdir.getName().equals("local") || subdir.getName().equals(".localDatabase")) {
                File[] databases = subdir.listFiles(new FileFilter() {

                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
                for(File dir : databases) {
                    if(dir.getName().equals("data")) {
                        hasExistingData = true;
                    }
                }
            }
        }

        return hasExistingData;
    }


    /**
     * Checks the proxy server settings given by the user and if they are valid
     * applies them to the Geneious instance.
     *
     *
     * @param dialog  the parent dialog of the preferences dialog
     * @param settings The GeneralInfo to which we want to save our changes
     * @return true if the proxy setup proceeded OK. False if there was a
     *         problem, such as invalid port number or other.
     */

    private boolean applyProxySettings(final JDialog dialog, GeneralInfo settings) {
        boolean applySystemProxy = false;   //setting this to true will use the settings in the indicated browser

        String proxyHost = "";
        String proxyPort = "";
        String configFile = "";

        // Direct connection leaves host, port and config file empty, so none of them overwrite the
        // stored values below.
        if (!connectionTypeCombo.getSelectedItem().equals("Use direct connection")) {
            if (connectionTypeCombo.getSelectedItem().equals("Use auto config file")) { //if a proxy config file is specified, this must be fetched and loaded for the proxy to be used.
                String type;
                try {
                    String configFileString = configFileField.getText();
                    if (configFileString.length() < 7 || !configFileString.substring(0, 7).contains(":")) {
                        configFileString = "http://" + configFileString;
                        configFileField.setText(configFileString);
                    }
                    // fetchPacProxy returns PROXY or SOCKS and, on success, sets detectedProxyHost
                    // and detectedProxyPort.
                    type = fetchPacProxy(new URL(configFileString));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    type = null;
                }
                if (type == null) {
                    Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\nNote: this should be a .pac file on your local network.", "Failed to retrieve auto config", getComponent(), Dialogs.DialogIcon.ERROR);
                    return false;
                } else {
                    Logs.fine("proxy found: " + proxyHost + ":" + proxyPort);
                    proxyHost = detectedProxyHost;
                    proxyPort = "" + detectedProxyPort;
                    configFile = configFileField.getText();
                    proxyHostField.setText(proxyHost);
                    proxyPortField.setText(proxyPort);
                    // The combo is switched to the matching manual type, so the stored connection
                    // type becomes HTTP or SOCKS rather than auto config. The change also fires
                    // the item listener.
                    connectionTypeCombo.setSelectedItem(type.equals("PROXY") ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
                }

            } else if (connectionTypeCombo.getSelectedItem().equals("Use browser connection settings")) {
                // Browser settings take effect through the java.net.useSystemProxies property set
                // below. No host or port is stored.
                applySystemProxy = true;
            } else {
                proxyPort = proxyPortField.getText();

                // A non-null result from Utils.validatePort rejects the save and keeps the dialog
                // open.
                String invalidPort = Utils.validatePort(proxyPort);
                if (invalidPort != null) {
                    Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", dialog, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }

                proxyHost = proxyHostField.getText();
            }
        }

        // The connection type is stored for every choice, after the auto config branch may have
        // changed it.
        settings.setConnectionType((String) connectionTypeCombo.getSelectedItem());

        try {
            // useSystemProxies is true only for browser settings and false for every other choice.
            System.setProperty("java.net.useSystemProxies", applySystemProxy + "");
        } catch (Exception e) {
            ErrorUtilities.displayExceptionMessage("Could not set Use browser connection settings\n\n", e);
            return false;
        }

        // Empty values are skipped, so choosing direct or browser settings keeps the previously
        // stored host, port and config file.
        if (!proxyHost.equals("")) {
            settings.setProxyHost(proxyHost);
        }

        if (!proxyPort.equals("")) {
            settings.setProxyPort(proxyPort);
        }

        if (!configFile.equals("")) {
            settings.setConfigFile(configFile);
        }

        return true;
    }

    /**
     * An unchanged value is accepted without writing anything. Otherwise the value is tested and
     * rejected below 100 MB or when the test fails. When the test is inconclusive and the value
     * exceeds 1000 MB, the user is asked to confirm: Yes applies it, No keeps the old setting but
     * still returns true, and Cancel returns false.
     */
    static boolean validateMaxMemory(final JDialog parent, int newMemoryValue) {
        if(MaxMemoryConfig.getMaxMemory() == -1) {
            throw new IllegalArgumentException("changing max memory is not supported");
        }

        try {
            boolean apply = true;
            if(newMemoryValue == MaxMemoryConfig.getMaxMemory()) {
                //don't bother changing it - they haven't changed it.
                apply = false;
            } else {
                MaxMemoryConfig.TestResult result = MaxMemoryConfig.testMaxMemory(newMemoryValue);
                int minimumAcceptable = 100;
                // The test has already run, but its result is used only after this floor. For
                // example, 64 is rejected here whatever the test returned.
                if(newMemoryValue < minimumAcceptable) {
                    String message = "The maximum memory value of " + newMemoryValue + "MB is too small. Please specify a " +
                            "value greater than " + minimumAcceptable + "MB";
                    Dialogs.showMessageDialog(message, "Invalid Maximum Memory", parent, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                if(result == MaxMemoryConfig.TestResult.fail) {
                    String message = "The maximum memory value of " + newMemoryValue + "MB is not supported by your system. " +
                            "Please specify a smaller value and try again (less than 1500Mb is recommended).";
                    Dialogs.showMessageDialog(message, "Invalid Maximum Memory", parent, Dialogs.DialogIcon.INFORMATION);
                    return false;
                } else if(result == MaxMemoryConfig.TestResult.unknown && newMemoryValue > 1000) {

                    String settingsFile;
                    try {
                        settingsFile = MaxMemoryConfig.getSettingsFile().getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        settingsFile = "unkown file";
                    }

                    String message = "Setting maximum memory greater than 1000 Megabytes may cause " + Program.name() + "" + " to fail on start up.\n\n" +
                            "If this happens then you will have to modify the file \"" + settingsFile + "\" in a text editor. " +
                            "Find the text \"-Xmx\" and the number directly following this is the current setting. Change this to a smaller number, " +
                            "save the file and launch Geneious again. This information is also in the manual (available " +
                            "<a href=\"http://www.vendor.example/assets/documentation/manual/UserManual.pdf\">here</a>)\n\n" +
                            "Are you sure you wish to use this value?";
                    Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Unsafe Memory Value", parent, Dialogs.DialogIcon.WARNING), message);
                    if(choice.equals(Dialogs.NO)) {
                        apply = false;
                    } else if(choice.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                }
            }
            if(!apply) {
                return true;
            } else {
                // A non-null return from setMaxMemory is an error message; null means the new
                // value was written.
                String errorMessage = MaxMemoryConfig.setMaxMemory(newMemoryValue);
                if(errorMessage != null) {
                    Dialogs.showMessageDialog(errorMessage, "Failed to Set Maximum Memory", parent, Dialogs.DialogIcon.ERROR);
                    return false;
                }
            }
        } catch(NumberFormatException e) {
            Dialogs.showMessageDialog(newMemoryValue + " is not a valid number for Max memory setting", "Invalid Memory Value", parent, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * True when the saved connection type is browser settings. It is set in refresh() and after
     * each save().
     */
    private boolean browserConnectionSelected;


    /**
     * Controls are built in refresh(), not here, so refresh() must run before save() or any
     * listener use.
     */
    public GeneralPreferencePane() {
    }


    /**
     * Load a file containing an auto-config JRE proxy setting and interpret
     * it as a PROXY or SOCKS proxy address and port.
     *
     * @param pacFile  The URL of a file containing the auto-config system proxy
     *                 settings.
     * @return String  PROXY if HTTP proxy was specified in the file, SOCKS for
     *                 a SOCKS proxy. Null is returned if the file was not .pac
     *                 or other problem occurred.
     */
    String fetchPacProxy(URL pacFile) {       //returns type of proxy: PROXY or SOCKS
        if (pacFile.getFile().indexOf(".pac") == -1) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            assert !EventQueue.isDispatchThread();
            URLConnection urlConnection = pacFile.openConnection();
            // Only connecting is limited to five seconds. I/O errors while reading are logged and
            // give null.
            urlConnection.setConnectTimeout(5000);
            InputStream is;
            try {
                is = urlConnection.getInputStream();
            } catch (IllegalArgumentException e) {
                Logs.temp("Illegal URL: " + e.getMessage());
                return null;
            }
            BufferedInputStream bis = new BufferedInputStream(is);
            int bytesRead;
            // Each byte is appended as one char, so the file is read as single-byte text without
            // decoding.
            while ((bytesRead = bis.read()) != -1) {
                stringBuilder.append((char) bytesRead);
            }
        }
        catch (MalformedURLException e) {
            Logs.temp("Invalid URL: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Logs.temp("I/O Error: " + e.getMessage());
            return null;
        }

        String pacText = new String(stringBuilder);
        if (pacText == null || pacText.equals("")) {
            return null;
        }
        // The last PROXY and the last SOCKS keywords are located, and whichever appears later in
        // the file decides the type.
        int httpProxyIndex = pacText.lastIndexOf("PROXY");
        int socksProxyIndex = pacText.lastIndexOf("SOCKS");
        if (httpProxyIndex == -1 && socksProxyIndex == -1) {
            Dialogs.showMessageDialog("The specified proxy configuration file does not appear to contain a valid" +
                    "proxy setup.\n\n" +
                    "If you are sure you should use a proxy configuration file then this probably means you should use \"Direct Connection\"",
                        "Proxy Error", getComponent(), Dialogs.DialogIcon.ERROR);
            return null;
        }

        String type;
        if (socksProxyIndex > httpProxyIndex) { // system says try socks
            type = "SOCKS";
            httpProxyIndex = socksProxyIndex;
        } else {
            type = "PROXY";
        }
        // SOCKS is also five letters, so skipping five characters works for either keyword.
        httpProxyIndex += 5;                   //length of "PROXY"
        pacText = pacText.substring(httpProxyIndex, pacText.length());
        // The address ends at the first quote or semicolon after the keyword, whichever comes
        // first; with neither, null is returned. For example, from return "PROXY cache.lan:3128;
        // DIRECT"; the remaining text is cut at the semicolon and trimmed to cache.lan:3128,
        // giving host cache.lan and port 3128.
        int quoteIndex = pacText.indexOf("\"");
        int tempIndex = pacText.indexOf(";");       //can also have ports seperated by ";" but no provision for multiple ports at present, so just ignore any more that this.
        if (quoteIndex == -1) {
            quoteIndex = Integer.MAX_VALUE;
        }
        if (tempIndex == -1) {
            tempIndex = Integer.MAX_VALUE;
        }
        quoteIndex = Math.min(quoteIndex, tempIndex);
        if (quoteIndex == Integer.MAX_VALUE) {
            return null;
        } else {
            pacText = pacText.substring(0, quoteIndex).trim();  //take the remaining text up until the final character of the URL/IP:Port part of the string (could be quotes or something else here)
            // detectedProxyHost is set even when the port then fails to parse. detectedProxyPort
            // and the returned type follow only when it parses.
            detectedProxyHost = pacText.split(":")[0];
            try {
                    //just to test if the port is valid. If not, this excpetion is thrown and proxy ignored for now.
                Integer.parseInt(pacText.split(":")[1]);
                detectedProxyPort = pacText.split(":")[1];
                return type;
            } catch (NumberFormatException e) {
                return null;
            }

        }
    }

    /**
     * Host and port from the last successful fetchPacProxy, or the saved values set in refresh().
     * applyProxySettings copies them into the fields and settings.
     */
    private String detectedProxyHost = "";
    private String detectedProxyPort = "";


}
