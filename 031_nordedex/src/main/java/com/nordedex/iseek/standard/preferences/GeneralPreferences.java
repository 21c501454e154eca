/*
 * Builds and applies the "General" preference pane. initPanel fills an OptionsPanel with the
 * data-location chooser, update and memory settings and proxy controls. applyChanges validates the
 * memory value, stores proxy and update settings, then changes the data location. The static
 * changeDataLocation checks a requested directory, asks whether to copy, move or start empty, and
 * hands the work to moveData, which shuts the main frame down with a DataLocationMover that calls
 * changeDatabaseLocation to swap and relock the directory. parseAutoConfig leaves the host and
 * port from a proxy auto-config file in the proxyHost and proxyPort fields for saveProxySettings;
 * initPanel must run before applyChanges, which reads its controls.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.NumericDocuments;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.UpdateChecker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.misc.MaxMemory;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import unnamed.Log;

public class GeneralPreferences implements PreferencePane {
    /**
     * Used both as the memory row's label and in the empty-value message shown by applyChanges.
     */
    private static final String maxMemoryLabel = "Max memory available to " + BuildInfo.getApplicationName();
    private static final String maxHeapLabel = "Max Java heap memory available to " + BuildInfo.getApplicationName();

    protected JTextField proxyHostField, proxyPortField;

    protected JButton proxyPasswordButton;

    /**
     * Red status line whose text updateRestartWarning sets from the selected connection type and
     * maxMemoryChanged.
     */
    private JLabel restartWarning;
    protected JComboBox connectionTypeBox;
    /**
     * Returned by getComponent; initPanel clears and refills it on each call.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox checkUpdatesBox = new JCheckBox("Check for new versions of " + BuildInfo.getApplicationName());
    private JCheckBox betaVersionsBox = new JCheckBox("Also check for beta versions of " + BuildInfo.getApplicationName());
    private JCheckBox proDaysBox = new JCheckBox("Enable " + License.proVersionName() + " days");
    private JCheckBox blastSpeedupBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");
    private JTextField maxMemoryField;
    /**
     * Shows the canonical path of the current data directory; applyChanges turns its text into the
     * File passed to changeDataLocation.
     */
    private FileSelectionPanel dataLocationPanel;
    private JTextField autoConfigField;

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
    public void initPanel() {
        // Clearing first means a second initPanel call rebuilds the rows instead of appending
        // duplicates.
        optionsPanel.removeAll();
        GeneralSettings p = GeneralSettingsManager.getSettings();

        // The item strings are compared by exact text in updateProxyControls and saveProxySettings
        // and stored as the connection type, and index 1 stands for browser settings in
        // updateRestartWarning and applyChanges, so wording and order must stay in step.
        connectionTypeBox = new GComboBox(new String[] {"Use direct connection", "Use browser connection settings", "Use HTTP Proxy Server", "Use SOCKS Proxy Server", "Use auto config file"});
        connectionTypeBox.setSelectedItem(p.getConnectionType());
        // Remembers whether browser settings were in force when the pane opened, so the restart
        // warning appears only on a switch to them.
        usesBrowserSettings = p.getConnectionType().equals("Use browser connection settings");
        
        try {
            File dataRoot = DataLocation.getDataDirectory();
            dataLocationPanel = new FileSelectionPanel(dataRoot.getCanonicalPath(), 1);
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
        optionsPanel.addComponentWithLabel("Data Storage Location:", dataLocationPanel, true);
        
        restartWarning = new JLabel("");
        restartWarning.setForeground(Color.RED);
        // Reset so a reopened pane starts without a warning left from earlier edits.
        maxMemoryChanged = false;
        // Must run after restartWarning and connectionTypeBox exist, since it reads both.
        updateRestartWarning();

        AbstractAction clearHistoryAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();

            }
        };
        JButton clearHistoryPanel = new JButton(clearHistoryAction);
        clearHistoryPanel.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", clearHistoryPanel, false);

        checkUpdatesBox.setToolTipText("Check for new versions every time " + BuildInfo.getApplicationName() + " starts up." + (UpdateChecker.isBetaBuild() ? " (Must be enabled for beta versions)" : ""));
        betaVersionsBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing." + (UpdateChecker.isBetaBuild() ? " (Must be enabled for beta versions)" : ""));
        
        //beta builds always check for new and beta versions
        if(UpdateChecker.isBetaBuild()) {
            betaVersionsBox.setSelected(true);
            betaVersionsBox.setEnabled(false);
            
            checkUpdatesBox.setSelected(true);
            checkUpdatesBox.setEnabled(false);            
        } else {
            betaVersionsBox.setSelected(p.isCheckBetaVersions());
            checkUpdatesBox.setSelected(p.isCheckForUpdates());
            // The beta box follows the update box; since applyChanges stores the beta flag as
            // selected and enabled, turning updates off also stores beta checks as off.
            betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());
            checkUpdatesBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());
                }
            });
        }
        blastSpeedupBox.setSelected(p.isBlastSpeedup());
        betaVersionsBox.setOpaque(false);
        checkUpdatesBox.setOpaque(false);
        blastSpeedupBox.setOpaque(false);

        GButton checkUpdatesButton = new GButton(new AbstractAction("Check for updates now"){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Expects the pane's root pane to sit inside a JDialog; the cast fails otherwise.
                UpdateChecker.checkForUpdates((JDialog)((JComponent)getComponent()).getRootPane().getParent(), true, false);
            }
        });
        optionsPanel.addComponent(checkUpdatesBox, false);
        optionsPanel.addComponent(betaVersionsBox, false);
        optionsPanel.addComponent(checkUpdatesButton, false);
        proDaysBox.setOpaque(false);
        proDaysBox.setSelected(p.isProDaysEnabled());
        proDaysBox.setToolTipText("This option provides " + License.proVersionSuffix() + " features on random days :-)");
        optionsPanel.addComponent(proDaysBox, false);

        maxMemoryField = new GTextField();
        maxMemoryField.setDocument(NumericDocuments.create());
        maxMemoryField.setColumns(8);
        // -1 means the memory limit cannot be changed here: no memory row is shown and
        // applyChanges skips memory validation.
        final int maxMemory = MaxMemory.getMaxMemory();
        if(maxMemory != -1) {
        	// The starting text is kept for comparison on every caret event; e.g. editing 2048 to
        	// 4096 sets maxMemoryChanged and shows the warning, and editing back to 2048 clears
        	// it.
        	final String initialMemory = maxMemory+"";
            maxMemoryField.setText(maxMemory+"");
            maxMemoryField.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    maxMemoryChanged = !initialMemory.equals(maxMemoryField.getText());
                    updateRestartWarning();
                }
            });
            JPanel memoryPanel = new GPanel(new BorderLayout(3, 0));
            memoryPanel.add(maxMemoryField, BorderLayout.WEST);
            memoryPanel.add(new GLabel("Megabytes", false), BorderLayout.CENTER);
            memoryPanel.setToolTipText(maxHeapLabel);
            optionsPanel.addComponentWithLabel(maxMemoryLabel + ":", memoryPanel, false).setToolTipText(maxHeapLabel);
        }

        GButton advancedButton = new GButton(new AbstractAction("Advanced...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                PreferencesEditor.showPreferencesEditorDialog();
            }
        });
        optionsPanel.addComponent(advancedButton, false);
        optionsPanel.addDividerWithLabel("Connection settings");

        optionsPanel.addComponent(connectionTypeBox, false);
        
        proxyHostField = new GTextField(p.getProxyHost(), 25);
        proxyPortField = new GTextField();
        autoConfigField = new GTextField(p.getAutoConfigFile(), 25);
        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);
        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        // Pins the minimum size to the preferred size, which follows from the 25 columns above, so
        // the layout cannot squeeze the field.
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());
        optionsPanel.addComponentWithLabel("Config file location:", autoConfigField, false);
        autoConfigField.setMinimumSize(autoConfigField.getPreferredSize());
        JButton helpButton = new JButton(new AbstractAction("Proxy Help...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("If Geneious is not able to detect your proxy settings automatically (by default) then they must be set manually.\n\n" +
                        "To do this, open your default browser (eg. Internet Explorer or Safari) and go to the connection settings:\n\n" +
                        "In Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings...\n" +
                        "In Safari, Preferences -> Advanced -> Proxies(Change Settings...).\n" +
                        "In Firefox, Tools -> Options -> Connection Settings.\n\n" +
                        "If a proxy server or an automatic configuration script are specified here then they must be put into the Geneious preferences also. " +
                        "If the proxy server you wish to access requires a username and password then you can specify these using the \"Proxy Password...\" button.",
                        "Proxy Help", getComponent(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        helpButton.setOpaque(false);
        proxyPasswordButton = new GButton(new AbstractAction("Proxy Password...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProxyAuthentication.showPasswordDialog();
                
            }
        });
        GPanel proxyButtonsPanel = new GPanel(new BorderLayout(5, 0));
        proxyButtonsPanel.add(proxyPasswordButton, BorderLayout.WEST);
        proxyButtonsPanel.add(helpButton, BorderLayout.EAST);
        optionsPanel.addComponent(proxyButtonsPanel, false);
        proxyPortField.setText(p.getProxyPort());
        // Seeds the fields that getProxyHost and getProxyPort return; parseAutoConfig overwrites
        // them when an auto-config file is read.
        proxyPort = p.getProxyPort();
        proxyHost = p.getProxyHost();
        
        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());
        // false: on first display only the enabled states are set and default ports are not
        // swapped.
        updateProxyControls(p.getConnectionType(), false);
        restartWarning.setHorizontalAlignment(SwingConstants.CENTER);
        optionsPanel.addSpanningComponent(restartWarning);
        // Added last, so the setSelectedItem call above does not fire it.
        addConnectionListener();
    }

    private void addConnectionListener() {
        connectionTypeBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; only the new item is handled.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateProxyControls(e.getItem().toString(), true);
                    updateRestartWarning();
                }
            }
        });
    }

    private boolean usesBrowserSettings;
    private boolean maxMemoryChanged = false;
    private void updateRestartWarning() {
        // Warns when index 1 (browser settings) is selected but was not in force when the pane
        // opened or was last applied, or when the memory text differs from its start; switching
        // away from browser settings gives no warning.
        if((!usesBrowserSettings && connectionTypeBox.getSelectedIndex() == 1) || maxMemoryChanged) {
            restartWarning.setText(BuildInfo.getApplicationName() + " must be restarted for changes to take effect!");
        }else{
            restartWarning.setText(" ");
        }
    }

    private void updateProxyControls(String proxyType, boolean itemChangeListener) {
        // Host, port and password are enabled only for the proxy-server choices; direct, browser
        // and auto-config disable them.
        boolean enabled = proxyType.equals("Use Proxy Server - Autodetect Type") || proxyType.equals("Use HTTP Proxy Server") || proxyType.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(enabled);
        proxyPortField.setEnabled(enabled);
        proxyPasswordButton.setEnabled(enabled);
        String proxyText = proxyPortField.getText();
        // Only on a user change to a proxy type are default ports swapped: HTTP gets 8080 when the
        // port is empty or 1080, SOCKS gets 1080 when it is empty or 8080, and a custom port such
        // as 3128 is kept.
        if(itemChangeListener && enabled) {
            if(proxyType.equals("Use HTTP Proxy Server") && (proxyText.equals("") || proxyText.equals("1080"))) {
                proxyPortField.setText("8080");
            }else if (proxyType.equals("Use SOCKS Proxy Server") && (proxyText.equals("") || proxyText.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        }else if (itemChangeListener && proxyText.equals("8080") || (proxyText.equals("1080") && proxyHostField.getText().equals(""))) {
            proxyPortField.setText("");
        }
        // Enabled only for the auto-config choice, independently of the proxy fields.
        autoConfigField.setEnabled(proxyType.equals("Use auto config file"));
    }

    @Override
    public boolean applyChanges() {
        // Assumes the pane is shown inside a JDialog; it parents every message below.
        JDialog dlg = (JDialog) optionsPanel.getRootPane().getParent();
        if(MaxMemory.getMaxMemory() != -1) {
            final String maxMemoryText = maxMemoryField.getText();
            // An empty field is refused here before Integer.parseInt would see it.
            if(maxMemoryText.length() == 0) {
                Dialogs.showMessageDialog("Please enter a value for \"" + maxMemoryLabel + "\"", "Invalid Value", dlg, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            // validateMaxMemory may already write the new limit before the remaining settings are
            // checked.
            if(!validateMaxMemory(dlg, Integer.parseInt(maxMemoryText))) {
                return false;
            }
        }

		GeneralSettings prefs = GeneralSettingsManager.getSettings();
        // A false return keeps the dialog open and leaves the remaining settings and the
        // data-location change unapplied.
        if (!saveProxySettings(dlg, prefs)) {
			return false;
		}

        if(!UpdateChecker.isBetaBuild()) {
            // Stored as on only when the box is both ticked and enabled, i.e. update checks are on
            // too.
            prefs.setCheckBetaVersions(betaVersionsBox.isSelected() && betaVersionsBox.isEnabled());
            prefs.setCheckForUpdates(checkUpdatesBox.isSelected());
        }
        prefs.setProDaysEnabled(proDaysBox.isSelected());
        prefs.setBlastSpeedup(blastSpeedupBox.isSelected());
        // Credentials are read from ProxyAuthentication, whose dialog the Proxy Password button
        // opens, not from this pane's fields.
        prefs.setProxyUserName(ProxyAuthentication.getUserName());
        prefs.setProxyPassword(ProxyAuthentication.getPassword());
        // Refreshed so later restart warnings compare against what has just been applied.
        usesBrowserSettings = connectionTypeBox.getSelectedIndex() == 1;
        // Settings are saved only when validate returns true, and that same value is this method's
        // result if the data-location step succeeds.
        boolean restartRequired = GeneralSettingsManager.validate(prefs, dlg);
        if(restartRequired) {
            GeneralSettingsManager.save(prefs);
        }
        // Runs last and non-automated, so the user is asked how to treat the old data; an
        // unchanged location returns true at once.
        if(!changeDataLocation(dlg, new File(dataLocationPanel.getText()), false)) {
            return false;
        }
        return restartRequired;
    }

    private static boolean validateDataLocation(JDialog dlg, File dataLocation) {
        // Only write access is checked; the message suggests a usual location for the current
        // operating system.
        if(!dataLocation.canWrite()) {
            String helpPlace;
            switch (SettingsFlusher.getOperatingSystem()){
                case Windows:
                    helpPlace = "My Documents";
                    break;
                case MacOSX:
                    helpPlace = "Users/[Your Name]";
                    break;
                case Linux:
                case Solaris:
                case Unknown:
                    // Linux, Solaris and Unknown share the home-relative data folder suggestion.
                    helpPlace = "~/."+ BuildInfo.getDataFolderName();
                    break;
                default:
                    helpPlace = "a subdirectory of your home directory";
                    break;
            }
            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\nPlease choose a location that does (e.g. " + helpPlace + ")).",
							"Invalid Directory", dlg, Dialogs.DialogIcon.ERROR);
			return false;
		}
        return true;
    }

    public static boolean changeDataLocation(JDialog dlg, File dataLocation, boolean automated) {
        SettingsFlusher.getOperatingSystem();

        File oldDataRoot = DataLocation.getDataDirectory();
        // Absolute paths are compared first, then canonical ones, so a path through ".." or a
        // symbolic link that resolves to the current directory counts as unchanged; if
        // canonicalisation fails, the absolute comparison stands.
        boolean dataLocationChanged = !dataLocation.getAbsolutePath().equals(oldDataRoot.getAbsolutePath());
        try {
            if(dataLocation.getCanonicalPath().equals(oldDataRoot.getCanonicalPath())) {
                dataLocationChanged = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dataLocationChanged) {
            final String dataLocationProperty = System.getProperty("dataLocation", null);
            // A location set through the dataLocation system property cannot be changed from here.
            if (dataLocationProperty != null) {
                Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                return false;
            }

            File parent = dataLocation.getParentFile();
            // Checks each existing ancestor; e.g. choosing /x/data/sub is refused if /x/data is
            // itself a data directory.
            while(parent != null) {
                if(parent.exists() && DataLocation.isDataDirectory(parent)) {
                    Dialogs.showMessageDialog("<html><b>The specified data location is within an existing data location.</b>" +
                            "<br><br>Choose a different data location which is not inside another one.</html>");
                    return false;
                }
                parent = parent.getParentFile();
            }

            if(FileChooser.isNetworkDrive(dataLocation)) {
                String warning = "<html><b>The new location looks like it might be on a network drive.</b>" +
                        "<br><br>Hosting your data on a network drive can lead to very poor performance and/or occasional data loss." +
                        "<br><br>We strongly recommend hosting your data on a local drive and using the built in Geneious backup " +
                        "feature to regularly backup your data to the network drive instead.</html>";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {"Continue", "Cancel"},
                        "Network Location", dlg, Dialogs.DialogIcon.WARNING);
                options.setDefaultButton("Cancel");
                // Only Continue goes on; Cancel, the default button, abandons the change.
                if(((String) Dialogs.showDialog(options, warning)).equals("Cancel")) {
                    return false;
                }
            }
            // True when the target already holds data: nothing is copied and the location is
            // simply switched to it.
            boolean performSelectiveCopy = false;
            if(dataLocation.exists()) {
                if(!dataLocation.isDirectory()) {
                    Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.",
                            "Invalid Directory", dlg, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                boolean isDataLoactionAfterUpgrade = DataLocation.isDataDirectory(dataLocation);
                File[] files = dataLocation.listFiles();
                // A null listing is treated as an empty directory.
                boolean emptyDir = files == null || files.length == 0;
                // An existing directory is accepted only if it is empty or already a data
                // directory.
                if(!isDataLoactionAfterUpgrade && !emptyDir) {
                    Dialogs.showMessageDialog("The specified data location must be empty or\nbe an existing Geneious data directory.",
                            "Invalid Directory", dlg, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                if(!emptyDir) {
                    // Automated calls skip the confirmation.
                    if(!automated && !Dialogs.showOkCancelDialog("The specified directory already contains " + BuildInfo.getApplicationName() +
                            " data. " + "The data and preferences will be loaded. However, some preferences (such as window sizes) " +
                            "will not take effect unless you restart " + BuildInfo.getApplicationName() + ".", "Data Already Exists", dlg)) {
                        return false;
                    }
                    performSelectiveCopy = true;
                }

                // Existing directories are checked for write access here; new ones after mkdirs
                // below.
                if(!validateDataLocation(dlg, dataLocation)) {
                    return false;
                }
            }

            // All false is what moveData receives for a switch to existing data, so it only
            // changes the location.
            boolean copyData = false, copyPreferences = false, deleteOld = false;
            boolean createdDirectory = false;
            if(!performSelectiveCopy) {
                if (automated) {
                    // Automated mode moves data and preferences without asking.
                    copyData = true;
                    copyPreferences = true;
                    deleteOld = true;
                } else {
                    Options moveOptions = new Options(GeneralPreferences.class);
                    moveOptions.addLabel("<html>The new location you have chosen doesn't contain any " + BuildInfo.getApplicationName() + " data.<br>What would you like to do?</html>");
                    Options.OptionValue clearValue = new Options.OptionValue("clearDatabase", "Create an empty database at the new location", "Create a new, empty data location - leaving the current data location as it is.");
                    Options.OptionValue copyValue = new Options.OptionValue("copyDatabase", "Copy my documents to the new location", "Create a copy of the current data at the new location - essentially leaving a backup");
                    Options.OptionValue moveValue = new Options.OptionValue("moveDatabase", "Move my documents to the new location", "Move all current data to the new location");
                    // Copy is preselected; the choices appear as copy, move, then empty database.
                    Options.RadioOption destinationOption = moveOptions.addRadioOption("databaseAction", "", new Options.OptionValue[] {copyValue, moveValue, clearValue}, copyValue, Options.Alignment.VERTICAL_ALIGN);
                    Options.BooleanOption copySettingsOption = moveOptions.addBooleanOption("copyPreferences", "Copy my preferences to the new location", true);
                    copySettingsOption.setDescription("<html>Whether or not to copy/move all settings to the new location - this includes things like sequence view settings, window size etc.<br>" +
                            "If this is not selected, all preferences will be cleared for the new data location.</html>");
                    JPanel problemPanel = moveOptions.getPanel();
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", dlg, Dialogs.DialogIcon.QUESTION);
                    Dialogs.DialogAction action = (Dialogs.DialogAction) Dialogs.showDialog(options, problemPanel);
                    if (action.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                    copyPreferences = (Boolean)copySettingsOption.getValue();
                    // Clear gives copyData false, copy gives copyData true and deleteOld false,
                    // move gives both true; clear with the preferences box ticked still copies the
                    // preferences file alone.
                    copyData = !((Options.OptionValue) destinationOption.getValue()).equals(clearValue);
                    deleteOld = ((Options.OptionValue) destinationOption.getValue()).equals(moveValue);
                }
                if(!dataLocation.exists()) {
                    // mkdirs also creates missing parents; createdDirectory records that this call
                    // made the directory.
                    if(!dataLocation.mkdirs()) {
                        Dialogs.showMessageDialog("Failed to create directory.\nCheck that the destination is not full and you have write access.", "Failed to create",
                                dlg, Dialogs.DialogIcon.ERROR);
                        return false;
                    }
                    createdDirectory = true;
                    if(!validateDataLocation(dlg, dataLocation)) {
                        return false;
                    }
                }
            }
            if (!moveData(dlg, dataLocation, copyData, copyPreferences, deleteOld)) {
                // On failure the directory is removed only if it was created above, so a directory
                // the user picked stays.
                if (createdDirectory) {
                    //clean up directory we created
                    FileUtilities.deleteFileOrDirectory(dataLocation, FileUtilities.RetryPolicy.Later);
                }
                return false;
            }
            // Shown only after an interactive copy, move or clear in which preferences were not
            // copied.
            if(!copyPreferences && !performSelectiveCopy && !automated) {
                Dialogs.showMessageDialog("You chose not to copy preferences to the new location which means your preferences have been restored to default settings. " +
                        "However, some preferences such as windows sizes require you to restart " +  BuildInfo.getApplicationName() + " now for them to take effect.",
                        "Message", dlg, Dialogs.DialogIcon.INFORMATION);
            }
		}
        return true;
    }

    /**
     *
     * @param dlg the dialog to use a parent
     * @param newDataDirectory must exist and be a directory; must be empty if data or preferences are copied
     * @param copyData whether to copy/move all of the user's existing documents to the new location
     * @param copyPreferences whether to copy/move all of the user's preferences to the new location
     * @param moveData whether to delete the old data directory is successful (requires copyData to be true)
     * @return true if the move worked
     */
    static boolean moveData(final JDialog dlg, final File newDataDirectory, final boolean copyData, final boolean copyPreferences, final boolean moveData) {
        // moveData here is the delete-old flag that DataLocationMover uses, and deleting without
        // copying is refused.
        if(!copyData && moveData) {
            throw new IllegalArgumentException("Cannot delete data without copying it!");
        }
        final AtomicBoolean success = new AtomicBoolean(true);
        // With no dialog given, the progress dialog is parented on the main frame.
        final DelayDialog progressDialog = (dlg != null) ? new DelayDialog(dlg, "Changing data location...") :
                new DelayDialog(GuiUtilities.getMainFrame(), "Changing data location...");
        final File oldDataDirectory = DataLocation.getDataDirectory();
        // Callers must have created the directory already; changeDataLocation does so with mkdirs.
        if (!newDataDirectory.isDirectory() || !newDataDirectory.exists()) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }
        // Shared with both the mover and tryShutdown; the mover treats a non-null value as an
        // error message.
        final AtomicReference shutdownError = new AtomicReference();
        Runnable onShutdown = new DataLocationMover(progressDialog, shutdownError, success, newDataDirectory, oldDataDirectory, copyPreferences,
                copyData, moveData, dlg);
        // If tryShutdown reports false, false is returned at once and the progress dialog is not
        // shown.
        if (!((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, false, onShutdown, shutdownError)) {
            return false;
        }

        // The mover waits for this dialog to become visible before touching files and hides it in
        // its finally block.
        progressDialog.setVisible(true);

        // Read after setVisible returns; true unless the mover recorded a failure or the location
        // swap failed.
        return success.get();
    }

    /**
     * Swaps the data directory and locks it, going back to and relocking the old directory on
     * failure. With startupAfterShutdown true the swap runs through tryShutdown and restarts the
     * main frame afterwards; with false it runs inline and restarting is left to the caller, as
     * DataLocationMover does.
     */
    public static boolean changeDatabaseLocation(final File dataLocation, final boolean startupAfterShutdown, final Component dialogParent) {
        final AtomicBoolean success = new AtomicBoolean(true);
        Runnable action = new Runnable() {
            public void run() {
                File oldDataRoot = DataLocation.getDataDirectory();
                // Order matters: the old lock is released before the directory setting changes,
                // and the new directory is locked only after it is set.
                DataDirectoryLock.unlockDataDirectory();
                DataLocation.setDataDirectory(dataLocation);
                try {
                    DataDirectoryLock.LockResult result = DataDirectoryLock.checkAndLockDataDirectory(true);
                    if (result != DataDirectoryLock.LockResult.success) {
                        // upgradeDeclined shows no message but still reverts to the old directory.
                        if (result != DataDirectoryLock.LockResult.upgradeDeclined) {
                            String errorMessage = "Could not change database location. This may be because you do not have sufficient access to this location or another copy of " +
                                    BuildInfo.getApplicationName() + " is using the same location.\n\nPlease restart Geneious and try the change again.";
                            if (result == DataDirectoryLock.LockResult.incompatibleVersion) {
                                errorMessage = "The selected " + BuildInfo.getApplicationName() + " data location has been upgraded for" +
                                        " a newer version of " + BuildInfo.getApplicationName() + " and can no longer be accessed by this version.\n\nPlease select a different location.";
                            }
                            Dialogs.showMessageDialog(errorMessage, "Could Not Change Database Location", dialogParent, Dialogs.DialogIcon.ERROR);
                        }
                        // Revert and relock the old directory; failing to relock it throws a
                        // RuntimeException.
                        DataLocation.setDataDirectory(oldDataRoot);
                        try {
                            DataDirectoryLock.checkAndLockDataDirectory(true);
                        } catch (IOException e) {
                            throw new RuntimeException("Couldn't lock old data!", e);
                        }
                        success.set(false);
                    }
                } catch (IOException e) {
                    // reportDataLocationError also restores and relocks the old directory before
                    // showing the error.
                    reportDataLocationError(oldDataRoot, e, dialogParent);
                    success.set(false);
                } finally {
                    // Restarts even when the swap failed.
                    if (startupAfterShutdown) {
                        ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };
        if (startupAfterShutdown) {
            if (!((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, true, action, null)) {
                return false;
            }
        } else {
            // Run inline, so success is final when it is read below.
            action.run();
        }
        return success.get();
    }

    private static void reportDataLocationError(File oldDataRoot, Exception e, Component parent) {
        // The old directory is restored and relocked before the message is shown.
        DataLocation.setDataDirectory(oldDataRoot);
        try {
            DataDirectoryLock.checkAndLockDataDirectory(true);
        } catch (IOException e1) {
            throw new RuntimeException("Couldn't lock old data!", e1);
        }
        Dialogs.showMessageDialog("The specified data directory could not be accessed:\n\n" + e.getMessage(),
							"Invalid Data Location", parent, Dialogs.DialogIcon.ERROR);
    }

    private boolean saveProxySettings(JDialog dlg, GeneralSettings p) {
        // Locals start empty and empty values are not stored at the end, so e.g. choosing a direct
        // connection keeps the previously saved host, port and config file.
        boolean useSystemProperties = false;
		String proxyHost = "";
		String proxyPort = "";
        String autoFile = "";

        if (!connectionTypeBox.getSelectedItem().equals("Use direct connection")) {
            if (connectionTypeBox.getSelectedItem().equals("Use auto config file")) {
                String ret = null;
                try {
                    String location = autoConfigField.getText();
                    if (location.length() < 7 || !location.substring(0, 7).contains(":")) {//check there is a protocol
                        location = "http://" + location;
                        autoConfigField.setText(location);
                    }
                    // Returns PROXY, SOCKS or null, and on success leaves the parsed host and port
                    // in the instance fields.
                    ret = parseAutoConfig(new URL(location));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if(ret == null) {
                    Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\nNote: this should be a .pac file on your local network.", "Failed to retrieve auto config",
                            optionsPanel, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                Log.info("proxy found: " + proxyHost + ":" + proxyPort);
				// These locals shadow the instance fields of the same names, so the parsed values
				// are reached through the getters.
				proxyHost = getProxyHost();
				proxyPort = "" + getProxyPort();
                autoFile = autoConfigField.getText();
                proxyHostField.setText(proxyHost);
                proxyPortField.setText(proxyPort);
                // The stored connection type becomes the concrete HTTP or SOCKS choice instead of
                // auto config; this selection also fires the item listener.
                connectionTypeBox.setSelectedItem(ret.equals("PROXY") ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
            } else if (connectionTypeBox.getSelectedItem().equals("Use browser connection settings")) {
                // Browser settings store no host or port; only java.net.useSystemProxies is turned
                // on below.
                useSystemProperties = true;
            } else {
				proxyPort = proxyPortField.getText();
				// validatePort returns null for an acceptable port and an error text otherwise;
				// that text is not shown, a fixed message is.
				String portErrorMessage = SettingsFlusher.validatePort(proxyPort);
				if (portErrorMessage != null) {
					Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", dlg, Dialogs.DialogIcon.INFORMATION);
					return false;
				}
				proxyHost = proxyHostField.getText();
            }
        }

        p.setConnectionType((String)connectionTypeBox.getSelectedItem());
        try {
            // java.net.useSystemProxies is true only for the browser choice; a failure here, such
            // as a SecurityException, stops the save.
            System.setProperty("java.net.useSystemProxies", "" + useSystemProperties);
        } catch (Exception ex) {
            ErrorReporter.report("Could not set Use browser connection settings\n\n", ex);
			return false;
        }

        if (!proxyHost.equals("")) {
            p.setProxyHost(proxyHost);
        }
        if (!proxyPort.equals("")) {
            p.setProxyPort(proxyPort);
        }
        if (!autoFile.equals("")) {
            p.setAutoConfigFile(autoFile);
        }
		return true;
    }

    /**
     * An unchanged value returns true without writing. Otherwise the value is tested, with the
     * unsafe setting first when allowed, and refused when below 256 or when the test fails; an
     * unknown result above 1000 asks for confirmation. The limit is written only when every check
     * allows it.
     */
    static boolean validateMaxMemory(JDialog dlg, int newMaxMemory) {
        if(MaxMemory.getMaxMemory() == -1) {
            throw new IllegalArgumentException("changing max memory is not supported");
        }
        try {
            boolean proceed = true;
            boolean useUnsafe = MaxMemory.canUseUnsafeSetting(newMaxMemory);
            if(newMaxMemory == MaxMemory.getMaxMemory()) {
                proceed = false;
            } else {
                MaxMemory.TestResult testResult = MaxMemory.testMaxMemory(newMaxMemory, useUnsafe);
                // A non-pass result with the unsafe setting triggers a retest without it, and
                // useUnsafe stays false for the later write.
                if(testResult != MaxMemory.TestResult.pass && useUnsafe) {
                    useUnsafe = false;
                    testResult = MaxMemory.testMaxMemory(newMaxMemory, useUnsafe);
                }
                // Checked after the tests, so a small value is still tested first; 256 itself is
                // accepted.
                if(newMaxMemory < 256) {
                    Dialogs.showMessageDialog("The maximum memory value of " + newMaxMemory + "MB is too small. Please specify a " +
                            "value greater than " + 256 + "MB", "Invalid Maximum Memory", dlg, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                if(testResult == MaxMemory.TestResult.fail) {
                    Dialogs.showMessageDialog("<html><b>Cannot set max memory to " + newMaxMemory + "MB</b>" +
                            "\n\nSpecify a smaller value (eg less than 1500MB) or try using the 64-bit version of Geneious if your " +
                            "computer has lots of RAM and supports 64-bit.\n\n64-bit Geneious is available from the 64-bit " +
                            "section of our download page. " + BuildInfo.Links.toHtmlLink(BuildInfo.Links.getDownloadPageUrl()) + "</html>",
							"Invalid Maximum Memory", dlg, Dialogs.DialogIcon.INFORMATION);
                    return false;
                } else if(testResult == MaxMemory.TestResult.unknown && newMaxMemory > 1000) {
                    String iniPath;
                    try {
                        iniPath = MaxMemory.getIniFile().getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        iniPath = "unkown file";
                    }
                    String message = "Setting maximum memory greater than 1000 Megabytes may cause " + BuildInfo.getApplicationName() + "" +
                                    " to fail on start up.\n\nIf this happens then you will have to modify the file \"" +
                                    iniPath + "\" in a text editor. "  +
                                    "Find the text \"-Xmx\" and the number directly following this is the current setting. Change this to a smaller number, " +
                                    "save the file and launch Geneious again. This information is also in the manual (available " +
                                    "<a href=\"http://www.manuals.example/assets/documentation/geneious/GeneiousManual.pdf\">here</a>)\n\n" +
                                    "Are you sure you wish to use this value?";
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Unsafe Memory Value", dlg, Dialogs.DialogIcon.WARNING);
                    Object ret = Dialogs.showDialog(options, message);
                    // No keeps the old limit but returns true, so applyChanges carries on; Cancel
                    // returns false and stops it.
                    if(ret.equals(Dialogs.NO)) {
                        proceed = false;
                    } else if (ret.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                }
            }
            if(proceed) {
                // setMaxMemory returns null on success, or a problem text that is shown.
                String problem = MaxMemory.setMaxMemory(newMaxMemory, useUnsafe);
                if(problem != null) {
                    Dialogs.showMessageDialog(problem, "Failed to Set Maximum Memory", dlg, Dialogs.DialogIcon.ERROR);
                    return false;
                }
            }
        } catch(NumberFormatException ex) {
            Dialogs.showMessageDialog(newMaxMemory + " is not a valid number for Max memory setting", "Invalid Memory Value",
							dlg, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * Returns PROXY or SOCKS for the last such keyword in the downloaded file and stores the host
     * and port after it in proxyHost and proxyPort; returns null on a read failure, empty file,
     * missing keyword, missing terminator or non-numeric port.
     */
    String parseAutoConfig(URL url) {
        StringBuilder sb = new StringBuilder();
        try {
            URLConnection conn = url.openConnection();
            // Limits connecting to 5 seconds.
            conn.setConnectTimeout(5000);
            
            InputStream is;
            try {
                is = conn.getInputStream();
            } catch(IllegalArgumentException ex) {
                // An IllegalArgumentException from getInputStream is logged and treated as no
                // configuration.
                Log.warning("Illegal URL: " + ex.getMessage());
                return null;
            }            
            BufferedInputStream in = new BufferedInputStream(is);
            int i;
            while((i = in.read()) != -1){
                // Each byte becomes one char, so bytes above 127 map straight to code points 128
                // to 255.
                sb.append((char)i);
            }
        } catch (MalformedURLException e) {
            Log.warning("Invalid URL: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.warning("I/O Error: " + e.getMessage());
            return null;
        }
        String pacString = new String(sb);

        if(pacString == null || pacString.equals("")) {
            // empty file or no access.
            return null;
        }

        // Without either keyword this shows its own error and returns null, after which
        // saveProxySettings shows its retrieval message too.
        if(!pacString.contains(PROXY_KEYWORD) && !pacString.contains(SOCKS_KEYWORD)) {
            Dialogs.showMessageDialog("The specified proxy configuration file does not appear to contain a valid" +
                    "proxy setup.\n\nIf you are sure you should use a proxy configuration file then this probably means " +
                    "you should use \"Direct Connection\"", "Proxy Error", optionsPanel, Dialogs.DialogIcon.ERROR);
            return null;
        }
        int proxy = pacString.lastIndexOf(PROXY_KEYWORD);
        int socks = pacString.lastIndexOf(SOCKS_KEYWORD);
        int offset;
        String ret;
        // The later keyword wins: for "PROXY a:80; SOCKS b:1080;" SOCKS is chosen.
        if(socks > proxy) {
            ret = "SOCKS";
            // +5 skips the five letters of the keyword.
            offset = socks + 5;
        } else {
            ret = "PROXY";
            offset = proxy + 5;
        }

        String proxyString = pacString.substring(offset, pacString.length());
        
        // The entry ends at the first double quote or semicolon after the keyword; with neither,
        // null is returned.
        int endl1 = proxyString.indexOf("\"");
        int endl2 = proxyString.indexOf(";");
        if(endl1 == -1) {
            endl1 = Integer.MAX_VALUE;
        }
        if(endl2 == -1) {
            endl2 = Integer.MAX_VALUE;
        }
        int endl = Math.min(endl1, endl2);
        if(endl == Integer.MAX_VALUE) {
            return null;
        } else{
            // E.g. " host1:3128; DIRECT" is cut at the semicolon and trimmed to host1:3128, giving
            // host host1 and port 3128.
            proxyString = proxyString.substring(0, endl).trim();
            // The host field is set before the port is checked, so a non-numeric port leaves a new
            // host with the old port.
            proxyHost = proxyString.split(":")[0];
            try {
                Integer.parseInt(proxyString.split(":")[1]);
                proxyPort = proxyString.split(":")[1];
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Returns the last parsed host, or the stored one loaded by initPanel.
     */
    String getProxyHost() {
        return proxyHost;
    }

    String getProxyPort() {
        return proxyPort;
    }

    private static final String PROXY_KEYWORD = "PROXY";

    private static final String SOCKS_KEYWORD = "SOCKS";
    private String proxyHost = "";
    private String proxyPort = "";

}
