/*
 * Builds the General preferences panel and turns its edits into saved settings. load rebuilds
 * every control from the stored proxy settings, the VM options file and the current data
 * directory, and isValid checks and writes them back when the dialog is accepted. Memory edits go
 * through validateMaxMemory, which may test-launch a VM or compare against system RAM before it
 * writes the new heap size. A data location change runs checkDataDirectoryAcceptable and asks how
 * to treat existing data. It then moves, copies or initialises the directory inside a main-frame
 * shutdown, and switchDataDirectory locks the new location or falls back to the old one. The proxy
 * widgets share state through the combo box selection, its item listener and the PAC host and port
 * fields.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.NumericDocument;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.MemoryArguments;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DataLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.util.ProgressListener;

/**
 * Holds the widgets from one load call to the next isValid call. load must run first, because
 * isValid and the listeners read fields that only load assigns, such as maxMemoryField,
 * proxyTypeComboBox, statusLabel and dataDirectoryPanel.
 */
public class GeneralPreferencePane implements PreferencePane{
    /**
     * Labels and tooltips for the two memory radio buttons. CUSTOM_MEMORY_LABEL is also used as a
     * plain label when automatic memory is not supported.
     */
    private static final String AUTO_MEMORY_LABEL = "Let " + AppBuild.getApplicationName() + " decide how much memory to use";
    private static final String CUSTOM_MEMORY_LABEL = "Max memory available to " + AppBuild.getApplicationName() + ": ";
    private static final String AUTO_MEMORY_TOOLTIP = AppBuild.getApplicationName() + " will attempt to use as much system memory as it can. The amount will vary depending on how much system memory you have available";
    private static final String CUSTOM_MEMORY_TOOLTIP = "Max Java heap memory available to " + AppBuild.getApplicationName();
    protected JTextField proxyHostField;
    protected JTextField proxyPortField;
    protected JButton proxyPasswordButton;
    /**
     * Shows the restart warning in red, or a single space when no warning applies.
     */
    private JLabel statusLabel;
    protected JComboBox proxyTypeComboBox;
    private JTextField maxMemoryField;
    private FileSelectionPanel dataDirectoryPanel;
    private JTextField configFileField;
    OptionsPanel optionsPanel = new OptionsPanel();
    /**
     * The update-check boxes are stored through ProxySettings flags, in both load and isValid:
     * checkUpdatesBox through the system-proxy flag and checkBetaBox through the http-proxy flag.
     */
    private JCheckBox checkUpdatesBox = new JCheckBox("Check for new versions of " + AppBuild.getApplicationName());
    private JCheckBox checkBetaBox = new JCheckBox("Also check for beta versions of " + AppBuild.getApplicationName());
    private JCheckBox usageTrackingBox = new GCheckBox("Send anonymous usage information");
    // maxMemoryGroup, autoMemoryRadio and customMemoryRadio stay null unless the automatic memory option is shown.
    @Nullable
    private ButtonGroup maxMemoryGroup;
    @Nullable
    private JRadioButton autoMemoryRadio;
    @Nullable
    private JRadioButton customMemoryRadio;
    /**
     * Its state is read from and stored in the ProxySettings proxy-auto-detect flag.
     */
    private JCheckBox blastSpeedupBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");
    /**
     * Type string compared with the type of a fetched PAC configuration. applyProxySettings maps
     * this value to the HTTP item and any other non-null type to the SOCKS item.
     */
    private static final String PAC_PROXY_TYPE = "PROXY";
    private static final String PAC_SOCKS_TYPE = "SOCKS";
    /**
     * True while maxMemoryField text differs from the value shown at load. load resets it, the
     * caret listener sets it, and it drives updateRestartWarning.
     */
    private boolean memoryEdited = false;


    /**
     * Host and port from the last successful auto-config fetch, seeded at load from the stored
     * settings and exposed through the package getters below.
     */
    private String pacProxyHost = "";
    private String pacProxyPort = "";

    /**
     * Whether the browser-settings item was the saved choice at the last load or save.
     * updateRestartWarning only warns when index 1 is newly chosen.
     */
    private boolean browserSettingsSelected;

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

    String getPacProxyHost() {
        return pacProxyHost;
    }

    String getPacProxyPort() {
        return pacProxyPort;
    }

    @Override
    public void load(){
        // load can run more than once, so the panel is emptied first and every row is re-added
        // below in display order.
        optionsPanel.removeAll();
        ProxySettings settings = AppSettings.getProxySettings();
        // The browser-settings item sits at index 1, and updateRestartWarning and isValid test for
        // it by that position.
        proxyTypeComboBox = new GComboBox(new String[] {
                "Use direct connection",
                "Use browser connection settings",
                "Use HTTP Proxy Server",
                "Use SOCKS Proxy Server" ,
                "Use auto config file"
        });
        // The stored auto-config-file string holds the combo item label last saved by
        // applyProxySettings, so it selects the matching item directly.
        proxyTypeComboBox.setSelectedItem(settings.getAutoConfigFile());
        browserSettingsSelected = settings.getAutoConfigFile().equals("Use browser connection settings");
        try {
            // The current data directory is shown by its canonical path, which changeDataLocation
            // later compares with the entered path to decide whether anything changed.
            dataDirectoryPanel = new FileSelectionPanel(DataLocation.getDataDirectory().getCanonicalPath(), javax.swing.JFileChooser.DIRECTORIES_ONLY);
        } catch (IOException e1) {
            ErrorUtilities.handleException(e1);
        }
        optionsPanel.addComponentWithLabel("Data Storage Location:", dataDirectoryPanel, true);

        statusLabel = new JLabel("");
        statusLabel.setForeground(Color.RED);

        // At this point the combo selection and browserSettingsSelected agree, so with
        // memoryEdited cleared the warning label starts blank.
        memoryEdited = false;
        updateRestartWarning();

        AbstractAction clearAction = new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
            }
        };
        JButton clearButton = new JButton(clearAction);
        clearButton.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", clearButton, false);

        checkUpdatesBox.setToolTipText("Check for new versions every time " + AppBuild.getApplicationName() + " starts up." +
                (VersionChecks.isBetaVersion() ? " (Must be enabled for beta versions)" : ""));
        checkBetaBox.setToolTipText("A beta version may be made available prior to the official release " +
                "for the purposes of testing." + (VersionChecks.isBetaVersion() ? " (Must be enabled for beta versions)" : ""));
        // Beta builds force both update checks on and lock them. Otherwise the beta box is enabled
        // only while the updates box is ticked, and every click on the updates box re-applies that
        // rule.
        if(VersionChecks.isBetaVersion()) {
            checkBetaBox.setSelected(true);
            checkBetaBox.setEnabled(false);
            checkUpdatesBox.setSelected(true);
            checkUpdatesBox.setEnabled(false);
        } else {
            checkBetaBox.setSelected(settings.isHttpProxyEnabled());
            checkUpdatesBox.setSelected(settings.isSystemProxyEnabled());
            checkBetaBox.setEnabled(checkUpdatesBox.isSelected());
            checkUpdatesBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    checkBetaBox.setEnabled(checkUpdatesBox.isSelected());
                }
            });
        }
        blastSpeedupBox.setSelected(settings.isProxyAutoDetect());

        checkBetaBox.setOpaque(false);
        checkUpdatesBox.setOpaque(false);
        blastSpeedupBox.setOpaque(false);

        GButton checkNowButton = new GButton(new AbstractAction("Check for updates now") {
            public void actionPerformed(ActionEvent e) {
                // Each click starts a new UpdateCheckThread with optionsPanel as its component.
                new UpdateCheckThread(optionsPanel, "Do upgrade check now").start();
            }
        });

        optionsPanel.addComponent(checkUpdatesBox, false);
        optionsPanel.addComponent(checkBetaBox, false);
        optionsPanel.addComponent(checkNowButton, false);
        // Usage tracking is read from and written to UsageTrackingSettings directly, not through
        // ProxySettings.
        usageTrackingBox.setSelected(UsageTrackingSettings.isEnabled());
        usageTrackingBox.setToolTipText(UsageTrackingSettings.getTooltipText(true));
        optionsPanel.addComponent(usageTrackingBox, false);

        // -1 marks a max memory that could not be read, and it keeps the field empty and disabled
        // below.
        int maxMemory = -1;
        try {
            maxMemory = MaxMemoryChanger.readMaxMemory();
        } catch (MaxMemoryChanger.MaxMemoryReadException e1) {
            ActivityLog.warn("Unable to determine max memory: " + e1);
        }

        maxMemoryField = new GTextField();
        // The field uses a NumericDocument as its model, and isValid later parses its text with
        // Integer.parseInt.
        maxMemoryField.setDocument(NumericDocument.create());
        maxMemoryField.setColumns(8);

        GLabel mbLabel = new GLabel(" MB", false);

        ActionListener listener = null;
        // The radio layout is built only when automatic memory is supported and the default VM
        // options location is readable. If automatic memory is not supported, a plain labelled row
        // is used instead. If it is supported but the location is unreadable, the error is logged
        // and no memory row is added at all.
        if (GeneiousUtilities.supportsAutomaticMaxMemory()) {
            if(VmOptionsConfigLocation.DEFAULT.canRead()) {
                maxMemoryGroup = new ButtonGroup();
                Box radioRow = new Box(BoxLayout.Y_AXIS);
                autoMemoryRadio = new JRadioButton(AUTO_MEMORY_LABEL);
                autoMemoryRadio.setOpaque(false);
                customMemoryRadio = new JRadioButton(CUSTOM_MEMORY_LABEL);
                customMemoryRadio.setOpaque(false);
                List<JRadioButton> radios = Arrays.asList(autoMemoryRadio, customMemoryRadio);
                Box autoRow = new Box(BoxLayout.X_AXIS);
                autoRow.add(autoMemoryRadio);
                autoRow.add(Box.createHorizontalGlue());
                radioRow.add(autoRow);
                Box customRow = new Box(BoxLayout.X_AXIS);
                customRow.add(customMemoryRadio);
                customRow.add(maxMemoryField);
                customRow.add(mbLabel);
                radioRow.add(customRow);
                optionsPanel.addComponent(radioRow, false);
                maxMemoryGroup.add(autoMemoryRadio);
                maxMemoryGroup.add(customMemoryRadio);
                autoMemoryRadio.setToolTipText(AUTO_MEMORY_TOOLTIP);
                customMemoryRadio.setToolTipText(CUSTOM_MEMORY_TOOLTIP);
                // A failed read leaves heapOption null, which selects the custom radio; the
                // failure is only logged.
                Integer heapOption = null;
                String optionError = null;
                try {
                    heapOption = VmOptionsUtils.getOption(VmOptionsUtils.MAX_HEAP_OPTION);
                } catch (IOException | VmOptionsFileWasMalformedException | VmOptionsUtils.VmOptionWasMalformedException e1) {
                    optionError = e1.getMessage();
                }
                if(optionError != null) {
                    ActivityLog.warn("Could not determine max memory: " + optionError);
                }
                // a heap option of 0 means the memory is chosen automatically
                boolean autoFlag = heapOption != null && heapOption == 0;
                int defaultMaxMemory = MemoryArguments.getCurrentMaxMemoryMB();
                // When the read max memory is 0, the field shows the running VM's limit instead.
                // For example, a stored 0 with a current max of 4096 MB displays 4096.
                if(defaultMaxMemory > 0 && maxMemory == 0) {
                    maxMemory = defaultMaxMemory;
                }
                maxMemoryGroup.setSelected(autoFlag ? autoMemoryRadio.getModel() : customMemoryRadio.getModel(), true);

                // Both radios are disabled when the VM options file cannot be written, so the mode
                // cannot be changed.
                final boolean writable = VmOptionsConfigLocation.DEFAULT.canWrite();
                for (JRadioButton radio : radios) {
                    radio.setEnabled(writable);
                }
                // Each radio gets a listener that enables the field only while the automatic radio
                // is not selected. The variable listener keeps the last one created so it can be
                // run once after setup.
                for(JRadioButton radio : radios) {
                    final ActionListener listener2 = listener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            boolean custom = !autoMemoryRadio.isSelected();
                            maxMemoryField.setEnabled(custom);
                        }
                    };
                    radio.addActionListener(listener2);
                }
            } else {
                ActivityLog.error("Failed to read any vm arguments from standard location");
            }
        } else {
            Box memoryRow = new Box(BoxLayout.X_AXIS);
            memoryRow.add(new GLabel(CUSTOM_MEMORY_LABEL));
            memoryRow.add(maxMemoryField);
            memoryRow.add(mbLabel);
            memoryRow.setToolTipText(CUSTOM_MEMORY_TOOLTIP);
            optionsPanel.addComponent(memoryRow, false);
        }
        // The field starts disabled and is enabled only when a max memory was read and the VM
        // options file is writable. The caret listener compares against that initial text, so
        // typing 4096 back over an initial 4096 clears the restart warning.
        maxMemoryField.setEnabled(false);
        if(maxMemory != -1 && VmOptionsConfigLocation.DEFAULT.canWrite()) {
            final String initialMemory = "" + maxMemory;
            maxMemoryField.setText(""+maxMemory);
            maxMemoryField.setEnabled(true);
            maxMemoryField.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    memoryEdited = !initialMemory.equals(maxMemoryField.getText());
                    updateRestartWarning();
                }
            });
        }
        if(listener!=null) {
            // Running the radio listener once with a null event applies the radio state to the
            // field, disabling it again when the automatic radio is selected.
            listener.actionPerformed(null);
        }
        GButton advancedButton = new GButton(new AbstractAction("Advanced...") {
         public void actionPerformed(ActionEvent e) {
             PreferencesEditor.showPreferencesEditorDialog();
         }
        });
        optionsPanel.addComponent(advancedButton, false);

        optionsPanel.addDividerWithLabel("Connection settings");
        optionsPanel.addComponent(proxyTypeComboBox, false);

        // The host field is filled from getProxyPort and the port field, below, from getProxyHost.
        // applyProxySettings writes them back through setProxyPort and setProxyHost, so the
        // pairing round-trips. configFileField shows getSocksHost, where a fetched PAC location is
        // stored.
        proxyHostField = new GTextField(settings.getProxyPort(), 25);
        proxyPortField = new GTextField();
        configFileField = new GTextField(settings.getSocksHost(), 25);

        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);
        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());
        optionsPanel.addComponentWithLabel("Config file location:", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());

        JButton proxyHelpButton = new JButton(new AbstractAction("Proxy Help...") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(
                        "If " + Geneious.getName() + " is not able to detect your proxy settings automatically (by default) then they must be " +
                                "set manually.\n\nTo do this, open your default browser (eg. Internet Explorer or Safari) and go to " +
                                "the connection settings:\n\nIn Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings..." +
                                "\nIn Safari, Preferences -> Advanced -> Proxies(Change Settings...).\nIn Firefox, Tools -> Options -> Connection Settings.\n\n" +
                                "If a proxy server or an automatic configuration script are specified here then they must be put into the Geneious preferences also. " +
                                "If the proxy server you wish to access requires a username and password then you can specify these using the \"Proxy Password...\" button.",
                        "Proxy Help", getComponent(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        proxyHelpButton.setOpaque(false);
        proxyPasswordButton = new GButton(new AbstractAction("Proxy Password...") {
            public void actionPerformed(ActionEvent e) {
                ProxySettings.promptCredentials();
            }
        });

        GPanel panel = new GPanel(new BorderLayout(5, 0));
        panel.add(proxyPasswordButton, BorderLayout.WEST);
        panel.add(proxyHelpButton, BorderLayout.EAST);
        optionsPanel.addComponent(panel, false);
        // pacProxyPort and pacProxyHost start from the stored values through the same crossed
        // getters as the text fields.
        proxyPortField.setText(settings.getProxyHost());
        pacProxyPort = settings.getProxyHost();
        pacProxyHost = settings.getProxyPort();
        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());
        // With resetPort false the loaded port text is kept, except that 1080 with an empty host
        // is still cleared.
        setProxyFieldsEnabled(settings.getAutoConfigFile(), false);

        statusLabel.setHorizontalAlignment(SwingUtilities.CENTER);
        optionsPanel.addSpanningComponent(statusLabel);

        // The listener is added last, so the setSelectedItem call earlier in load does not trigger
        // it.
        addProxyTypeListener();
    }


    /**
     * Adds a listener to the combo created by this load. On each newly selected item it re-applies
     * the field rules with port reset and refreshes the restart warning. The programmatic
     * setSelectedItem in applyProxySettings triggers it as well.
     */
    private void addProxyTypeListener() {
        proxyTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if(ie.getStateChange() == ItemEvent.SELECTED) {
                    setProxyFieldsEnabled(ie.getItem().toString(), true);
                    updateRestartWarning();
                }
            }
        });
    }

    /**
     * Warns when the browser-settings item is selected but was not the saved choice, or when
     * memory was edited. Switching away from browser settings produces no warning.
     */
    private void updateRestartWarning() {
        if((!browserSettingsSelected && proxyTypeComboBox.getSelectedIndex() == 1) || memoryEdited) {
            statusLabel.setText(AppBuild.getApplicationName() +  " must be restarted for changes to take effect!");
        } else {
            statusLabel.setText(" ");
        }
    }

    /**
     * Enables host, port and password only for the listed manual proxy types, and the config field
     * only for the auto config item. With resetPort, moving between HTTP and SOCKS swaps the
     * default port. Choosing HTTP with the port empty or 1080 gives 8080, choosing SOCKS with it
     * empty or 8080 gives 1080, and a custom port such as 3128 is kept.
     */
    private void setProxyFieldsEnabled(String type, boolean resetPort) {
        boolean proxyEnabled = type.equals("Use Proxy Server - Autodetect Type") ||
                            type.equals("Use HTTP Proxy Server") ||
                            type.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(proxyEnabled);
        proxyPortField.setEnabled(proxyEnabled);
        proxyPasswordButton.setEnabled(proxyEnabled);
        String text = proxyPortField.getText();
        if(resetPort && proxyEnabled) {
            if(type.equals("Use HTTP Proxy Server") && (text.equals("") || text.equals("1080"))) {
                proxyPortField.setText("8080");
            } else if(type.equals("Use SOCKS Proxy Server") && (text.equals("") || text.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        } else {
            // Because && binds tighter than ||, 8080 is cleared only when resetPort is set, but
            // 1080 is cleared whenever the host is empty, even at load. For example, switching to
            // direct connection with port 8080 empties the field.
            if(resetPort && text.equals("8080") || (text.equals("1080") && proxyHostField.getText().equals(""))) {
                proxyPortField.setText("");
            }
        }
        configFileField.setEnabled(type.equals("Use auto config file"));
    }

    /**
     * True only when the radio group exists and the automatic radio is selected. isValid then
     * passes 0 and true to validateMaxMemory.
     */
    private boolean isCustomMemorySelected() {
        return autoMemoryRadio!=null && autoMemoryRadio.isSelected();
    }

    /**
     * Checks and saves in this order: memory, proxy settings, update and usage flags, then data
     * location. A false from any step stops the steps after it, but anything saved by earlier
     * steps stays saved, so a rejected data location still leaves the new proxy settings stored.
     * The pane must sit in a JDialog, because its root pane's parent is cast to one.
     */
    @Override
    public boolean isValid() {
        JDialog dialog = (JDialog)optionsPanel.getRootPane().getParent();
        String text = maxMemoryField.getText();
        // An empty memory field skips memory validation entirely. A read failure is only logged,
        // and the remaining settings are still saved.
        if(text.length()!=0) {
            try {
                // Called only to confirm that max memory can be read. On failure the catch skips
                // validateMaxMemory, which would otherwise turn the same failure into an
                // IllegalArgumentException.
                MaxMemoryChanger.readMaxMemory(); // for verification
                if(!validateMaxMemory(dialog, isCustomMemorySelected() ? 0 : Integer.parseInt(text), isCustomMemorySelected())) {
                    return false;
                }
            } catch (MaxMemoryChanger.MaxMemoryReadException e) {
                ActivityLog.warn("Unable to check max memory: " + e);
            }
        }

        ProxySettings oldSettings = AppSettings.getProxySettings();
        ProxySettings newSettings = AppSettings.getProxySettings();
        if (!applyProxySettings(dialog, newSettings)) {
            return false;
        }
        if(!VersionChecks.isBetaVersion()){
            // A disabled beta box is saved as false even if it is ticked, so unticking the updates
            // box also turns off beta checks.
            newSettings.setHttpProxyEnabled(checkBetaBox.isSelected() && checkBetaBox.isEnabled());
            newSettings.setSystemProxyEnabled(checkUpdatesBox.isSelected());
        }
        UsageTrackingSettings.setEnabled(usageTrackingBox.isSelected());
        newSettings.setProxyAutoDetect(blastSpeedupBox.isSelected());
        // Credentials and the save-password choice are taken from ProxySettings static state, not
        // from any widget in this pane.
        newSettings.setProxyCredentials(ProxySettings.getCredentials());
        newSettings.setAuthenticationRequired(ProxySettings.isSavePassword());
        // Recorded before saving so that the restart warning compares against this choice from now
        // on.
        browserSettingsSelected = proxyTypeComboBox.getSelectedIndex() == 1;
        boolean saved = AppSettings.saveProxySettings(newSettings, dialog);
        if(saved) { // if the settings were saved successfully
            // applySettingsChange runs only after a successful save, and it receives the settings
            // read both before and after editing.
            AppSettings.applySettingsChange(oldSettings, newSettings);
        }
        // The data location is handled last and not silently, so its dialogs can still cancel the
        // OK after the other settings are saved.
        if (!changeDataDirectory(dialog, dataDirectoryPanel.getText(), false)) {
            return false;
        }
        return saved;
    }

    /**
     * Checks whether the current user has write access to the specified directory and if it does not
 displays a relevant message to the user asking them to select a different directory. If it does
 nothing is shown to the user.
     * @return True if successful (user has write access to the directory).
     */
    private static boolean checkWriteAccess(JDialog dialog, File file) {
        if(!file.canWrite()) {
            String location;
            // Platforms other than the three named fall back to a generic hint. The location
            // appears only in the message text and nothing is created there.
            switch(Utils.getPlatform()) {
                case Windows:
                    location = "My Documents";
                    break;
                case MacOS:
                    location = "Users/[Your Name]";
                    break;
                case Linux:
                    location = "~/."+ AppBuild.getShortName();
                    break;
                default:
                    location = "a subdirectory of your home directory";
                    break;
            }
            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\nPlease choose a location that does (e.g. "+location+")).", "Invalid Directory", dialog, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }

    /**
     * Returns the end of a sentence that the caller starts with the location description. A null
     * tool name means a network drive and gives a general risk wording. A tool name gives a crash
     * and data-loss wording that names it, with an HTML line break before "only partially" when
     * startNewLine is set.
     */
    public static String describeSyncRisk(@Nullable String syncToolName, boolean startNewLine) {
        if(syncToolName == null) {
            return "can lead to very poor performance and/or occasional data loss.";
        } else {
            return "can lead to data loss and/or cause " + Geneious.getName() + " to crash when " + syncToolName + (startNewLine ? "<br>" : "") + " only partially synchronizes data before Geneious is used from another location.";
        }
    }

    /**
     * Trims surrounding whitespace from the entered path before passing it to changeDataLocation,
     * so " /data " and "/data" name the same location.
     */
    public static boolean changeDataDirectory(JDialog dialog, String newLocationString, boolean silent) {
        File newDataDirectory = new File(newLocationString.trim());
        return changeDataLocation(dialog, newDataDirectory, silent);
    }

    /**
     * OK_ExistingDatabase means the directory already holds data to switch to. OK_NewDatabase
     * means it is missing or empty, and data will be created, copied or moved there.
     */
    public enum DataDirectoryAcceptability {OK_NewDatabase, OK_ExistingDatabase, NotOK}

    /**
     * Runs its checks in a fixed order and shows a dialog for the first failure, returning NotOK.
     * The network and synced-folder warning lets the user continue. A directory that does not
     * exist yet passes as OK_NewDatabase without a write check here; changeDataLocation checks
     * write access after creating it.
     */
    public static DataDirectoryAcceptability checkDataDirectoryAcceptable(JDialog dialog, File newDataDirectory) {
        // A dataLocation system property pins the location, so only a path canonically equal to it
        // passes this check.
        if (System.getProperty("dataLocation", null) != null) {
            try {
                if (!new File(System.getProperty("dataLocation", null)).getCanonicalPath().equals(newDataDirectory.getCanonicalPath())) {
                    Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                    return DataDirectoryAcceptability.NotOK;
                }
            } catch (IOException e) {
                Dialogs.showMessageDialog("Error accessing the specified data location (" + e.getMessage() + ")");
                return DataDirectoryAcceptability.NotOK;
            }
        }

        //check that the user didn't specify a relative path
        if (newDataDirectory.getAbsolutePath().startsWith(System.getProperty("user.dir")) &&
                !newDataDirectory.getAbsolutePath().equals(newDataDirectory.getPath())) {
            // The enclosing test treats a path as relative when resolving it against user.dir
            // changes it. With user.dir /home/u, "data" resolves to /home/u/data and is rejected,
            // while "/home/u/data" is unchanged and passes.
            String message = "Please fully specify the data location.";
            Dialogs.showMessageDialog(message, "Ambiguous Location", dialog, Dialogs.DialogIcon.INFORMATION);
            return DataDirectoryAcceptability.NotOK;
        }

        // Walks up every ancestor. A missing folder directly under /Volumes or /media means an
        // unmounted drive: for /Volumes/Backup/data with /Volumes/Backup absent, the message names
        // /Volumes/Backup.
        File f = newDataDirectory;
        while(f != null) {
            File parent = f.getParentFile();
            if (!f.exists() && parent != null && isVolumeRoot(parent)) {
                Dialogs.showMessageDialog("The specified drive (" + f + ") is not connected. Please either " +
                        "connect it and try again or choose a different directory.");
                return DataDirectoryAcceptability.NotOK;
            }
            f = parent;
        }

        File parentDir = newDataDirectory.getParentFile();

        // Entered only when the directory has a parent, that parent is not /Volumes or /media, and
        // the directory is not one of those itself. So "/" or a drive root such as C:\, which have
        // no parent, and a mount such as /Volumes/Backup are all refused as drive roots.
        if(parentDir != null && !isVolumeRoot(parentDir) && !isVolumeRoot(newDataDirectory)) {
            // check if any parent directory IS valid directory - as we don't support a data directory that's inside anther data directory
            while (parentDir != null) {
                // Only ancestors that exist are tested, and each one found to be a data directory
                // rejects the choice.
                if (parentDir.exists()) {
                    if (DataLocation.isDataDirectory(parentDir)) {
                        Dialogs.showMessageDialog("<html><b>The specified data location is within an existing data location.</b><br><br>Choose a different data location which is not inside another one.</html>");
                        return DataDirectoryAcceptability.NotOK;
                    }
                }
                parentDir = parentDir.getParentFile();
            }

            //if it's a network drive we display a warning
            boolean isNetwork = FileUtils.isOnNetworkDrive(newDataDirectory);
            // A non-null result names the sync service whose folder contains the directory, and
            // the warning text shows it as "<name> folder".
            String syncConflictDuringLoad = FileUtils.getCloudFolderService(newDataDirectory);
            if (isNetwork || syncConflictDuringLoad != null) {
                String locationDesc;
                String deviceDesc;
                String syncRisk;
                if (isNetwork) {
                    locationDesc = "on a";
                    deviceDesc = "network drive";
                    syncRisk = describeSyncRisk(null, false);
                } else {
                    locationDesc = "in a";
                    deviceDesc = syncConflictDuringLoad;
                    syncRisk = describeSyncRisk(syncConflictDuringLoad, false);
                    deviceDesc = deviceDesc + " folder";
                }
                // Each format placeholder is used twice. For a network drive the text reads "might
                // be on a network drive" and later "backup your data to the network drive".
                String message = String.format("<html>" +
                        "<b>The new location looks like it might be %1$s %2$s.</b>" +
                        "<br><br>" +
                        "Hosting your data %1$s %2$s " + syncRisk +
                        "<br><br>" +
                        "We strongly recommend hosting your data on a local drive and using the built in Geneious backup feature " +
                        "to regularly backup your data to the %2$s instead." +
                        "<br><br>" +
                        "If you want to directly store data in a central location and optionally share it with other people, you should " +
                        "set up 'Shared Database' as described in the Geneious manual." +
                        "</html>",
                        locationDesc,
                        deviceDesc
                        );
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{
                    "Continue",
                    "Cancel"
                },
                "Data Location",
                dialog,
                Dialogs.DialogIcon.WARNING);
                // Cancel is the default button, and any answer other than Cancel continues with
                // the checks.
                options.setDefaultButton("Cancel");
                String choiceMade = (String)Dialogs.showDialog(options, message);
                if(choiceMade.equals("Cancel")) {
                    return DataDirectoryAcceptability.NotOK;
                }
            }

            // An existing path must be a directory that can be listed and is either empty or
            // already a data directory. A non-empty data directory returns OK_ExistingDatabase
            // without a write check.
            if (newDataDirectory.exists()) {
                if (!newDataDirectory.isDirectory()) {
                    Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.", "Invalid Directory", dialog, Dialogs.DialogIcon.ERROR);
                    return DataDirectoryAcceptability.NotOK;
                }
                boolean alreadyDataLocation = DataLocation.isDataDirectory(newDataDirectory);
                File[] files = newDataDirectory.listFiles();
                if(files==null) {   // May happen, even if newDataDirectory is a directory.  Usually this would be because
                    // the drive has gone missing.
                    Dialogs.showMessageDialog("<html><b>Cannot access data directory</b><br><br>The chosen data directory cannot be accessed. " +
                            "The drive may not be connected: " + newDataDirectory + "</html>");
                    return DataDirectoryAcceptability.NotOK;
                }
                boolean emptyDir = files.length == 0;
                if (!alreadyDataLocation && !emptyDir) {
                    Dialogs.showMessageDialog("The specified data " + "location must be empty or\nbe an existing Geneious data directory.", "Invalid Directory", dialog, Dialogs.DialogIcon.ERROR);
                    return DataDirectoryAcceptability.NotOK;
                }
                if (!emptyDir) {
                    return DataDirectoryAcceptability.OK_ExistingDatabase;
                }
                // Only an empty existing directory gets this far, and it must be writable before
                // it counts as a new database.
                if (!checkWriteAccess(dialog, newDataDirectory)) {
                    return DataDirectoryAcceptability.NotOK;
                }
            }
            return DataDirectoryAcceptability.OK_NewDatabase;
        } else {
            Dialogs.showMessageDialog(
                            "Data location cannot be the root folder of a hard drive. Please choose a different directory."
            );
            return DataDirectoryAcceptability.NotOK;
        }
    }

    /**
     * Matches only the exact paths /Volumes and /media, the mount folders for removable drives on
     * macOS and many Linux systems. Any other path, including a Windows drive root, gives false.
     */
    private static boolean isVolumeRoot(File f) {
        String s = f.getPath();
        return s.equals("/Volumes") || s.equals("/media");
    }

    /**
     * Must be called AFTER the main frame is created: we may have to advise the user to quit.
     *
     *
     * @return true if successful, false if failed or if canceled.
     */
    public static boolean changeDataLocation(JDialog dialog, File newDataDirectory, boolean silent) {
        // Must run on the event dispatch thread; the actual move later runs on another thread
        // inside moveDataDirectory.
        Utils.assertIsDispatchThread();
        File oldDataDirectory = DataLocation.getDataDirectory();

        DataMoveStrategy strategy = null;

        // The locations count as unchanged if their absolute or their canonical paths match, and
        // if canonicalising fails the absolute comparison stands. For example, /data/../data and
        // /data differ in absolute form but match canonically, so nothing happens and true is
        // returned.
        boolean changed = !newDataDirectory.getAbsolutePath().equals(oldDataDirectory.getAbsolutePath());
        try {
            if (newDataDirectory.getCanonicalPath().equals(oldDataDirectory.getCanonicalPath())) {
                changed = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ActivityLog.info("saveDataDirectory changed=" + changed + " old='" + oldDataDirectory + "' new='" + newDataDirectory + "' silent=" + silent);


        if (changed) {
            // An existing database needs only a confirmation, which silent calls skip, and is then
            // switched to without copying anything.
            DataDirectoryAcceptability acceptability = checkDataDirectoryAcceptable(dialog, newDataDirectory);
            if (acceptability == DataDirectoryAcceptability.NotOK) {
                return false;
            } else if (acceptability == DataDirectoryAcceptability.OK_ExistingDatabase) {
                if (!silent && !Dialogs.showOkCancelDialog("The specified directory already contains " + AppBuild.getApplicationName() + " data. " +
                        "The data and preferences will be loaded. However, some preferences (such as " +
                        "window sizes) will not take effect unless you restart " + AppBuild.getApplicationName() + ".", "Data Already Exists", dialog)) {
                    return false;
                }
                strategy = DataMoveStrategy.switchToPreExistingData;
            }
            boolean newDataDirectoryCreated = false;
            if (strategy == null) {
                // Silent calls skip the question and move the current data.
                if (silent) {
                    strategy = DataMoveStrategy.moveCurrentData;
                } else {
                Options options = new Options(GeneralPreferencePane.class);
                options.addLabel("<html>The new location you have chosen doesn't contain any " + AppBuild.getApplicationName() + " data.<br>What " + "would you like to do?</html>");
                Options.OptionValue clearDatabase = new Options.OptionValue("clearDatabase", "Create an empty database at the new location", "Create a new, empty data " + "location - leaving the current data location as it is.");
                Options.OptionValue copyDatabase = new Options.OptionValue("copyDatabase", "Copy my documents to the new location", "Create a copy of the " + "current data " + "at the new location - essentially leaving a backup");
                Options.OptionValue moveDatabase = new Options.OptionValue("moveDatabase", "Move my documents to the new location", "Move all current data to the new location");
                // Copy is preselected, and any choice other than clear or move is treated as copy.
                Options.RadioOption<Options.OptionValue> radioOption = options.addRadioOption("databaseAction", "", new Options.OptionValue[]{
                    copyDatabase , moveDatabase , clearDatabase
                },
                    copyDatabase ,
                        Options.Alignment.VERTICAL_ALIGN);

                JPanel panel = options.getPanel();
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", dialog, Dialogs.DialogIcon.QUESTION);
                Dialogs.DialogAction doMoveData = (Dialogs.DialogAction) Dialogs.showDialog(dialogOptions, panel);
                if (doMoveData.equals(Dialogs.CANCEL)) {
                    return false;
                }
                if (radioOption.getValue().equals(clearDatabase)) {
                    strategy = DataMoveStrategy.createEmptyData;
                } else if (radioOption.getValue().equals(moveDatabase)) {
                    strategy = DataMoveStrategy.moveCurrentData;
                } else {
                    strategy = DataMoveStrategy.copyCurrentData;
                }
                }

                // The directory is created only when it is missing. Only a directory created here
                // is deleted again if the move fails, and a new empty database is initialised only
                // in that case; an existing empty directory is left as it is.
                if (!newDataDirectory.exists()) {
                    if (!createDataDirectory(dialog, newDataDirectory)) {
                        return false;
                    }
                    newDataDirectoryCreated = true; //need to delete it if there's a problem
                    if (strategy == DataMoveStrategy.createEmptyData) {
                        if (!DataLocation.initializeDataDirectory(newDataDirectory)) {
                            return false;
                        }
                    }
                    if (!checkWriteAccess(dialog, newDataDirectory)) {
                        return false;
                    }
                }
            }
            // Reached for every strategy, including switching to existing data, because
            // moveDataDirectory also performs the switch.
            if (!moveDataDirectory(dialog, newDataDirectory, strategy)) {
                if (newDataDirectoryCreated) {
                    FileUtilities.deleteFileOrDirectory(newDataDirectory, FileUtilities.RetryPolicy.Later);
                }
                return false; //failed
            }
        }
        return true;
    }


    /**
     * Creates the directory and any missing parents. It shows an error and returns false when
     * mkdirs reports failure, which also happens if the directory already exists.
     */
    public static boolean createDataDirectory(JDialog dialog, File newDataDirectory) {
        boolean success = newDataDirectory.mkdirs();
        if (!success) {
            Dialogs.showMessageDialog("Failed to create directory " + newDataDirectory + ".\n\nCheck that the destination is not full, that you have write access, and that you specified the correct location.", "Failed to Create", dialog, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }

    /**
     * How moveDataDirectory treats the new location. switchToPreExistingData copies nothing.
     * createEmptyData copies only the preferences file. copyCurrentData copies everything and
     * leaves the old directory in place. moveCurrentData renames the old directory, or copies and
     * then deletes it.
     */
    private enum DataMoveStrategy {
        switchToPreExistingData,
        copyCurrentData,
        moveCurrentData,
        createEmptyData
    }

    /**
     * Note "newDataDirectory" must be an existing directory.
     *
     * After a successful transfer, switches the data directory to newDataDirectory.
     *
     */

    private static boolean moveDataDirectory(final JDialog dialog, final File newDataDirectory, final DataMoveStrategy strategy) {
        // Starts as true, so only the failure paths inside the runnable turn the result false.
        final AtomicBoolean success = new AtomicBoolean(true);
        final DelayDialog dialog1;
        // The progress dialog is parented to the given dialog, or to the main frame when none is
        // passed.
        if (dialog != null) {
            dialog1 = new DelayDialog(dialog, "Changing data location...");
        } else {
            dialog1 = new DelayDialog(GuiUtilities.getMainFrame(), "Changing data location...");
        }

        final File oldDataDirectory = DataLocation.getDataDirectory();
        ActivityLog.info("doDataLocationChange from " + oldDataDirectory + " to " + newDataDirectory + " strategy=" + strategy);
        // Callers must create the directory first; a missing or non-directory target throws before
        // any shutdown begins.
        if (!newDataDirectory.isDirectory() || !newDataDirectory.exists()) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }

            // Passed to tryShutdown along with the move. If it holds a message when the move runs,
            // the move is abandoned and that message is shown.
            final AtomicReference<String> errorMessage = new AtomicReference<>();

                // The move runs off the event thread and first polls every 50 ms until the delay
                // dialog is visible. This relies on it running alongside the setVisible call
                // below.
                Runnable doMoveData = () -> {
                    Utils.assertIsNotDispatchThread();
                while (!dialog1.isVisible()) {
                    ThreadUtilities.sleep(50);  // wait until the delay dialog is visible
                }
                // Holds the object returned by PluginManager.getPluginClass for the whole move, so
                // any other code synchronising on it waits until the move ends.
                synchronized (PluginManager.getPluginClass()) {

                    try {
                        if (errorMessage.get() != null) {
                            success.set(false);
                            Dialogs.showMessageDialog(errorMessage.get(), "Could not Move Data Directory");
                            return;
                        }

                        File newPrefs = new File(newDataDirectory, "user_preferences.xml");
                        File newLockFile = new File(newDataDirectory, "application.lock");

                        File oldPreferences = new File(oldDataDirectory, "user_preferences.xml");
                        try {
                            // Pending Java preference changes are flushed before any files are
                            // copied or moved; a flush failure is only printed.
                            Preferences.userRoot().flush();
                        } catch (BackingStoreException e1) {
                            e1.printStackTrace();
                        }

                        // listFiles returns null when the directory cannot be read, and that
                        // aborts the move.
                        File[] newContents = newDataDirectory.listFiles();
                        if (newContents == null) {
                            success.set(false);
                            Dialogs.showMessageDialog("An error occurred writing to the new data " + "directory.", "Copy failed", dialog, Dialogs.DialogIcon.ERROR);
                            return;
                        }

                        // Copying or moving needs existing old data and a completely empty new
                        // directory; otherwise an IllegalArgumentException leaves the runnable
                        // after the finally block runs.
                        boolean moveOldDataToNew = (strategy == DataMoveStrategy.copyCurrentData || strategy == DataMoveStrategy.moveCurrentData) && oldDataDirectory.exists();
                        if (moveOldDataToNew) {
                            if (newContents.length > 0) {
                                throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                            }
                            try {
                                // The old location's lock is released before its files are renamed
                                // or copied. The lock file that arrives at the new location is
                                // deleted afterwards, so switchDataDirectory can lock it fresh.
                                DataDirectoryLock.unlockDataDirectory();
                                if (strategy == DataMoveStrategy.moveCurrentData) {
                                    // The empty target is removed so that renameTo can put the old
                                    // directory in its place. If renaming fails, for example
                                    // across volumes, the data is copied and the old directory
                                    // deleted.
                                    newDataDirectory.delete();
                                    if (!oldDataDirectory.renameTo(newDataDirectory)) {
                                        ActivityLog.warn("Can't rename '" + oldDataDirectory + "' to '" + newDataDirectory + "'. Doing copy and delete instead...");

                                        long oldsize = FileUtilities.getFileOrFolderSize(oldDataDirectory, ProgressListener.EMPTY);
                                        FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                        long newsize = FileUtilities.getFileOrFolderSize(oldDataDirectory, ProgressListener.EMPTY);
                                        // A size change during the copy is logged, and in
                                        // non-release builds it also throws.
                                        if (oldsize != newsize) {
                                            String message = String.format("Nothing should be modifying data location while it is being copied. Size changed from %,d to %,d", oldsize, newsize);
                                            ActivityLog.warn(message);
                                            if (!AppBuild.isReleaseBuild()) {
                                                throw new IllegalStateException(message);
                                            }
                                        }
                                        FileUtilities.deleteDirectory(oldDataDirectory, ProgressListener.EMPTY);
                                    }
                                } else {
                                    FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                }
                                newLockFile.delete();
                            } catch (IOException e) {
                                success.set(false);
                                Dialogs.showMessageDialog(
                                        "Failed to copy data to new location.", "Copy failed", dialog, Dialogs.DialogIcon.ERROR);
                                return;
                            }
                        } else if (strategy == DataMoveStrategy.createEmptyData) {
                            if (oldDataDirectory.exists()) {
                                if (newContents.length > 1 || (newContents.length == 1 && !newContents[0].equals(DataLocation.getLockFile(newDataDirectory)))) {
                                    throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                                }
                                try {
                                    FileUtilities.copyFile(oldPreferences, newPrefs, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                                } catch (IOException e) {
                                    success.set(false);
                                    String message = e.getMessage();
                                    // A message containing "access is denied", in any letter case,
                                    // is replaced with a plain explanation about permissions.
                                    if (message.toLowerCase().contains("access is denied")) {
                                        message = "You don't have permission to save data in that location. Try choosing a different location.";
                                    }
                                    Dialogs.showMessageDialog("<html>You can't change your data location to " + newDataDirectory + "<br><br>Reason: " + message + "<html>");
                                    return;
                                }
                            }
                        }


                        // Each early return above leaves success false and skips the switch. Once
                        // here, success reflects whether the new location could be locked.
                        success.set(switchDataDirectory(newDataDirectory, false, dialog));

                    } finally {
                        // Runs on every exit path, so the delay dialog is hidden on the event
                        // thread and the main frame restarted whether the move succeeded or not.
                        SwingUtilities.invokeLater(() -> dialog1.setVisible(false));
                        ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();


                    }
                }
            };
            // If the shutdown is refused, false is returned before the delay dialog appears.
            // Otherwise the result is whatever success holds when setVisible returns.
            if(!((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, false, doMoveData, errorMessage)) {
                return false;
            }
            dialog1.setVisible(true);
        return success.get();
    }



    /**
     * Try to open the new data directory. If that fails, switch back to the old data location, or quit if
     * there is no data at the old location any more.
     * @return true if new data could be opened
     */

    private static boolean switchDataDirectory(File dataLocationToTry, boolean runAfterShutdown, Component parent) {
        final AtomicBoolean success = new AtomicBoolean(true);
        boolean wasSuccess;
        // Unlocks the current location, points DataLocation at the new one and locks it.
        // runAfterShutdown decides whether this runs directly or through tryShutdown, which also
        // restarts the frame in the finally block.
        Runnable shutdown = () -> {
            File oldDataLocation = DataLocation.getDataDirectory();

            DataDirectoryLock.unlockDataDirectory();
            DataLocation.setDataDirectory(dataLocationToTry);

            try {
                DataDirectoryLock.LockResult lr2 = DataDirectoryLock.checkAndLockDataDirectory(true);
                if (lr2 != DataDirectoryLock.LockResult.success) {
                    // A declined upgrade gets no error dialog, but it still reverts like any other
                    // failed lock.
                    if (lr2 != DataDirectoryLock.LockResult.upgradeDeclined) {
                        Dialogs.showMessageDialog("Could not change database location.\n\n" + lr2.getMessage(),
                                "Could Not Change Database Location",
                                parent,
                                Dialogs.DialogIcon.ERROR);
                    }
                    if (oldDataLocation.exists()) {
                        //leave Geneious open,
                        // open up geneious with old location which it was originally opened with
                        DataLocation.setDataDirectory(oldDataLocation);
                        DataDirectoryLock.LockResult lr = DataDirectoryLock.checkAndLockDataDirectory(true);
                        // Relocking the old location accepts alreadyLocked as well as success; any
                        // other result throws.
                        if (lr != DataDirectoryLock.LockResult.alreadyLocked && lr != DataDirectoryLock.LockResult.success) {
                            throw new RuntimeException("Couldn't lock old data: " + lr.getMessage());
                        }
                        //just leave program to run with old data directory
                        // -should be same as before

                    } else {
                        //this is a disaster - we can't find the old data, and we can't proceed with the new data!
                        String terminateGeneiousMessage =
                                "<html>Your Geneious data was moved (rather than copied) to a new location " +
                                        "that cannot be used.<br><br>Unfortunately Geneious is unable to recover from this situation.<br>" +
                                        "<br>You need to quit " + Geneious.getName() + " and either<br><ul>" +
                                        "<li>Fix the problem that prevented Geneious from using your new location</li>" +
                                        "<li>Manually copy your data back to the original location</li>" +
                                        "<li>Start Geneious again and choose a new data storage location</li></ul></html>";
                        String buttonText = "Quit";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{buttonText}, "No Data in Original Location");
                        Dialogs.showDialog(options, terminateGeneiousMessage);
                        // The quit dialog has a single button, and the process exits after it
                        // closes, because the old data is gone and the new location cannot be
                        // locked.
                        System.exit(0);
                    }
                    success.set(false);
                }
            } finally {
                if (runAfterShutdown) {
                    ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                }
            }
        };
        if (runAfterShutdown) {
            wasSuccess = ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, true, shutdown, null);
            if (!wasSuccess) {
                return false;
            }
        } else {
            // The move path passes false and runs this directly, because it is already inside the
            // shutdown started by moveDataDirectory.
            shutdown.run();
        }
        return success.get();
    }

    /**
     * Copies the combo choice and fields into settings. It returns false with a dialog when the
     * port is invalid, the auto config cannot be fetched, or browser mode would change while the
     * VM options file is not writable. Empty host, port and socks strings are not written, so the
     * stored values for them survive.
     */
    private boolean applyProxySettings(JDialog dialog, ProxySettings settings) {
        String proxyHost = "";
        String proxyPort = "";
        String socksHost = "";
        if(proxyTypeComboBox.getSelectedItem().equals("Use direct connection")) {
            // Direct connection sets the direct-only flag to false and clears the socks host in
            // the settings.
            settings.setDirectConnectionOnly(false);
            settings.setSocksHost("");
        } else if(proxyTypeComboBox.getSelectedItem().equals("Use auto config file")){
            String pacFileLocation = configFileField.getText();
            if(pacFileLocation.length() < 7 || !pacFileLocation.substring(0,7).contains(":")) {
                pacFileLocation = "http://" + pacFileLocation;
                configFileField.setText(pacFileLocation);
            }

            // A null config or a null type fails the save with an error dialog.
            ProxySettings.ProxyConfig proxyConfig = ProxySettings.fetchProxyConfig(pacFileLocation, null);

            String proxyType = null;
            if(proxyConfig != null) {
                proxyType = proxyConfig.getType();
                pacProxyHost = proxyConfig.getHost();
                pacProxyPort = proxyConfig.getPort();
            }

            if(proxyType != null) {
                ActivityLog.debug("proxy found: " + proxyHost + ":" + proxyPort);
                proxyHost = pacProxyHost;
                proxyPort = "" + pacProxyPort;
                socksHost = configFileField.getText();
                proxyHostField.setText(proxyHost);
                proxyPortField.setText(proxyPort);
                // Selecting the HTTP or SOCKS item fires the item listener, which may rewrite the
                // port field. The item chosen here, not the auto config item, is what gets stored
                // below, and the PAC location is kept as the socks host.
                proxyTypeComboBox.setSelectedItem(proxyType.equals(PAC_PROXY_TYPE) ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
                settings.setDirectConnectionOnly(true);
            } else {
                Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\nNote: this should be a .pac file on your local network.", "Failed to retrieve auto config", optionsPanel, Dialogs.DialogIcon.ERROR);
                return false;
            }
        } else if(!proxyTypeComboBox.getSelectedItem().equals("Use browser connection settings")) {
            // Manual HTTP and SOCKS entries need a port that Utils.validatePort accepts; browser
            // settings skip all field handling.
            proxyPort = proxyPortField.getText();
            String invalidPortMessage = Utils.validatePort(proxyPort);
            if(invalidPortMessage != null) {
                Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            proxyHost = proxyHostField.getText();
            // The port is compared with getProxyHost and the host with getProxyPort, matching how
            // the fields were loaded. Any difference resets the direct-only flag and the socks
            // host.
            if(!(proxyPort.equals(settings.getProxyHost())
                    && proxyHost.equals(settings.getProxyPort()))) {
                settings.setDirectConnectionOnly(false);
                settings.setSocksHost("");
            }
        }

        String currentMode = settings.getAutoConfigFile();
        String selectedItem = (String)proxyTypeComboBox.getSelectedItem();
        // Moving into or out of browser settings needs a writable VM options location, and a
        // non-null reason from getCannotWriteReason blocks the save.
        if (!currentMode.equals(selectedItem) && (currentMode.equals("Use browser connection settings") || selectedItem.equals("Use browser connection settings"))) {
            String browserMsg = "Could not set Use Browser Connection settings - ";
            String browserProblem = VmOptionsConfigLocation.DEFAULT.getCannotWriteReason();
            if (browserProblem != null) {
                Dialogs.showMessageDialog(browserMsg + browserProblem, "Could not change proxy settings", null, Dialogs.DialogIcon.WARNING);
                return false;
            }
        }
        settings.setAutoConfigFile(selectedItem);

        if(!proxyHost.equals("")) {
            settings.setProxyPort(proxyHost);
        }
        if(!proxyPort.equals("")) {
            settings.setProxyHost(proxyPort);
        }
        if(!socksHost.equals("")) {
            settings.setSocksHost(socksHost);
        }

        return true;
    }

    /**
     * An unchanged value is accepted without writing anything. Otherwise values below 256 MB are
     * refused, except 0 from the radio buttons. The value is then checked against RAM on 64-bit
     * VMs or tested with a VM launch on others, and finally written. For example, 200 is refused,
     * 0 from the automatic radio is written, and 2048 on a 64-bit VM goes through
     * confirmMemoryAgainstRam first. A read failure becomes an IllegalArgumentException.
     */
    static boolean validateMaxMemory(JDialog dialog, int maxMemory, boolean fromRadioButton) {
        try {
            if (maxMemory == MaxMemoryChanger.readMaxMemory()) {
                return true;
            }

            if (maxMemory < 256 && !(fromRadioButton && maxMemory == 0)) {  // We allow a value of 0, corresponding to "Let Geneious decide"
                Dialogs.showMessageDialog("The maximum memory value of " + maxMemory + "MB is too small. Please specify a value greater than " + 256 + "MB",
                        "Invalid Maximum Memory", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            } else if(SystemUtilities.is64BitVM()) {
                if (!confirmMemoryAgainstRam(dialog, maxMemory)) {
                    return false;
                }
            } else {
                if (!applyMaxMemory(dialog, maxMemory)) {
                    return false;
                }
            }
            // A non-null string from writeMaxMemory is a failure message and is shown to the user.
            String errorMessage = MaxMemoryChanger.writeMaxMemory(maxMemory);
            if(errorMessage != null) {
                Dialogs.showMessageDialog(errorMessage, "Failed to Set Maximum Memory", dialog, Dialogs.DialogIcon.ERROR);
                return false;
            }
        } catch (NumberFormatException e) {
            Dialogs.showMessageDialog(maxMemory + " is not a valid number for Max memory setting",
                    "Invalid Memory Value", dialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        } catch (MaxMemoryChanger.MaxMemoryReadException e) {
            throw new IllegalArgumentException("changing max memory is not supported due to error: " + e);
        }
        return true;
    }

    /**
     * True for 32-bit VMs other than those on macOS.
     */
    private static boolean isMemoryLimitedVm(){
        return !SystemUtilities.isMac() && !SystemUtilities.is64BitVM();
    }
    /**
     * Test-launches a VM with an adjusted heap size: 100 MB less on memory-limited VMs and 200 MB
     * more otherwise. So 1500 is tested as 1400 on a 32-bit non-Mac VM and as 1700 on 32-bit
     * macOS. A VM that fails to start rejects the value; other test failures only ask for
     * confirmation above 1000 MB.
     */
    private static boolean applyMaxMemory(JDialog dialog, int maxMemory) {

        int adjustedMaxMemory = maxMemory;
        if(isMemoryLimitedVm()){
            // test with a slightly smaller value on 32-bit non-Mac VMs
            adjustedMaxMemory -= 100;
        } else {
            adjustedMaxMemory += 200;
        }

        try {
            MaxMemoryChanger.testMaxMemory(adjustedMaxMemory);
        } catch (MaxMemoryChanger.TestVmDidNotSucceedException ex) {
            // suggest a smaller value, or the 64-bit version on a 32-bit VM

            String tryLessMessage = "";
            // The suggestion steps down: 1200 suggests less than 1000 MB, 2000 suggests less than
            // 1500 MB, and values of 1000 or below add no figure.
            if (maxMemory > 1000) {
                String recommendedMax = "1000";
                if (maxMemory > 1500) {
                    recommendedMax = "1500";
                }
                tryLessMessage = "(eg less than " + recommendedMax + "MB) ";
            }

            String errorMessage = "<html><b>Cannot set max memory to " + maxMemory + "MB</b>.";
            String advice;
            if (SystemUtilities.is64BitVM()) {
                advice = " Specify a smaller value.";
            } else {
                advice = "<br><br>Specify a smaller value " + tryLessMessage + "or " + "try using the 64-bit version of " + Geneious.getName() + " if your computer has 4GB or more of RAM and supports 64-bit." +
                        "<br><br>64-bit " + Geneious.getName() + " is available from our download page. " +
                        AppBuild.Urls.toHtmlLink(AppBuild.Urls.getDownloadPageUrl());
            }
            errorMessage = errorMessage + advice + "</html>";
            Dialogs.showMessageDialog(errorMessage, "Invalid Maximum Memory", dialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        } catch (MaxMemoryChanger.MemoryTestFailedBaseException ex) {
            // only warn about high values
            if (maxMemory > 1000) {
                // The VM options file path is shown so the -Xmx value can be edited by hand. An
                // unwritable location or an unresolvable path leaves "unknown file".
                String currentEditLocation = "unknown file";
                try {
                    String reason;
                    if((reason = VmOptionsConfigLocation.DEFAULT.getCannotWriteReason()) != null) {
                        throw new IOException(reason);
                    }
                    File errorFile = VmOptionsConfigLocation.DEFAULT.getFile();
                    if(errorFile != null) {
                        currentEditLocation = errorFile.getCanonicalPath();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                boolean confirmed = Dialogs.showOkCancelDialog(
                        "Setting maximum memory greater than 1000 Megabytes may cause " + AppBuild.getApplicationName() + " to fail on start up." +
                                "\n\nIf this happens then you will have to modify the file \"" + currentEditLocation + "\" in a text editor." +
                                " Find the text \"-Xmx\" and the number directly following this is the current setting." +
                                " Change this to a smaller number, save the file and launch " + Geneious.getName() + " again. This information is also in the manual (available <a href=\"" + com.nordedex.geneious.common.links.HelpLinks.getInstance().getUrl("MANUAL") + "\">here</a>)" +
                                "\n\nAre you sure you wish to use this value?",
                        "Unsafe Memory Value",
                        dialog,
                        Dialogs.DialogIcon.WARNING);
                if (!confirmed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps a quarter of RAM free, capped at 2000 MB for the warning and 500 MB for the hard
     * limit. With 16,384 MB of RAM the quarter is 4,096, so warn is 2,000 and error is 500. Then
     * 16,000 leaves 384 and is refused, 15,000 leaves 1,384 and needs OK, and 14,000 passes
     * without a dialog.
     */
    private static boolean confirmMemoryAgainstRam(JDialog dialog, int maxMemory) {
        try {
            // Total system memory comes in bytes and is converted to whole megabytes.
            int systemMemoryMb = (int) (Utils.getTotalSystemMemory() / 1024 / 1024);
            int warnThresholdMb = Math.min(2000, (int) (systemMemoryMb * 0.25));
            int errorThresholdMb = Math.min(500, (int) (systemMemoryMb * 0.25));
            String message = null;
            boolean allowContinue = true;
            String mbSuggestionSuffix = "<br><br>We recommend a memory setting of " + StringUtilities.commaFormat(systemMemoryMb - warnThresholdMb) + " MB or less for this computer. ";
            // On machines with 2,000 MB or less, both thresholds equal a quarter of RAM, so the
            // higher "could go as high as" figure is left out.
            if(warnThresholdMb != errorThresholdMb) {
                mbSuggestionSuffix += "You could go as high as " + StringUtilities.commaFormat(systemMemoryMb - errorThresholdMb) + " MB but it may cause very poor performance if you do.";
            }
            mbSuggestionSuffix += "</html>";
            // A value above total RAM, or within the error threshold of it, gets only a message
            // dialog and returns false. A value within the warning threshold lets the user choose
            // to continue.
            if (maxMemory > systemMemoryMb) {
                message = "<html><b>Max memory is greater than the amount of RAM (" + StringUtilities.commaFormat(systemMemoryMb) + " MB) in your computer.</b>" +
                        mbSuggestionSuffix;
                allowContinue = false;
            } else if (systemMemoryMb - maxMemory < errorThresholdMb) {
                message  ="<html><b>Max memory doesn't leave enough for other programs.</b>" +
                        "<br><br>Your max memory setting is close to the amount of " +
                        "RAM (" + StringUtilities.commaFormat(systemMemoryMb) + " MB) in your computer. " +
                        mbSuggestionSuffix;
                allowContinue = false;
            } else if (systemMemoryMb - maxMemory < warnThresholdMb) {
                message  ="<html><b>Max memory doesn't leave much for other programs.</b>" +
                        "<br><br>Your max memory setting is close to the amount of " +
                        "RAM (" + StringUtilities.commaFormat(systemMemoryMb) + " MB) in your computer. " +
                        mbSuggestionSuffix;
            }

            if(message == null) {    // memory setting is non-suspicious
                return true;
            }

            String title = "High Memory Setting";
            if (allowContinue) {
                if (!Dialogs.showOkCancelDialog(message, title, dialog, Dialogs.DialogIcon.WARNING)) {
                    return false;
                }
            } else {
                Dialogs.showMessageDialog(message, title, dialog, Dialogs.DialogIcon.WARNING);
                return false;
            }
            return true;
        } catch (Utils.CantGetSystemMemoryException ignore) {
            // Can't get the system memory so there's nothing we can do
            return true;
        }
    }

}
